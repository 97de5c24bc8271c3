/*
 * Runs the plugin's lifecycle for Jameica. The constructor checks that both plugin jars sit in the
 * user plugin folder, migrates files and repairs third-party jars in the plugin folders. init then
 * checks the mashup database, runs the database migration and registers bundled fonts with AWT and
 * SWT. install and init open a short-lived database service through the private call helper, which
 * does nothing in client mode. shutDown runs the migration again, clears a per-session sync flag
 * on matching accounts and deletes driver logs, the screen-capture temp folder and the font copies
 * init wrote to the temp folder.
 */
package de.lannelor.hibiscus.mashup;

import de.lannelor.finance.websync.institute.santanderconsumerbank.InstitutOptions;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.OnlineUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.gui.dialogs.NotifyDialog;
import de.lannelor.hibiscus.mashup.manager.WebPassportUtils;
import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.lannelor.hibiscus.mashup.server.DBSupportH2Impl;
import de.lannelor.hibiscus.mashup.server.MashupDBServiceImpl;
import de.lannelor.hibiscus.mashup.tools.Migration;
import de.lannelor.hibiscus.mashup.tools.MigrationTools;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.datasource.rmi.DBObject;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.hbci.gui.CustomDateFormat;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
import de.willuhn.jameica.plugin.AbstractPlugin;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.util.CustomDecimalFormat;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Jameica plugin entry point. The constructor does only filesystem and dialog work and can abort
 * loading by throwing; database work happens in init and install through call.
 */
public class HibiscusMashup extends AbstractPlugin {

	/**
	 * @see de.willuhn.jameica.plugin.AbstractPlugin#init()
	 */
	public void init() throws ApplicationException {
		Logger.info("starting init process for hibiscus mashup");
		
		// The consistency check goes through call, so in client mode it is skipped. An
		// ApplicationException from it leaves init before the folder, migration and font steps
		// run.
		call(new ServiceCall() {
			/**
			 * @see de.lannelor.hibiscus.mashup.HibiscusMashup.ServiceCall#call(de.lannelor.hibiscus.mashup.rmi.MashupDBService)
			 */
			@Override
			public void call(MashupDBService service) throws ApplicationException, RemoteException {
				service.checkConsistency();
			}
		});
		
		// Passport-Verzeichnis anlegen, falls nicht vorhanden
		String path = MashupSettings.getWorkPath()+"/passports/";
		Logger.info("MashupPassport-Verzeichnis: "+path);
		// mkdirs also creates any missing parent folders of the work path; an existing folder is
		// left untouched.
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		Application.getCallback().getStartupMonitor().setStatusText("hibiscus.mashup: run db-migration prozess");
		Logger.info("starting db-migration process to hibiscus mashup");
		try {
			// Migration errors are only logged, so the plugin still starts on a partly migrated
			// database.
			Migration.runOnDBobjects();
		} catch (Exception error) {
			Logger.error("Migration der Datenbank fehlerhaft:\n",error);
		}

		// Eigene Schriftarten laden (die Temp-Kopien werden beim Beenden wieder gelöscht)
	       	Application.getCallback().getStartupMonitor().setStatusText("hibiscus.mashup: loading fonts");
	       	Logger.info("loading fonts to hibiscus mashup");
	       	// A single try wraps the whole font block, so an exception escaping the inner catches
	       	// (for example from createTempFile or loadFont) skips the remaining fonts but not the
	       	// rest of init.
	       	try {
				// resource places to load fonts from
				ArrayList<String> loadingFonts = new ArrayList<String>();
				// The AWT and SWT passes below both address fonts by index into this list, so
				// stream i always belongs to loadingFonts.get(i).
				loadingFonts.add("resources/fonts/linux-biolinum-bold.otf");
				loadingFonts.add("resources/fonts/linux-biolinum-italic.otf");
				loadingFonts.add("resources/fonts/linux-biolinum-regular.otf");
				loadingFonts.add("resources/fonts/open-sans-bold.ttf");
				loadingFonts.add("resources/fonts/open-sans-bolditalic.ttf");
				loadingFonts.add("resources/fonts/open-sans-italic.ttf");
				loadingFonts.add("resources/fonts/open-sans-regular.ttf");

				//load it to AWT
				ArrayList<InputStream> inputStreamFontsAWT = new ArrayList<>();
				for (int resource=0;resource < loadingFonts.size(); resource++)
				{
					// getResourceAsStream returns null for a missing resource; that null entry
					// then fails inside the per-font try below and is logged under that font's
					// name.
					inputStreamFontsAWT.add(getClass().getClassLoader().getResourceAsStream(loadingFonts.get(resource)));
				}
				for (int stream=0;stream < inputStreamFontsAWT.size(); stream++)
				{
					try {
						// TRUETYPE_FONT is used for the .otf files as well; a registered family
						// then shows up in getAvailableFontFamilyNames, which the trace check
						// below lists.
						GraphicsEnvironment.getLocalGraphicsEnvironment()
								.registerFont(Font.createFont(Font.TRUETYPE_FONT, inputStreamFontsAWT.get(stream)));
						inputStreamFontsAWT.get(stream).close();
					}  catch (Exception error) {
						Logger.error("error createFont: "+loadingFonts.get(stream)+":", error);
					}
				}

				//load it to SWT
				ArrayList<InputStream> inputStreamFontsSWT = new ArrayList<InputStream>();
				// A second set of streams is opened because the AWT pass has already read and
				// closed the first set.
				for (int resource=0;resource < loadingFonts.size(); resource++)
				{
					inputStreamFontsSWT.add(getClass().getClassLoader().getResourceAsStream(loadingFonts.get(resource)));
				}
				for (int resource=0;resource < loadingFonts.size(); resource++)
				{
					// copy from resource to temp before loading to SWT Font (needs absolute path)
					File tempfile_Font;
					// Example: "resources/fonts/open-sans-bold.ttf" gives prefix
					// "open-sans-bold.ttf" and, from the last four characters, suffix ".ttf".
					// createTempFile puts a generated part between them, so the copy is named like
					// "open-sans-bold.ttf<generated>.ttf", the shape that shutDown's regex matches
					// for deletion.
					tempfile_Font = File.createTempFile(new File(loadingFonts.get(resource)).getName(), loadingFonts.get(resource).substring(loadingFonts.get(resource).length()-4));

					try {
						FileUtils.copyInputStreamToFile(inputStreamFontsSWT.get(resource), tempfile_Font);
					} catch (Exception error) {
						Logger.error("error write font to file: "+loadingFonts.get(resource)+" to "+tempfile_Font.getAbsolutePath()+":", error);
					}
					// SWT loads a font only from a file path, which is why the resource is first
					// copied to the temp file.
					Display.getCurrent().loadFont(tempfile_Font.getAbsolutePath());
				}
			} catch (Exception error) {
				Logger.error("Schriftarten einlesen fehlerhaft: ", error);
			}
	   		// *** end - Schriftarten

		// Check if known Fonts are loaded in List all AWT-Font (is it not loaded, then list and show nothing here
		Logger.trace( "*** Check if known Fonts are loaded in List all AWT-Font (is it not loaded, then list and show nothing here):");
		// Diagnostics only: at trace level it lists AWT families whose names contain "Linux" or
		// "Open Sans". Nothing is printed if registration failed.
		String[] fontsAWT = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i=0;i<fontsAWT.length;i++)
		{
			if (fontsAWT[i].contains("Linux") || fontsAWT[i].contains("Open Sans"))
				Logger.trace( "found loaded awt-font: "+fontsAWT[i]);
		}
		// Check if known Fonts are loaded in List all SWT-Font (is it not loaded, then list and show nothing here
		Logger.trace( "*** Check if known Fonts are loaded in List all SWT-Fonts (is it not loaded, then list and show nothing here):");
		// Same check for SWT, listing scalable fonts whose name contains one of the two substrings
		// together with their style bits.
		FontData[] fontsSWT = Display.getCurrent().getFontList(null, true);
		for (int i=0;i<fontsSWT.length;i++)
		{
			if (fontsSWT[i].getName().contains("Linux") || fontsSWT[i].getName().contains("Open Sans"))
				Logger.trace( "found loaded swt-font: "+fontsSWT[i].getName()+" "+String.valueOf(fontsSWT[i].getStyle()));
		}

