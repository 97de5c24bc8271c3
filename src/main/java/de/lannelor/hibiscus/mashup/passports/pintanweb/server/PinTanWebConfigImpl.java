/*
 * Adapts one WebPassport and its backing file to the PinTanWebConfig contract. Bank code, BIC, URL
 * and login identifiers are read and written straight through to the passport. The name, assigned
 * account IDs and custom properties live in one shared Settings store, under keys prefixed by the
 * configuration's ID. That ID is the file path as converted by
 * PinTanWebConfigFactory.toRelativePath. Deletion is delegated to the factory.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb.server;

import de.lannelor.hibiscus.mashup.passport.WebPassport;
import de.lannelor.hibiscus.mashup.passports.pintanweb.Detail;
import de.lannelor.hibiscus.mashup.passports.pintanweb.PinTanWebConfigFactory;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.willuhn.datasource.GenericObject;
import de.willuhn.datasource.rmi.ObjectNotFoundException;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Settings;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Eine Konfiguration der Mashup-Verbindung.
 */
public class PinTanWebConfigImpl implements PinTanWebConfig {

	/**
	 * All instances share this store and are kept apart only by the ID prefix on each key.
	 */
	private static final Settings settings = new Settings(
			PinTanWebConfig.class);

	/**
	 * The bank and login accessors delegate to this object, so their values are whatever the
	 * passport currently holds.
	 */
	private WebPassport passport = null;
	private File file = null;

