/*
 * Manages PIN/TAN Web configurations stored as "*.pt" passport files in the plugin's "passports"
 * folder. A static cache maps each file's absolute path to its loaded config. create picks an
 * unused file name and hands it to load, which builds the passport and config and caches them.
 * getConfigs lists the folder and reuses cached entries, loading only the files it has not seen
 * yet. delete clears the config, drops it from the cache, closes its passport and removes the
 * file. Every method that touches the cache or the shared passport parameter is static
 * synchronized, so these steps never interleave.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb;

import de.lannelor.hibiscus.mashup.MashupSettings;
import de.lannelor.hibiscus.mashup.manager.WebPassportUtils;
import de.lannelor.hibiscus.mashup.passport.WebPassportPinTanWeb;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.lannelor.hibiscus.mashup.passports.pintanweb.server.PinTanWebConfigImpl;
import de.willuhn.datasource.GenericIterator;
import de.willuhn.datasource.pseudo.PseudoIterator;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verwaltet die PIN/TAN Web-Konfigurationen. Jede Konfiguration ist eine verschluesselte
 * Passport-Datei "&lt;Zeitstempel&gt;.pt" im Ordner "passports" des Work-Path des Plugins.
 */
public class PinTanWebConfigFactory {

	/**
	 * Bereits entschluesselte Konfigurationen (absoluter Dateiname), damit die Passphrase je
	 * Sitzung nur einmal abgefragt wird.
	 */
	private static final Map<String, PinTanWebConfig> loaded = new HashMap<String, PinTanWebConfig>();

	/**
	 * Erzeugt eine neue Konfiguration samt Passport-Datei. Die Zugangsdaten und ein neues
	 * Passwort werden dabei beim Benutzer abgefragt.
	 * 
	 * @return die neue Konfiguration.
	 * @throws Exception
	 */
	public static synchronized PinTanWebConfig create() throws Exception {
		File dir = getDirectory();
		// The result of mkdirs is ignored; an existing folder is fine, and a folder that cannot be
		// created surfaces later when the passport file is written.
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".pt");
		// If "<ms>.pt" is taken, the loop tries "<ms'>-1.pt", then "<ms''>-2.pt" and so on, with a
		// fresh clock value each round, until a name is free.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, System.currentTimeMillis() + "-" + i + ".pt");
		}
		Logger.info("creating new pin/tan web config " + file.getAbsolutePath());
		// The chosen file does not exist yet, so load is relied on to create it.
		return load(file);
	}

	/**
	 * Laedt (entschluesselt) die Passport-Datei; ist sie nicht vorhanden, wird sie angelegt.
	 * 
	 * @param file die Passport-Datei.
	 * @return die Konfiguration.
	 * @throws Exception bei falschem Passwort oder Abbruch.
	 */
	public static synchronized PinTanWebConfig load(File file) throws Exception {
		// Set before the passport is constructed. Because this parameter is shared, the class lock
		// keeps another load from changing it between this call and the constructor.
		WebPassportUtils.setParam("client.passport.PinTanWeb.filename", file.getAbsolutePath());
		PinTanWebConfig config = new PinTanWebConfigImpl(new WebPassportPinTanWeb(file), file);
		// Reached only if construction succeeded, so a file that fails to load is never cached and
		// is tried again on the next getConfigs. An existing entry for the same path is replaced.
		loaded.put(file.getAbsolutePath(), config);
		return config;
	}

	/**
	 * Liefert alle Konfigurationen. Noch nicht geladene Dateien werden entschluesselt; die, bei
	 * denen das misslingt, werden uebersprungen.
	 * 
	 * @return Liste von PinTanWebConfigImpl.
	 * @throws RemoteException
	 */
	public static synchronized GenericIterator getConfigs() throws RemoteException {
		List<PinTanWebConfig> configs = new ArrayList<PinTanWebConfig>();
		File[] files = getDirectory().listFiles();
		if (files != null) {
			// Files are sorted lexicographically by path, which gives the same order on every
			// call.
			Arrays.sort(files);
			for (File file : files) {
				// Subfolders and files without the ".pt" suffix are ignored.
				if (!file.isFile() || !file.getName().endsWith(".pt"))
					continue;
				PinTanWebConfig config = loaded.get(file.getAbsolutePath());
				if (config == null) {
					try {
						config = load(file);
					} catch (Exception e) {
						Logger.error("unable to load config " + file.getAbsolutePath() + " - skipping", e);
						// A file that fails to load is left out of the result, so one broken file
						// does not hide the others.
						continue;
					}
				}
				configs.add(config);
			}
		}
		// Returns a snapshot array; configs created or deleted later do not appear in this
		// iterator.
		return PseudoIterator.fromArray(configs.toArray(new PinTanWebConfig[configs.size()]));
	}

	/**
	 * Loescht die Konfiguration: Passport-Datei, Bezeichnung und Konto-Zuordnung.
	 * 
	 * @param config die Konfiguration.
	 * @throws ApplicationException
	 */
	public static synchronized void delete(PinTanWebConfig config) throws ApplicationException {
		if (config == null)
			throw new ApplicationException("Bitte wählen Sie die zu löschende Konfiguration aus");
		try {
			String filename = config.getFilename();
			Logger.info("deleting pin/tan web config " + filename);
			// The name and the account assignment are cleared while the passport is still open.
			config.setBezeichnung(null);
			config.setKonten(null);
			// Taken out of the cache before the file is deleted, so if deletion fails the next
			// getConfigs loads the file again from disk.
			loaded.remove(filename);
			config.getPassport().close();
			File file = new File(filename);
			// A file that is already gone counts as deleted; an error is raised only when an
			// existing file cannot be removed.
			if (file.exists() && !file.delete())
				throw new ApplicationException("Löschen fehlgeschlagen: " + filename);
		} catch (RemoteException e) {
			Logger.error("unable to delete pin/tan web config", e);
			throw new ApplicationException("Löschen fehlgeschlagen: " + e.getMessage());
		}
	}

	/**
	 * Liefert den Pfad relativ zum Passport-Ordner, also den Dateinamen.
	 * 
	 * @param path absoluter Pfad.
	 * @return Dateiname.
	 */
	public static String toRelativePath(String path) {
		// Keeps only the last path element, for example "/w/passports/123.pt" becomes "123.pt",
		// whatever folder the path points to.
		return new File(path).getName();
	}

	private static File getDirectory() {
		return new File(MashupSettings.getWorkPath(), "passports");
	}
}