		// Reset the version check state in the settings to default
		Application.getPluginLoader().getPlugin(de.lannelor.hibiscus.mashup.HibiscusMashup.class).getResources().getSettings().setAttribute("jameicaVersionHasChecked", false);

	}

	/**
	 * @see de.willuhn.jameica.plugin.AbstractPlugin#install()
	 */
	public void install() throws ApplicationException
	{
		// Creates the plugin's database schema through the service; like init, this is a no-op in
		// client mode.
		call(new ServiceCall() {
			/**
			 * @see de.lannelor.hibiscus.mashup.HibiscusMashup.ServiceCall#call(de.lannelor.hibiscus.mashup.rmi.MashupDBService)
			 */
			@Override
			public void call(MashupDBService service) throws ApplicationException, RemoteException {
				service.install();
			}
		});
	}
	
	/**
	 * @see de.willuhn.jameica.plugin.AbstractPlugin#uninstall(boolean)
	 */
	public void uninstall(boolean deleteUserData) throws ApplicationException
	{
		// Keeping user data means nothing is removed at all.
		if (!deleteUserData)
			return;

		try
		{
			Logger.info("deleting hibiscus mashup wallet");
			// The deletion runs in its own try, so a wallet error is logged and uninstall still
			// completes without throwing.
			MashupSettings.getWallet().deleteAll(null);
		}
		catch (Exception e)
		{
			Logger.error("unable to delete mashup wallet",e);
		}
	}
	
	/**
	 * Runs one callback against a freshly started MashupDBServiceImpl and always stops it
	 * afterwards, so no service instance outlives a single call.
	 */
	private void call(ServiceCall call) throws ApplicationException {
		// In client mode the database lives elsewhere, so the callback is not run at all and
		// callers get no error.
		if (Application.inClientMode())
			return;
		
		MashupDBServiceImpl service = null;
		try {
			service = new MashupDBServiceImpl();
			// start must precede the callback; the callback receives the started service.
			service.start();
			call.call(service);
		} catch (ApplicationException ae) {
			// Application errors pass through unchanged so their user-facing message is kept; only
			// other exceptions are wrapped below.
			throw ae;
		} catch (Exception e) {
			Logger.error("unable to init mashup-db service",e);
			I18N i18n = this.getResources().getI18N();
			
			// The exception message is inserted at {0} of the translated text.
			String msg = i18n.tr("HibiscusMashup-Datenbank konnte nicht initialisiert werden.\n\n{0} ",e.getMessage());

			// The backup hint is appended only when the configured driver is exactly the H2
			// support class; a missing setting yields null and skips it.
			String driver = MashupDBService.SETTINGS.getString("database.driver",null);
			if (driver != null && driver.equals(DBSupportH2Impl.class.getName())) {
				msg += "\n\nMöglicherweise ist die Hibiscus-Datenbank defekt. Klicken Sie bitte auf \"Datei>Backups verwalten\", wählen Sie das Backup vom letzten Tag aus, an dem der Fehler noch nicht auftrat und klicken Sie anschließend auf \"Ausgewähltes Backup wiederherstellen...\". Beim nächsten Start von Hibiscus wird das Backup automatisch wiederhergestellt. Sollte sich das Problem hierdurch nicht beheben lassen, besuchen Sie bitte http://www.willuhn.de/wiki/doku.php?id=support:fehlermelden";
			}
			
			throw new ApplicationException(msg,e);
		} finally {
			// Runs after both success and failure; a stop error is only logged so it cannot
			// replace the exception already being thrown.
			if (service != null) {
				try {
					service.stop(true);
				} catch (Exception e) {
					Logger.error("error while closing mashup-db service", e);
				}
			}
		}
	}
	
	/**
	 * Callback for call: receives a started database service and may throw either exception type,
	 * which call then handles.
	 */
	private static interface ServiceCall {
		public void call(MashupDBService service) throws ApplicationException, RemoteException;
	}

	/**
	 * Enthält das lange Datumsformat (Datum + Uhrzeit).
	 */
	public static DateFormat LONGDATEFORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Das DatumsFormat das ich verwenden will.
	 */
	public static DateFormat DATEFORMAT = new CustomDateFormat("dd.MM.yyyy");

	/**
	 * Kompakteres Datumsformat.
	 */
	public static DateFormat FASTDATEFORMAT = new SimpleDateFormat("ddMMyyyy");



	/**
	 * Das Dezimalformat, das ich verwenden will.
	 */
	public static DecimalFormat DECIMALFORMAT = new CustomDecimalFormat();

	/**
	 * Checks run in a fixed order: jar locations, file migration, temp cleanup, Java and Selenium
	 * version detection, component install, component cleanup, then passport setup. An exception
	 * from the location checks or the Selenium scan aborts loading the plugin.
	 */
	public HibiscusMashup() throws Exception {
		
		// Check to compare its installed as UserPluginDir or SystemPluginDir (check if the SystemPluginDir is exist, then it is installed later (that mean as SystemPluginDir, else must installed as UserPluginDir)	

		try {
		Manifest checkSystemFinanceWebsyncManifest = null;
		// If the jar cannot be opened, the empty catch leaves the manifest null, which counts as
		// not present in the system plugin folder; a jar without a manifest also counts as absent.
		try (JarFile jar = new JarFile(Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"finance.websync"+File.separator+"finance.websync.jar")) { checkSystemFinanceWebsyncManifest = jar.getManifest(); } catch (Exception e) {}
		// A readable jar in the system plugin folder is turned into an IOException on purpose so
		// it takes the same error path as a missing user jar.
		if (checkSystemFinanceWebsyncManifest != null) { throw new IOException(); }			// therefore I have to throw error explicit (if not error it means plugin is installed before as SystemPluginDir which its behind UserPluginDir)
		// Only the open matters: a missing jar in the user plugin folder makes the JarFile
		// constructor throw IOException.
		try (JarFile jar = new JarFile(Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"finance.websync"+File.separator+"finance.websync.jar")) { jar.getManifest(); }
		}
  		catch (IOException error) {
			Logger.error("- Ladefehler - Plugin 'Finance.Websync' ist nicht im Benutzerverzeichnis installiert. Initalisierung abgebrochen");
			String inEclipseStr = System.getProperty("runInEclipse");
			// With the system property runInEclipse set to "true" (any case) the error is logged
			// but loading goes on, so development runs need no installed jars.
			boolean runInEclipse = "true".equalsIgnoreCase(inEclipseStr);
			if(!runInEclipse){throw new ApplicationException("- Ladefehler -\nPlugin 'Finance.Websync' ist nicht im Benutzerverzeichnis installiert.\nInitalisierung abgebrochen");}		
	  }
		try {
		Manifest checkSystemHibiscusMashupManifest = null;
		// Same two-step check as for Finance.Websync, applied to this plugin's own jar: present in
		// the user folder and absent from the system folder.
		try (JarFile jar = new JarFile(Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.mashup"+File.separator+"hibiscus.mashup.jar")) { checkSystemHibiscusMashupManifest = jar.getManifest(); } catch (Exception e) {}
		if (checkSystemHibiscusMashupManifest != null) { throw new IOException(); }			// therefore I have to throw error explicit (if not error it means plugin is installed before as SystemPluginDir which its behind UserPluginDir)
		try (JarFile jar = new JarFile(Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.mashup"+File.separator+"hibiscus.mashup.jar")) { jar.getManifest(); }
		}
		catch (IOException error) {
			Logger.error("- Ladefehler - Plugin 'Hibiscus Mashup' ist nicht im Benutzerverzeichnis installiert. Initalisierung abgebrochen");
			String inEclipseStr = System.getProperty("runInEclipse");
			boolean runInEclipse = "true".equalsIgnoreCase(inEclipseStr);
			if(!runInEclipse){throw new ApplicationException("- Ladefehler -\nPlugin 'Hibiscus Mashup' ist nicht im Benutzerverzeichnis installiert.\nInitalisierung abgebrochen");}		
		}

		// Datei-Migration
			Application.getCallback().getStartupMonitor().setStatusText("hibiscus.mashup: run file-migration prozess");
			Logger.info("starting file-migration process to hibiscus mashup");
			try {
				// File-migration failures are logged and do not stop the constructor.
				Migration.runOnFileSystem();
			} catch (Exception error) {
				Logger.error("file-migration process from hibiscus mashup failed: ",error);
			}

    	// Sichtkontrolle-Temp aufräumen
		try {
			// The folder name is appended straight to java.io.tmpdir with no separator added;
			// shutDown builds the same path.
			File screencaptureTemp = new File(System.getProperty("java.io.tmpdir")+"syncWebClient_ScreenCaptureTmp");
			if (screencaptureTemp.exists()) { FileUtils.forceDelete(screencaptureTemp); }
		} catch (Exception error) {
			Logger.error("L\u00f6schen der Sichtkontrolle-Temp fehlgeschlagen: "+error.getMessage());
		}   	
  
		// plugin components have to be checked in UserPluginDir and SystemPluginDir
		String[] rootPaths = new String[2];
		// System folder first, user folder second: in the Selenium scan below the last match wins,
		// so a jar in the user folder sets the version.
		rootPaths[0] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator;
		rootPaths[1] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator;
		
		// determine Java main version
		String javaversion = System.getProperty("java.version");
		// old | Deprecated in class System. Version numbers consist of the major, minor and micro version separated by a period (e.g. "1.2").
		// new | Generic versions strings consist of a '.' separated sequence of 1 or more elements.
		if (javaversion.startsWith("1."))		{ javaversion = javaversion.substring(2,3); }
		else												{ int dot = javaversion.indexOf("."); if(dot != -1) { javaversion = javaversion.substring(0, dot); }}
		// Examples: "1.8.0_292" starts with "1." and becomes "8"; "17.0.2" is cut at its first dot
		// to "17"; "21" has no dot and stays "21".
		int javamainver = Integer.parseInt(javaversion);
		Logger.debug("Java-Mainversion for HTTP-Client-Choose: "+String.valueOf(javamainver));
		
		// determine Selenium version from the installed selenium-java jar
		String seleniumPluginPath = "hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium";
		// Fallback used when neither plugin folder holds a selenium-java jar.
		String seleniumver = "4.8.1";
		for (String rootPath: rootPaths)
		{
			File rootPathFile = new File(rootPath+seleniumPluginPath);
			if(rootPathFile.exists())
			{
				try {
					java.nio.file.Path dir = java.nio.file.FileSystems.getDefault().getPath(rootPathFile.getAbsolutePath());
					// The glob matches names such as selenium-java-4.8.1.jar in the Selenium
					// plugin's lib folder.
					java.nio.file.DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(dir, "selenium-java-*.jar");
					for (java.nio.file.Path path: stream)
					{
						String seleniumjavafile = path.getFileName().toString();
						Logger.debug("found seleniumjavafile: "+seleniumjavafile);
						// Takes the text between the last "-" and the last ".":
						// "selenium-java-4.8.1.jar" gives "4.8.1". With several matching jars, the
						// last one the stream returns wins.
						seleniumver = (path.getFileName().toString()).substring(seleniumjavafile.lastIndexOf("-")+1, seleniumjavafile.lastIndexOf("."));
						Logger.debug("found seleniumjavafile: "+seleniumjavafile);
					}
				stream.close();
				} catch (Exception error) {
					// Unlike the other steps, a failed scan aborts plugin loading.
					throw new Exception("Read Selenium-Version from App-Path failed: ", error);
				}
			}
		}

		// Install Plugin-Components
		    Logger.debug("Komponenten installieren die f\u00fcr den Betrieb ben\u00f6tigt werden...");
	        // Two slots are prepared but only slot 0 is ever set, and only for Java 11 or newer;
	        // below 11 every slot is null and the install loop does nothing.
	        boolean hasInstalled = false, haveToInstall = false;
	        String hasInstalledDone = "", toInstall = "";
	        String[] pathToCheckIfInstalled = new String[2];
	        String[] urlToInstall = new String[2];
	        
	    	// Java 11 and newer: Selenium JDK http-client is needed
			if (javamainver >= 11)
			{	
				// Path and download URL both use seleniumver, so the client jar fetched matches
				// the Selenium version found above.
				pathToCheckIfInstalled[0] = "hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium"+File.separator+"selenium-http-jdk-client-"+seleniumver+".jar";
				urlToInstall[0] = "https://repo1.maven.org/maven2/org/seleniumhq/selenium/selenium-http-jdk-client/"+seleniumver+"/selenium-http-jdk-client-"+seleniumver+".jar";
			}

			// Each required file is checked under both plugin roots, system folder first.
			for (String rootPath: rootPaths)
			{
	        for (int fileround=0;fileround<pathToCheckIfInstalled.length;fileround++)
	        {
	        	if (pathToCheckIfInstalled[fileround] != null)
				{
					try {
						File toInstallPathFile = new File(rootPath+pathToCheckIfInstalled[fileround]);
						String toInstallPath = toInstallPathFile.getAbsolutePath();
						Logger.trace("to check component: "+toInstallPath);
			        	// The file's parent folder exists only where the Selenium plugin is
			        	// installed; in a root without it nothing is downloaded.
			        	if (toInstallPathFile.getParentFile().exists())				// install only where the plugin is present
						{
				        	if (toInstallPathFile != null && !toInstallPathFile.exists()) 
				        	{
					        	try
					        	{
					        		// SystemPluginDir is write protected, so it has to be installed manually there
					        		if (toInstallPathFile.getAbsolutePath().startsWith(Application.getConfig().getSystemPluginDir().getAbsolutePath())) { throw new Exception("fail! local path is write protected. File have to install manual!"); }
					        		Logger.trace("component to install: "+urlToInstall[fileround]);
					        		// Downloads into the plugin folder and verifies the file with
					        		// a SHA-1 checksum via OnlineUtils; any failure lands in the
					        		// catch below.
					        		OnlineUtils.downloadFromURLandVerifyWithChecksum(urlToInstall[fileround], toInstallPath, "SHA-1", WebLogger.class);
					        		// Each installed path is added to the success text shown in
					        		// the dialog.
					        		hasInstalledDone = hasInstalledDone+"\n'"+toInstallPath+"'\n"; hasInstalled = true;
					        	} catch (Exception installLater) {
					        		// This branch also receives the deliberate exception for the
					        		// write-protected system folder, so such files are reported as
					        		// needing manual install.
					        		toInstall = toInstall+"\n'"+toInstallPath+"'\n";
					            	Logger.error("Direktes installieren der notwendigen Komponente '"+toInstallPathFile+"' fehlgeschlagen! Versuche es nochmals beim Beenden, aber muss wohl manuell erledigt werden! Exception: "+installLater.getMessage() );
					            	// Only in the user folder is the target scheduled for deletion
					            	// at JVM exit, so whatever was written there is gone and the
					            	// next start finds it missing and downloads again.
					            	if (toInstallPath.startsWith(Application.getConfig().getUserPluginDir().getAbsolutePath())) {FileUtils.forceDeleteOnExit(toInstallPathFile); }
					            	haveToInstall = true;
					        	}	
				        	}
			        	}
			        	else
			        	{
			        		Logger.debug("component not installed in this path, continue");
			        	}
					} catch (Exception error) {
						Logger.error("Installieren der Komponente(n) fehlgeschlagen: "+error.getMessage(), error);
					}
				}
	        }
		}

	    // The dialog appears only if something was installed or failed; a start with nothing to
	    // change stays silent.
	    if (hasInstalled || haveToInstall) 
		  	{
			  	String dialogText = "\nDie Komponenten von Hibiscus Mashup mussten angepasst werden. \n\n* Starten Sie Jameica-Hibiscus neu um Fehler zu vermeiden *";
			  	// Section headers are added only to non-empty lists, so the dialog shows just the
			  	// sections that apply.
			  	if (!StringCharUtils.isNullOrEmptyOrNothing(toInstall)) { toInstall = "\n\nFehlgeschlagen:"+toInstall; };
			  	if (!StringCharUtils.isNullOrEmptyOrNothing(hasInstalledDone)) { hasInstalledDone = "\n\nErfolgreich:"+hasInstalledDone; };
			  	// Any failed install adds the note that not everything could be done
			  	// automatically.
			  	if (haveToInstall) { dialogText = dialogText+" \n\nLeider konnte nicht alles direkt automatisch erledigt werden! Es wird beim Beenden nochmals versucht."; };
			  	dialogText = dialogText+"\n\n\nHinweis: Sollte diese Meldung wiederholt erscheinen,\nm\u00fcssen die folgenden Dateien von Ihnen manuell heruntergeladen oder die jeweiligen Plugins neu oder das Rundum-Sorglos-Paket nochmals dr\u00fcber installiert werden:"+toInstall+hasInstalledDone+"\n\n(Informationen hierzu im Forum)";
				NotifyDialog d = new NotifyDialog(NotifyDialog.POSITION_CENTER);
				d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
				d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
				d.setText(dialogText);
				d.open();
	    	}
	    
// Clean/Delete files (die inkompatibel sind)
	    Logger.debug("Komponenten bereinigen die den Betrieb verhindern...");
	        // Default shape: eight slots for the fixed legacy paths set after the sizing code
	        // below.
	        boolean hasDeleted = false, haveToDelete = false;
	        String hasDeleteDone = "", toDelete = "";
	        String[] pathToCheckAndDelete = new String[8];
			
			File poiuserpath = new File(Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi");
			File poisystempath = new File(Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi");
			File pdfboxuserpath = new File(Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.pdfbox");
			File pdfboxsystempath = new File(Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.pdfbox");

			// The outdated pdfbox jars inside the POI plugin are scheduled only when POI and
			// pdfbox are each installed in at least one plugin folder.
			if ((poiuserpath.exists() || poisystempath.exists()) && (pdfboxuserpath.exists() || pdfboxsystempath.exists()))
			{
				// outdated pdfbox versions in the poi plugin
				pathToCheckAndDelete = new String[14];					
				pathToCheckAndDelete[8] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.25.jar";
				pathToCheckAndDelete[9] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.25.jar";
				pathToCheckAndDelete[10] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.26.jar";
				pathToCheckAndDelete[11] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.26.jar";
				pathToCheckAndDelete[12] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.27.jar";
				pathToCheckAndDelete[13] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.poi"+File.separator+"lib"+File.separator+"auxiliary"+File.separator+"pdfbox-2.0.27.jar";
			}
		// Sizes the delete list in three shapes. The default holds 8 legacy entries. The pdfbox case
		// above adds 8 to 13 for the pdfbox jars. When POI is missing and Java is below 11, the list
		// becomes 10, with 8 and 9 for the Selenium JDK http-client. When POI and pdfbox are both
		// present and Java is below 11, the list becomes 16: the pdfbox entries are kept and 14
		// and 15 are the http-client. For Java 8 with both plugins that gives 0-7 legacy, 8-13
		// pdfbox and 14-15 http-client. With Java 11 or newer the http-client is never deleted,
		// matching the install step above.
		if (!poiuserpath.exists() && !poisystempath.exists() || !pdfboxuserpath.exists() && !pdfboxsystempath.exists() || javamainver >= 11)
			{
			// Cases outside the shapes described above: POI present but pdfbox missing below Java
			// 11 keeps the list at 8, and Java 11 or newer with both plugins keeps it at 14, so
			// the http-client is deleted in neither case.
			if (!poiuserpath.exists() && !poisystempath.exists() && javamainver < 11)
				{
				// Selenium http-client
				pathToCheckAndDelete = new String[10];
				pathToCheckAndDelete[8] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium"+File.separator+"selenium-http-jdk-client-"+seleniumver+".jar";
				pathToCheckAndDelete[9] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium"+File.separator+"selenium-http-jdk-client-"+seleniumver+".jar";
				}
			}
		else
			{
			// Selenium http-client (keeps the pdfbox entries above)
			pathToCheckAndDelete = Arrays.copyOf(pathToCheckAndDelete, 16);
			// Slots 14 and 15 are new; slots 8 to 13 still hold the pdfbox paths because copyOf
			// keeps the existing entries.
			pathToCheckAndDelete[14] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium"+File.separator+"selenium-http-jdk-client-"+seleniumver+".jar";
			pathToCheckAndDelete[15] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.selenium"+File.separator+"lib"+File.separator+"org.seleniumhq.selenium"+File.separator+"selenium-http-jdk-client-"+seleniumver+".jar";
			}
	    // incompatible legacy components
		    pathToCheckAndDelete[0] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.phantomjsdriver";
			// Slots 0 to 3 cover the user folder and 4 to 7 the same paths in the system folder.
			// They are filled only after the last reallocation above, since a new String[] array
			// would otherwise drop them.
			pathToCheckAndDelete[1] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.browserupproxy"+File.separator+"lib"+File.separator+"guava"+File.separator+"guava-28.2-jre.jar";
			pathToCheckAndDelete[2] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.browserupproxy"+File.separator+"lib"+File.separator+"selenium";
			pathToCheckAndDelete[3] = Application.getConfig().getUserPluginDir().getAbsolutePath()+File.separator+"hibiscus"+File.separator+"lib"+File.separator+"guava-25.1-jre.jar";
			pathToCheckAndDelete[4] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.phantomjsdriver";
			pathToCheckAndDelete[5] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.browserupproxy"+File.separator+"lib"+File.separator+"guava"+File.separator+"guava-28.2-jre.jar";
			pathToCheckAndDelete[6] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus.scripting.browserupproxy"+File.separator+"lib"+File.separator+"selenium";
			pathToCheckAndDelete[7] = Application.getConfig().getSystemPluginDir().getAbsolutePath()+File.separator+"hibiscus"+File.separator+"lib"+File.separator+"guava-25.1-jre.jar";

	        // Null slots are skipped, so any unfilled slot is ignored.
	        for (String path: pathToCheckAndDelete)
	        {
	        	if (path != null)
				{
					try {
						File toDeletePath = new File(path);
						Logger.trace("to check component: "+path);
			        	if (toDeletePath != null && toDeletePath.exists()) 
			        	{
							Logger.trace("found component to clean: "+path);
			        		try
			        		{
			        			Logger.debug("delete "+path);
			        			// forceDelete removes whole folders as well as files, which covers
			        			// the phantomjsdriver plugin and the selenium folder entries.
			        			FileUtils.forceDelete(toDeletePath);		
					        	hasDeleteDone = hasDeleteDone+"\n'"+path+"'\n"; hasDeleted = true;
					        } 
			        		catch (Exception delLater) 
					    	{
					        	toDelete = toDelete+"\n'"+path+"'\n";
					            Logger.error("Direktes l\u00f6schen der inkomtabiblen Komponente '"+toDeletePath+"' fehlgeschlagen! Versuche es nochmals beim Beenden, aber muss wohl manuell erledigt werden! Exception: "+delLater.getMessage());
					            // Failed deletions are scheduled again for JVM exit and reported
					            // under the failure section of the dialog below.
					            FileUtils.forceDeleteOnExit(toDeletePath); haveToDelete = true;
					    	}	
		    			}
					}
					catch (Exception error) {
						Logger.error("Bereinigen der Komponenten fehlgeschlagen: "+error.getMessage(), error);
					}
				}
			}

	    // Separate dialog from the install one; both can appear in the same start.
	    if (hasDeleted || haveToDelete) 
		{
		  	String dialogText = "\nDie Komponenten von Hibiscus Mashup mussten angepasst werden. \n\n* Starten Sie Jameica-Hibiscus neu um Fehler zu vermeiden *";
		  	if (!StringCharUtils.isNullOrEmptyOrNothing(toDelete)) { toDelete = "\n\nFehlgeschlagen:"+toDelete; };
		  	if (!StringCharUtils.isNullOrEmptyOrNothing(hasDeleteDone)) { hasDeleteDone = "\n\nErfolgreich:"+hasDeleteDone; };
		  	if (haveToDelete) { dialogText = dialogText+" \n\nLeider konnte nicht alles direkt automatisch erledigt werden! Es wird beim Beenden nochmals versucht."; };
		  	dialogText = dialogText+"\n\n\nHinweis: Sollte diese Meldung wiederholt erscheinen,\nm\u00fcssen die folgenden Dateien oder Ordner von Ihnen manuell gel\u00f6scht oder die jeweiligen Plugins neu oder das Rundum-Sorglos-Paket nochmals dr\u00fcber installiert werden:"+toDelete+hasDeleteDone+"\n(Informationen hierzu im Forum)";
			NotifyDialog d = new NotifyDialog(NotifyDialog.POSITION_CENTER);
			d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
			d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
			d.setText(dialogText);
			d.open();
		}

		// Created empty and handed unchanged to WebPassportUtils.init on the next step.
		Properties props = new Properties();

		// init web passports
		WebPassportUtils.init(props);

  	}
  	
  	/**
  	 * @see de.willuhn.jameica.plugin.AbstractPlugin#shutDown()
  	 */
  	@Override
  	public void shutDown() {
  		try {
  			// Runs before the rest of shutDown; an error is logged so the cleanup steps below
  			// still run.
  			Migration.run();
  		} catch (Exception error) {
  			Logger.error("Migration fehlerhaft:\n",error);
  		}
  	
  	    // Reset the version check state in the settings to default
  	    Application.getPluginLoader().getPlugin(de.lannelor.hibiscus.mashup.HibiscusMashup.class).getResources().getSettings().setAttribute("jameicaVersionHasChecked", false);

		// Flag 'In Sitzung bereits synchronisiert' der zutreffenden Konten zurücksetzen
		try {
	  		// One try covers the whole account reset, so a database error is logged and the file
	  		// cleanup below still runs.
	  		Logger.info("INFO: Es wird nun noch der Status 'In Sitzung bereits synchronisiert' f\u00fcr jedes zutreffende Konto zur\u00fccksetzt ...");
	  		
	  		HBCIDBServiceImpl db;
	  		
	        try 
	        { 
	        	// The HBCI plugin's "database" service is looked up by class name; a failed lookup
	        	// becomes an exception that the outer catch logs.
	        	db = (HBCIDBServiceImpl) Application.getServiceFactory().lookup(Class.forName("de.willuhn.jameica.hbci.HBCI"), "database"); 
	        }
	        catch (Exception error) {
	             throw new Exception("Kein Datenbankzugriff f\u00fcr  m\u00f6glich. Abfrage von zutreffenden Konten nicht m\u00f6glich");
	        }			
	        
			// Iterates every account in the Hibiscus database, not only the mashup's own.
			DBIterator<DBObject> kontolist = db.createList(Konto.class);
			while (kontolist.hasNext())
			{
				Konto konto = (Konto) kontolist.next();

				// Disabled accounts keep their flag as it is.
				if (!konto.hasFlag(Konto.FLAG_DISABLED))
				{
					Logger.trace("check account has already synced: " + konto.getBezeichnung()+" (flags: "+String.valueOf(konto.getFlags())+")");

					// avoid NullPointerException on empty account fields
					MigrationTools.setEmptyStringOnAccFields(konto);

					// && binds tighter than ||, giving three alternatives. Example: BLZ "12030000"
					// with account "0029995552" matches the second; an account whose BIC is
					// "SCFBDE33XXX", or whose BLZ equals InstitutOptions.BLZ, matches whatever its
					// number.
					if (   (konto.getBLZ().equals("12030000")||konto.getBic().toUpperCase().equals("BYLADEM1001")) && konto.getKontonummer().toUpperCase().equals("0001999333")
						|| (konto.getBLZ().equals("12030000")||konto.getBic().toUpperCase().equals("BYLADEM1001")) && konto.getKontonummer().toUpperCase().equals("0029995552")
						|| konto.getBLZ().equals(InstitutOptions.BLZ) || konto.getBic().toUpperCase().equals("SCFBDE33XXX") )
					{
						Logger.info("Konto '"+konto.getLongName()+" wird zur\u00fcckgesetzt (Flag 'In Sitzung bereits synchronisiert' auf 'false')");
						// The meta value is the string "FALSE"; any code reading it has to compare
						// that text.
						konto.setMeta("hasAlreadySynced", "FALSE");
					}
				}
			}  			
		} catch (Exception error) {
			Logger.error("Zur\u00fccksetzen der Konten mit dem Flag 'In Sitzung bereits synchronisiert' fehlerhaft verlaufen:\n",error);
		}

		// driver logs in the work dir
  		try {
	  		// Each log and temp deletion has its own try, so one failure does not skip the others.
	  		File chromedriverLog = new File(Application.getConfig().getWorkDir()+File.separator+"chromedriver.log");
	    	if (chromedriverLog.exists()) { FileSysUtils.forceDeleteTarget(chromedriverLog); }
  		} catch (Exception error) {
  			Logger.error("L\u00f6schen des ChromeDriver-Logs fehlgeschlagen: "+error.getMessage());
  		}
  		
	   	try {
	  		// Same handling for the Firefox driver log in the work folder.
	  		File geckodriverLog = new File(Application.getConfig().getWorkDir()+File.separator+"geckodriver.log");
	    	if (geckodriverLog.exists()) { FileSysUtils.forceDeleteTarget(geckodriverLog); }
	    } catch (Exception error) {
			Logger.error("L\u00f6schen des GeckoDriver-Logs fehlgeschlagen: "+error.getMessage());
		}

	   	// Sichtkontrolle-Temp
	   	try {
	   		File screencaptureTemp = new File(System.getProperty("java.io.tmpdir")+"syncWebClient_ScreenCaptureTmp");
	    	// Removes the screen-capture folder the constructor also clears at start.
	    	if (screencaptureTemp.exists()) { FileSysUtils.forceDeleteTarget(screencaptureTemp); }
		} catch (Exception error) {
			Logger.error("L\u00f6schen des Sichtkontrolle-Temp fehlgeschlagen: "+error.getMessage());
		}   	

		// delete the temp copies of the fonts

		File folder = new File(System.getProperty("java.io.tmpdir"));
        File[] fonts = folder.listFiles(new FilenameFilter() {
        	@Override
        	public boolean accept(final File dir,
                              final String name) {
            	// Matches the temp font copies from init: "open-sans-bold.ttf<generated>.ttf" is
            	// "open-sans-bold", a dot, "ttf<generated>" and ".ttf". A plain
            	// "open-sans-bold.ttf" lacks the middle part and is not matched.
            	return name.matches("^(linux-biolinum[^.]+|open-sans[^.]+)\\.[^.]+(\\.ttf|\\.otf)$");
        	}
    	});

		Logger.debug("deleting temp-fonts: "+ArrayUtils.toString(fonts));

        for (File file : fonts) {
            // A font still held open by the process cannot be deleted now, so it is scheduled for
            // deletion when the JVM exits.
            if (!file.delete()) {
            	Logger.info("can't remove (maybe is in use), set it to delete on exit: "+file.getAbsolutePath());
            	try {
            		FileUtils.forceDeleteOnExit(file);
				} catch (IOException error) {
					Logger.info("forceDeleteOnExit failed");
				}
            }
        }

  		// The framework's own shutdown runs last, after all plugin cleanup.
  		super.shutDown();
  	}

}
