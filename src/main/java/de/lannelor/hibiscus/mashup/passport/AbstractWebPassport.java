/*
 * Keeps a passport's bank and user identifiers in memory, together with two key/value stores:
 * client data for the current session, which close clears, and persistent data, plus the param
 * segment names. askForMissingData fills blank identifiers by asking through the Jameica callback.
 * calculatePassportKey turns a passphrase, asked the same way, into a PBE key. changePassphrase
 * calls resetPassphrase and then saveChanges.
 */
package de.lannelor.hibiscus.mashup.passport;

import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.kapott.hbci.manager.HBCIUtils;

/**
 * Basis der Mashup-Passports: haelt die Zugangsdaten (BLZ, BIC, URL, Benutzer- und
 * Kundenkennung) im Arbeitsspeicher. Fehlende Daten und die Passphrase der Passport-Datei
 * werden ueber den Application-Callback von Jameica abgefragt.
 */
public abstract class AbstractWebPassport implements WebPassportInternal, Serializable {
	/**
	 * Fixed so that serialized instances stay readable as long as the class's fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3957233478321006752L;

	private String blz;
	private String bic;
	private String host;
	private String userid;
	private String customerid;

	/**
	 * Holds session-only values, including the constructor's init object under "init"; close
	 * empties it.
	 */
	private Map<String, Object> clientData = new HashMap<String, Object>();
	/**
	 * Never holds null values: setPersistentData removes the key instead, so getPersistentData
	 * returns null in both cases.
	 */
	private Map<String, Object> persistentData = new HashMap<String, Object>();
	/**
	 * getParamSegmentNames returns this same object, so callers change it in place.
	 */
	private Properties paramSegmentNames = new Properties();

	/**
	 * Constructor.
	 * 
	 * @param initObject
	 *            the init Object, kept as client data "init".
	 */
	public AbstractWebPassport(Object initObject) {
		setClientData("init", initObject);
	}

	/**
	 * Fragt die fehlenden (leeren) Zugangsdaten beim Benutzer ab.
	 * 
	 * @param needBLZ BLZ abfragen, falls leer.
	 * @param needBIC BIC abfragen, falls leer.
	 * @param needHost URL der Login-Seite abfragen, falls leer.
	 * @param needUserId Benutzerkennung abfragen, falls leer.
	 * @param needCustomerId Kundenkennung abfragen, falls leer.
	 * @param needPassphrase die Passphrase vergessen, so dass die naechste Speicherung eine
	 *            neue abfragt.
	 * @return true, wenn Daten geaendert wurden.
	 * @throws Exception wenn die Abfrage fehlschlaegt oder abgebrochen wurde.
	 */
	public boolean askForMissingData(boolean needBLZ, boolean needBIC, boolean needHost,
			boolean needUserId, boolean needCustomerId, boolean needPassphrase) throws Exception {
		// Each field is asked only when its flag is set and its current value is null or blank, in
		// the fixed order BLZ, BIC, URL, user id, customer id. For example, needBLZ with a BLZ of
		// "  " prompts, while a non-blank BLZ does not.
		boolean changed = false;
		if (needBLZ && isEmpty(getBLZ())) {
			// A cancelled prompt throws from ask and leaves the fields set by earlier prompts in
			// place.
			setBLZ(ask("Bitte geben Sie die Bankleitzahl der Bank ein.", "BLZ"));
			changed = true;
		}
		if (needBIC && isEmpty(getBIC())) {
			setBIC(ask("Bitte geben Sie die BIC der Bank ein.", "BIC"));
			changed = true;
		}
		if (needHost && isEmpty(getHost())) {
			setHost(ask("Bitte geben Sie die URL der Login-Seite der Bank ein.", "URL"));
			changed = true;
		}
		if (needUserId && isEmpty(getUserId())) {
			setUserId(ask("Bitte geben Sie Ihre Benutzerkennung (Anmeldename) ein.", "Benutzerkennung"));
			changed = true;
		}
		if (needCustomerId && isEmpty(getCustomerId())) {
			setCustomerId(ask("Bitte geben Sie Ihre Kundenkennung ein.", "Kundenkennung"));
			changed = true;
		}
		// Resetting the passphrase does not count as a change, so the return value reflects only
		// the identifiers.
		if (needPassphrase) {
			resetPassphrase();
		}
		return changed;
	}

