package de.lannelor.hibiscus.mashup.passports.pintanweb.rmi;

/**
 * Marker-Interface fuer den Mashup-Passport.
 */
public interface MashupPassport {

}