	/**
	 * @param passport
	 * @param file
	 * @throws RemoteException
	 */
	public PinTanWebConfigImpl(WebPassport passport, File file)
			throws RemoteException {
		this.passport = passport;
		this.file = file;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String attribute) throws RemoteException {
		// Only blz and bic return live passport values. The other listed names return fixed
		// placeholder text, and an unknown name is echoed back unchanged.
		if ("bank".equals(attribute)) {
			return "Name der Bank erhangeleitet von der BLZ";
		}
		if ("blz".equals(attribute)) {
			return this.getBLZ();
		}
		if ("bic".equals(attribute)) {
			return this.getBIC();
		}
		if ("url".equals(attribute)) {
			return "URL der Bank erhangeleitet von der BLZ";
		}
		if ("customerid".equals(attribute)) {
			return "Anmeldename beim Online-Portal";
		}
		if ("userid".equals(attribute)) {
			return "Anmeldename beim Online-Portal";
		}
		if ("bezeichnung".equals(attribute)) {
			return "Die Bezeichnung der Verbindung";
		}
		return attribute;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#getConfigDialog()
	 */
	public Class<Detail> getConfigDialog() throws RemoteException {
		return Detail.class;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#delete()
	 */
	public void delete() throws ApplicationException {
		PinTanWebConfigFactory.delete(this);
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#getAttributeNames()
	 */
	public String[] getAttributeNames() throws RemoteException {
		// These names match the branches in getAttribute. A name added here without a matching
		// branch just returns itself as its value.
		return new String[] { "bank", "blz", "bic", "url", "customerid",
				"userid", "bezeichnung" };
	}

	/**
	 * @see de.willuhn.datasource.GenericObject#getID()
	 */
	public String getID() throws RemoteException {
		// This ID prefixes every settings key this class writes, so stored values are found again
		// only while it stays the same.
		return PinTanWebConfigFactory.toRelativePath(this.getFilename());
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#getPrimaryAttribute()
	 */
	public String getPrimaryAttribute() throws RemoteException {
		return "url";
	}

	/**
	 * @see de.willuhn.datasource.GenericObject#equals(de.willuhn.datasource.GenericObject)
	 */
	public boolean equals(GenericObject other) throws RemoteException {
		if (other == null)
			return false;
		// Two configurations without an ID never compare equal, not even an instance with itself.
		if (this.getID() == null || other.getID() == null)
			return false;

		return this.getID().equals(other.getID());
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Configuration#getDescription()
	 */
	public String getDescription() {
		try {
			String name = this.getBezeichnung();
			String bank = "Name der Bank aus WebSyncUtils";
			String url = "URL der Bank aus WebSyncUtils";

			// bank is a fixed non-empty placeholder, so haveBank is true. A name "Giro" gives
			// "Giro - Name der Bank aus WebSyncUtils", and a null or blank name gives the
			// placeholder alone.
			boolean haveName = name != null && name.trim().length() > 0;
			boolean haveBank = bank != null && bank.length() > 0;

			if (!haveBank && !haveName) // nix da
				return url;

			if (haveBank && haveName) // beides da
				return name + " - " + bank;

			if (!haveName) // nur "bank" da
				return bank;

			// nur name da
			return name;
		} catch (Exception e) {
			// keine Ahnung, sollte nicht auftreten. Aber wenn, ist dann
			// auch die Connection platt. Also einfach URL anzeigen
			Logger.error("unable to determine name", e);
		}

		// Reached only when reading the name threw; it falls back to the passport host.
		return this.passport.getHost();
	}

	/**
	 * @see de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig#getURL()
	 */
	public String getURL() throws RemoteException {
		return this.passport.getHost();
	}

	/**
	 * @see de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig#setURL(java.lang.String)
	 */
	public void setURL(String url) throws RemoteException {
		// Null or empty input is ignored with a warning, and the previous host is kept.
		if (url == null || url.length() == 0) {
			Logger.warn("no url entered");
			return;
		}

		if (url.startsWith("https://")) {
			Logger.warn("URL entered with https:// prefix, its ok ...");
		}

		Logger.info("saving URL " + url);
		this.passport.setHost(url);
	}

	public String getBLZ() throws RemoteException {
		return this.passport.getBLZ();
	}

	public String getBIC() throws RemoteException {
		return this.passport.getBIC();
	}

	public String getCustomerId() throws RemoteException {
		return this.passport.getCustomerId();
	}

	public void setCustomerId(String customer) throws RemoteException {
		this.passport.setCustomerId(customer);
	}

	public String getUserId() throws RemoteException {
		return this.passport.getUserId();
	}

	public void setUserId(String user) throws RemoteException {
		this.passport.setUserId(user);
	}

	public void setBLZ(String blz) throws RemoteException {
		this.passport.setBLZ(blz);
	}

	public void setBIC(String bic) throws RemoteException {
		this.passport.setBIC(bic);
	}

	public String getFilename() {
		return this.file.getAbsolutePath();
	}

	public String getBezeichnung() throws RemoteException {
		return settings.getString(this.getID() + ".bezeichnung", null);
	}

	public void setBezeichnung(String bezeichnung) throws RemoteException {
		settings.setAttribute(this.getID() + ".bezeichnung", bezeichnung);
	}

	public Konto[] getKonten() throws RemoteException {
		String selectedIds[] = settings.getList(this.getID() + ".konto", null);
		// A missing or empty stored list means no explicit assignment and yields null.
		if (selectedIds == null || selectedIds.length == 0) // keine Konten
															// explizit
															// zugewiesen
			return null;

		List<String> newIds = new ArrayList<String>();
		List<Konto> konten = new ArrayList<Konto>();
		// Each stored ID is loaded through the database service. IDs whose account no longer
		// exists are skipped. Any other RemoteException propagates at once, leaving the stored
		// list untouched.
		for (int i = 0; i < selectedIds.length; i++) {
			try {
				Konto k = (Konto) de.willuhn.jameica.hbci.Settings.getDBService().createObject(
						Konto.class, selectedIds[i]);
				konten.add(k);
				newIds.add(selectedIds[i]);
			} catch (ObjectNotFoundException oe) {
				Logger.warn("account " + selectedIds[i]
						+ " does not exist, removing from list");
			} catch (RemoteException re) {
				// ein echter Fehler aufgetreten
				throw re;
			}
		}

		// Example: stored IDs 3, 7, 9 with account 7 deleted return two accounts and rewrite the
		// list to 3, 9. The warning for 7 therefore does not repeat on later calls.
		if (newIds.size() != selectedIds.length) {
			Logger.info("fixing list of assigned accounts");
			settings.setAttribute(this.getID() + ".konto",
					newIds.toArray(new String[newIds.size()]));
		}

		return konten.toArray(new Konto[konten.size()]);
	}

	public void setKonten(Konto[] k) throws RemoteException {
		if (k == null || k.length == 0) {
			// Null or empty input clears the key, which getKonten reads back as null.
			settings.setAttribute(this.getID() + ".konto", (String[]) null);
			return;
		}

		String[] ids = new String[k.length];
		for (int i = 0; i < k.length; i++) {
			// Only account IDs are persisted; a null element throws a NullPointerException.
			ids[i] = k[i].getID();
		}

		settings.setAttribute(this.getID() + ".konto", ids);
	}

	public String getCustomProperty(String name) throws RemoteException {
		// A null name reads as null, and setCustomProperty ignores it, so no key ending in ".null"
		// is created.
		if (name == null)
			return null;
		return settings.getString(this.getID() + "." + name, null);
	}

	public void setCustomProperty(String name, String value)
			throws RemoteException {
		// Custom keys share the ID prefix with "bezeichnung" and "konto", so those names would
		// overwrite the name or the account list.
		if (name == null)
			return;
		settings.setAttribute(this.getID() + "." + name, value);
	}

	public WebPassport getPassport() throws RemoteException {
		return this.passport;
	}

}