	/**
	 * Fragt die Passphrase der Passport-Datei ab und berechnet daraus den Schluessel.
	 * 
	 * @param forSaving true beim Speichern: eine neue Passphrase wird zweimal abgefragt;
	 *            false beim Laden: die Passphrase der vorhandenen Datei wird abgefragt.
	 * @return PBE-Schluessel (PBEWithMD5AndDES).
	 * @throws Exception wenn keine Passphrase eingegeben wurde oder die Wiederholung abweicht.
	 */
	protected SecretKey calculatePassportKey(boolean forSaving) throws Exception {
		String text = forSaving ? "Bitte vergeben Sie ein Passwort für die PIN/TAN Web-Konfiguration."
				: "Bitte geben Sie das Passwort der PIN/TAN Web-Konfiguration ein.";
		String passphrase = Application.getCallback().askPassword(text);
		// Null means the user cancelled and raises OperationCanceledException; an empty passphrase
		// is treated as a user error instead, so the two cases are told apart.
		if (passphrase == null) {
			throw new OperationCanceledException("Passwort-Eingabe abgebrochen");
		}
		if (passphrase.length() == 0) {
			throw new ApplicationException("Bitte geben Sie ein Passwort ein.");
		}
		// Only a new passphrase is confirmed, and a mismatch throws before any key is made.
		if (forSaving) {
			String repeat = Application.getCallback().askPassword("Bitte wiederholen Sie das Passwort.");
			if (!passphrase.equals(repeat)) {
				throw new ApplicationException("Die Passwörter stimmen nicht überein.");
			}
		}
		// PBEKeySpec keeps its own copy of the characters; clearPassword wipes that copy once the
		// factory has produced the key.
		PBEKeySpec keyspec = new PBEKeySpec(passphrase.toCharArray());
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keyspec);
		keyspec.clearPassword();
		return key;
	}

	/**
	 * Answers are trimmed, so "  abc " is stored as "abc"; a blank answer is stored as "" rather
	 * than asked again.
	 */
	private static String ask(String question, String label) throws Exception {
		String answer = Application.getCallback().askUser(question, label);
		if (answer == null) {
			throw new OperationCanceledException("Eingabe abgebrochen: " + label);
		}
		return answer.trim();
	}

	/**
	 * Treats a whitespace-only value as empty, consistent with the trim in ask.
	 */
	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public String getBLZ() {
		return blz;
	}

	public String getBIC() {
		return bic;
	}

	public String getHost() {
		return host;
	}

	public String getUserId() {
		return userid;
	}

	public String getCustomerId() {
		return customerid;
	}

	/**
	 * Es gibt nur eine Kundenkennung.
	 * 
	 * @see de.lannelor.hibiscus.mashup.passport.WebPassport#getCustomerId(int)
	 */
	public String getCustomerId(int idx) {
		// The index is ignored, so every idx returns the single customer id.
		return getCustomerId();
	}

	/**
	 * Name der Bank laut Bankleitzahlen-Liste von HBCI4Java, leer wenn unbekannt.
	 * 
	 * @see de.lannelor.hibiscus.mashup.passport.WebPassport#getInstName()
	 */
	public String getInstName() {
		// Any failure, not only a missing BLZ list, yields "" with just a debug log.
		try {
			return HBCIUtils.getNameForBLZ(getBLZ());
		} catch (Exception e) {
			// BLZ-Liste nicht geladen
			Logger.debug("unable to determine bank name for blz " + getBLZ());
			return "";
		}
	}

	public void setBLZ(String blz) {
		this.blz = blz;
	}

	public void setBIC(String bic) {
		this.bic = bic;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public void setCustomerId(String customerid) {
		this.customerid = customerid;
	}

	/**
	 * Fragt eine neue Passphrase ab und speichert die Datei damit.
	 * 
	 * @see de.lannelor.hibiscus.mashup.passport.WebPassport#changePassphrase()
	 */
	public void changePassphrase() throws Exception {
		resetPassphrase();
		saveChanges();
	}

	public void setClientData(String key, Object data) {
		clientData.put(key, data);
	}

	public Object getClientData(String key) {
		return clientData.get(key);
	}

	public Properties getParamSegmentNames() {
		return paramSegmentNames;
	}

	public void setPersistentData(String key, Object data) {
		if (data == null)
			persistentData.remove(key);
		else
			persistentData.put(key, data);
	}

	public Object getPersistentData(String key) {
		return persistentData.get(key);
	}

	public boolean isAnonymous() {
		return false;
	}

	/**
	 * Entfernt die Sitzungsdaten (client data) aus dem Arbeitsspeicher.
	 * 
	 * @see de.lannelor.hibiscus.mashup.passport.WebPassport#close()
	 */
	public void close() {
		// Only client data is cleared, including "init"; the identifiers, persistent data and
		// param segment names remain.
		clientData.clear();
	}
}
