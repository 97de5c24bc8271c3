/*
 * Builds a support archive after a failed sync. It checks the log level, then captures or notes
 * the state of the browser session, and copies the Jameica log plus recent rotated log archives.
 * It then masks the cached username and password in every .log and .html file of a staging folder,
 * zips that folder onto the desktop and deletes the staging data. The credential cache is cleared
 * before zipping. Smaller helpers save HTML pages to a zip after confirmation, parse
 * German-formatted numbers, list candidate elements, filter accounts by type and load accounts by
 * ID.
 */
package de.lannelor.hibiscus.mashup.utils;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.ZipFileUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.Auth;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.gui.dialogs.YesNoDialog;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.KontoType;
import de.willuhn.jameica.plugin.Plugin;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriver;

/**
 * Extends Auth so the static methods can read and reset currentUsername and currentPassword
 * without qualification.
 */
public class SysUtils extends Auth {

	/**
	 * Staging folder that the capture, log copy, masking and zip steps all write into or read
	 * from, and that is deleted at the end.
	 */
	public static final String SUPPORT_TEMP_PATH = de.lannelor.finance.websync.utils.SysUtils.SUPPORT_TEMP_PATH;

	public static void createSupportPack(Object webDriver, ProgressMonitor monitor, boolean includeLogs, Exception errorResult, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface, String logoPath, String bankName) throws Exception {
		// Log bundles are only built at TRACE, so with includeLogs set and any other level the run
		// stops before anything is captured. The level check ignores case. Without includeLogs the
		// pack is built whatever the level.
		if (!Application.getConfig().getLogLevel().toUpperCase().equals("TRACE") && includeLogs) {
			WebDialogs.notifyError("Abbruch:" + '\n' + "Es ist zwar eingestellt, dass ein Support-Paket auf dem Desktop abgelegt werden soll," + '\n' + "aber das Log-Level ist nicht auf TRACE eingstellt!" + '\n' + '\n' + "Stellen Sie zuerst in den Jameica-Einstellungen das Log-Level auf den Modus TRACE ein und wiederholen Sie dann den Abruf." + '\n' + "Das Erstellen des Support-Pakets wurde daher abgebrochen!" + '\n' + '\n' + "Vergessen Sie nach dem Versand des Support-Pakets nicht das Log-Level wieder auf INFO zu stellen!" + '\n' + '\n' + '\n' + "(Dieses Verhalten kann in den Synchronisierungsoptionen des Kontos deaktiviert werden)", logoPath);
			monitor.log("WARNUNG: Erstellen von Support-Paket abgebrochen, da das Log-Level nicht auf TRACE eingstellt ist!");
			Logger.warn("WARNUNG: Erstellen von Support-Paket abgebrochen, da das Log-Level nicht auf TRACE eingstellt ist!");
			return;
		}

		// Jameica-Benutzerverzeichnis ermitteln
		String jameicaUserPath = Application.getConfig().getUserPluginDir().getAbsolutePath() + File.separator + ".." + File.separator;

		// The millisecond timestamp makes each name unique; bank "X" gives
		// Mashup-SupportPack_X-SyncError_123456789, and the prefix is swapped below to name the
		// capture files.
		String fileName = "Mashup-SupportPack_" + bankName + "-SyncError_" + String.valueOf(new Date().getTime()); // Basis-Dateiname für das Support-Paket
		String screenshotFilePath = System.getProperty("java.io.tmpdir") + File.separator + fileName + ".png";
		String logFilePath = Application.getConfig().getLogFile();
		String supportPackPath = FileSysUtils.getUsersDesktop() + File.separator + fileName + ".zip";
		// webDriver is typed Object so one entry point serves Selenium, HtmlUnit or anything else.
		// Each branch leaves either a capture or an .info marker in the staging folder.
		if (webDriver != null) {
			Logger.debug("WebDriver Class Instance is: " + webDriver.getClass());
			if (webDriver instanceof WebDriver) {
				try {
					// A snapshot is taken only while a window is still open, but the driver is
					// quit either way. A session that is already gone raises
					// NoSuchSessionException, which is ignored so packing continues.
					if (!((WebDriver) webDriver).getWindowHandles().isEmpty()) {
						SeleniumUtils.takeSeleniumSnapshot((WebDriver) webDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class, fileName.replace("Mashup-SupportPack_", "Capture_EndSession_"));
					}
					SeleniumUtils.quitBrowserDriver((WebDriver) webDriver, WebLogger.class);
				} catch (NoSuchSessionException e) {
					// Browser-Session ist bereits beendet
				}
			} else if (webDriver instanceof WebClient) {
				try {
					if (((WebClient) webDriver).getCurrentWindow() != null && ((WebClient) webDriver).getCurrentWindow().isClosed() == false) {
						// Example: fName CodeCapture_EndSession_X-SyncError_123456789.html yields
						// folderName without the extension, so the page is saved into its own
						// subfolder of the staging folder.
						String fName = fileName.replace("Mashup-SupportPack_", "CodeCapture_EndSession_") + ".html";
						String folderName = fName.substring(0, fName.lastIndexOf("."));
						String folderPath = SysUtils.SUPPORT_TEMP_PATH + folderName;
						File savePath = new File(folderPath + File.separator + fName);
						// aktuelle Seite speichern
						HTMLUnitUtils.saveCurrentPageAsScreenshot((WebClient) webDriver, savePath, logoPath, bankName, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
					}
					((WebClient) webDriver).close();
				} catch (NoSuchSessionException e) {
					// Session ist bereits beendet
				}
			} else {
				// For an unrecognised driver type, a marker file is written so the pack shows why
				// no capture exists.
				FileUtils.writeStringToFile(new File(SysUtils.SUPPORT_TEMP_PATH + File.separator + fileName.replace("Mashup-SupportPack_", "NoCapture_EndSession_noImplementWebDriver") + ".info"), "NoCapture_EndSession_noImplementWebDriver", "UTF-8", false);
			}
		} else {
			FileUtils.writeStringToFile(new File(SysUtils.SUPPORT_TEMP_PATH + File.separator + fileName.replace("Mashup-SupportPack_", "NoCapture_EndSession_WebDriverIsNULL") + ".info"), "NoCapture_EndSession_WebDriverIsNULL", "UTF-8", false);
		}

		if (includeLogs) {
			// System-Log in den Ausgangsordner kopieren
			FileUtils.copyFileToDirectory(new File(logFilePath), new File(SysUtils.SUPPORT_TEMP_PATH));
			// The modification time of the live log is the starting point of the archive chain
			// below.
			long jameicaLogTime = new File(logFilePath).lastModified();
			Logger.debug("LogFileDate: " + jameicaLogTime);

			// Appends the stack trace to jameica.log in the staging folder. When the log file has
			// that name, this is the copy made above; otherwise a new file is created.
			FileUtils.writeStringToFile(new File(SysUtils.SUPPORT_TEMP_PATH + File.separator + "jameica.log"), "\n\n" + "\n" + "Stacktrace of the error that led to the termination:" + "\n" + "====================================================" + "\n" + "\n" + ExceptionUtils.getStackTrace(errorResult), "UTF-8", true);

			// weitere Log-Archive sammeln, solange der zeitliche Abstand zum vorherigen unter 4 min (240.000 ms) liegt
			File[] nextLastLogArchives = FileSysUtils.getTheNewestFiles(jameicaUserPath, "gz", 7);
			if (nextLastLogArchives != null) {
				long lastLogArchiveTime = jameicaLogTime;
				for (File logArchiv : nextLastLogArchives) {
					long nextLogArchiveTime = logArchiv.lastModified();
					Logger.debug("nextLogArchiveTime: " + nextLogArchiveTime);
					if (nextLogArchiveTime < lastLogArchiveTime && (lastLogArchiveTime - nextLogArchiveTime) < 240000) {
						// copy log-archive to log-folder
						FileUtils.copyFileToDirectory(logArchiv, new File(SysUtils.SUPPORT_TEMP_PATH));
						lastLogArchiveTime = nextLogArchiveTime;
					} else {
						break;
					}
				}
			}
		}

		// collect all files that must be anonymized
		Collection<File> supportFiles = FileUtils.listFiles(new File(SysUtils.SUPPORT_TEMP_PATH), new RegexFileFilter("^.*\\.(log|html)$"), DirectoryFileFilter.DIRECTORY);

		// replace username and password in all collected files
		for (File supportFile : supportFiles) {
			Logger.debug("check file data: " + supportFile.getAbsolutePath());
			Path filePath = Paths.get(supportFile.getAbsolutePath());
			String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
			// Null or empty values are skipped because replacing an empty string would insert the
			// asterisks between every character.
			if (currentUsername != null && !currentUsername.isEmpty()) {
				content = content.replace(currentUsername, "*******");
			}
			if (currentPassword != null && !currentPassword.isEmpty()) {
				content = content.replace(currentPassword, "*******");
			}
			Files.write(filePath, content.getBytes(StandardCharsets.UTF_8));
		}

		// reset the private-vars
		clearSupportPassCache();

		ZipFileUtils.compressDirectory(new File(SUPPORT_TEMP_PATH), false, new File(supportPackPath), externalLogger);
		Logger.info("INFO: Von dem aufgetretenen Fehler wurde ein Support-Paket auf dem Desktop abgelegt! Datei: " + fileName + ".zip" + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
		monitor.log("INFO: Von dem aufgetretenen Fehler wurde ein Support-Paket auf dem Desktop abgelegt! Datei: " + fileName + ".zip" + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
		WebDialogs.notifyError("Von dem aufgetretenen Fehler des " + bankName.replace("&", "&&") + "-Sync wurde ein Support-Paket auf dem Desktop abgelegt!" + '\n' + '\n' + "Datei:" + '\n' + fileName + ".zip" + '\n' + "(Pfad: " + FileSysUtils.getUsersDesktop() + ")" + '\n' + '\n' + "ACHTUNG: Poste dieses Paket niemals öffentlich im Forum," + '\n' + "sondern immer nur persönlich an den Entwickler." + '\n' + '\n' + '\n' + "(Dieses Verhalten kann in den Synchronisierungsoptionen des Kontos deaktiviert werden)", logoPath);
		// The staging folder is removed only after the archive and the dialog are done, so the
		// next call starts with an empty folder.
		FileSysUtils.forceDeleteTarget(new File(SUPPORT_TEMP_PATH));
		FileSysUtils.forceDeleteTarget(new File(screenshotFilePath));
	}

	/**
	 * With both fields null, a later createSupportPack masks nothing until they are set again.
	 */
	public static void clearSupportPassCache() {
		currentUsername = null;
		currentPassword = null;
	}

	/**
	 * Does nothing unless options contains "save" in any case. Each page becomes a zip entry:
	 * "dump" with two pages gives dump.0.html and dump.1.html. Every failure is logged here rather
	 * than thrown to the caller.
	 */
	public static void debug(String path, String dateiname, String options, List<String> seiten) {
		try {
			if (options.toLowerCase().contains("save")) {
				YesNoDialog d = new YesNoDialog(YesNoDialog.POSITION_CENTER);
				d.setTitle("Speichern");
				d.setText("Sollen die Debug-Informationen gespeichert werden?\nZiel: " + new File(path, dateiname + ".zip"));
				try {
					// Any failure while opening the dialog or reading its result, including a null
					// result, counts as a no and nothing is written.
					Boolean choice = (Boolean) d.open();
					if (!choice.booleanValue()) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(path, dateiname + ".zip")))) {
					int i = 0;
					for (String x : seiten) {
						ZipEntry ze = new ZipEntry(dateiname + "." + i + ".html");
						zip.putNextEntry(ze);
						zip.write(x.getBytes(Charset.forName("UTF-8")));
						zip.closeEntry();
						i++;
					}
					zip.close();
				} catch (IOException e) {
					// The wrapped exception is caught by the outer handler and logged.
					throw new ApplicationException(e);
				}
			}
		} catch (Exception e) {
			Logger.error("Zusammenstellung der Debug-Informationen fehlgeschlagen", e);
		}
	}

	public static String getWorkingDir(Class<? extends Plugin> pluginClass) {
		// Looks up the loaded instance of the given plugin class and returns the work path from
		// its resources.
		return Application.getPluginLoader().getPlugin(pluginClass).getResources().getWorkPath();
	}

	public static Double getDoubleFromZahl(String s) {
		// Dots are thousands separators and the comma is the decimal mark: "1.234,56" becomes
		// "1234,56", then "1234.56", then 1234.56. Input that does not parse throws
		// NumberFormatException.
		return Double.parseDouble(s.replace(".", "").replace(",", "."));
	}

	/**
	 * Logs each element's tag and full attribute map at warn level, e.g. to show which elements
	 * could stand in for one that was not found.
	 */
	public static void report(List<? extends HtmlElement> byXPath) {
		Logger.warn("Mögliche alternative Elemente:");
		for (HtmlElement x : byXPath) {
			Logger.warn("- " + x.getTagName() + " Attribute: " + x.getAttributesMap().entrySet().toString());
		}
	}

	// Ermitteln der grundsaetzlich von uns unterstuetzten Konto-Typen.
	private static final Set<KontoType> SUPPORTED = new HashSet<>(Arrays.asList(KontoType.GIRO, KontoType.SPAR, KontoType.FESTGELD,
			KontoType.KREDITKARTE, KontoType.SONSTIGE));

	/**
	 * Returns true only for an online account whose type is known and contained in SUPPORTED. A
	 * RemoteException is logged and yields false.
	 */
	public static boolean hasRightKontoType(Konto k) {
		if (k == null) {
			return false;
		}
		KontoType kt = null;
		try {
			if (k.hasFlag(Konto.FLAG_OFFLINE)) {
				return false; // Offline-Konten nehmen wir nicht
			}

			kt = KontoType.find(k.getAccountType());
			if (kt == null) {
				return false; // Kontoart nicht angegeben
			}

			return SUPPORTED.contains(kt);
		} catch (RemoteException re) {
			Logger.error("unable to determine support for account-type " + kt, re);
		}
		return false;
	}

	/**
	 * Returns the first account matching the id filter, or null when there is none. The id is
	 * placed into the filter text as given.
	 */
	public static Konto getKontoByID(String id) throws RemoteException {
		DBIterator liste = Settings.getDBService().createList(Konto.class);
		liste.addFilter("id=" + id);
		if (liste.hasNext()) {
			return (Konto) liste.next();
		}
		return null;
	}
	
	/**
	 * Keeps the same millisecond value. A null argument throws NullPointerException.
	 */
	public static java.sql.Date getSQLDate(Date d) {
		return new java.sql.Date(d.getTime());
	}
}
