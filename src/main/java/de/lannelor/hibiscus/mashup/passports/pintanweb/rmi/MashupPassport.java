package de.lannelor.hibiscus.mashup.passports.pintanweb.rmi;

import de.willuhn.jameica.hbci.passport.Passport;

/**
 * Marker-Interface fuer den Mashup-Passport.
 */
public interface MashupPassport extends Passport {

}
