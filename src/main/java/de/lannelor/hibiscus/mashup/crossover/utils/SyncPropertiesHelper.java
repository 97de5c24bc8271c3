/*
 * Works out, for the current operating system and CPU architecture, where the headless-browser
 * driver binaries, their log files and the browsers live, and publishes those locations as JVM
 * system properties. Each of the three setup methods starts in the user plugin directory and in
 * some cases falls back to the system plugin directory. It then appends an OS-specific relative
 * path, canonicalises the results and writes them with System.setProperty. The methods share no
 * state except those global properties. The Chrome and Gecko methods both write
 * selenium.downloads.path and selenium.forceuse.alternatebrowser, so whichever runs last decides
 * those values. Every failure is logged and rethrown as a new Exception that carries only the
 * original message.
 */
package de.lannelor.hibiscus.mashup.crossover.utils;

import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helper with no instance state; every method reads its input from JVM system properties
 * and the Jameica configuration.
 */
public class SyncPropertiesHelper
{
  public static final String PROP_OPTIONS		= "zusätzliche Optionen";
  
  /**
   * Erzeuge die Default-Properties
   * 
   * @return Default-Properties
   */
	public static List<String> insertProperties()
	{
	  // A new, empty, mutable list is returned on each call, so a caller can add entries without
	  // affecting other callers.
	  return new ArrayList<String>();
	}

	/**
	 * Definiert den Pfad zum PhantomJS-Binary und Log per OS
	 * 
	 * @throws Exception
	 */
  public static void setPhantomJSBinaryPath() throws Exception
  {
    // Every exception thrown below, including the ones for a missing directory or an unknown OS,
    // ends up in the catch block at the end of this method.
    try
    {
      Logger.info("Bereite PhantomJS vor ...");
      
      // The branch chosen below depends on these two values. Matching here is by case-sensitive
      // substring, whereas the Chrome and Gecko methods lowercase os.name first.
      final String osname    = System.getProperty("os.name");
      final String osarch    = System.getProperty("os.arch");
      System.out.println("OS-Info: " + osname + " " + osarch);

      // The user plugin directory is tried first, and the system plugin directory only if the
      // expected subfolder is not there.
      String pluginspath     = Application.getConfig().getUserPluginDir().getAbsolutePath();
      
      // The subpath begins and ends with a separator, so it can sit between the plugin directory
      // and the OS-specific part. On Linux x64 this gives
      // <plugins>/hibiscus.scripting.phantomjsdriver/lib/bin/linux64/phantomjs.
      String phantomJSsubSource = File.separator + "hibiscus.scripting.phantomjsdriver" + 
                                  File.separator + "lib"                                + 
                                  File.separator + "bin"                                + 
                                  File.separator;
      File phantomJSBinaryPath= new File(pluginspath + phantomJSsubSource);
      // Prüfe auf Existenz des Verzeichnisses im User-Plugin-Ordner
      if (!phantomJSBinaryPath.exists()) {
        // Prüfe auf Existenz des Verzeichnisses im System-Plugin-Ordner
        pluginspath      = Application.getConfig().getSystemPluginDir().getAbsolutePath();
        phantomJSBinaryPath = new File(pluginspath + phantomJSsubSource);

        // When the directory exists in neither plugin location, setup stops here; the catch block
        // below logs and rewraps the exception.
        if (!phantomJSBinaryPath.exists()) {
          throw new Exception("PhantomJS-Binary-Pfad konnte nicht gefunden werden! Installieren Sie PhantomJS im Verzeichnis 'plugins'");
        }
      }
      
      // pluginspath now points to whichever plugin directory actually holds the subfolder.
      String  phantomjssource = pluginspath + phantomJSsubSource;
      String  osbinarypath    = "";
      
      if (osname.contains("Mac")) { 
        osbinarypath = "macos"   + File.separator + "phantomjs";
      }
      else if (osname.contains("Win")) {
        osbinarypath = "windows" + File.separator + "phantomjs.exe";
      }
      else if (osname.contains("Linux") && osarch.contains("386")) {
        osbinarypath = "linux32" + File.separator + "phantomjs";
      }
      else if (osname.contains("Linux") && (osarch.contains("64") || osarch.contains("amd64"))) {
        osbinarypath = "linux64" + File.separator + "phantomjs";
      }
      else {
    		// Any OS or arch not matched above, for example Linux on an arch containing neither
    		// "386" nor "64", ends setup here.
    		throw new Exception("OS konnte nicht ermittelt werden!");
      }
      
      Logger.debug("Source-Path to PhantomJS binary: " + phantomjssource + osbinarypath);
      File  phantomJSBinary = new File(phantomjssource + osbinarypath);
      // getCanonicalPath does not require the file to exist; only the directory was checked above.
      // An I/O error it raises is handled by the catch below.
      System.setProperty("phantomjs.binary.path", phantomJSBinary.getCanonicalPath());
      // The log file goes into the Jameica work directory, not into the plugin directory.
      File phantomJSLog = new File(Application.getConfig().getWorkDir() + File.separator + "phantomjsdriver.log");
      System.setProperty("phantomjs.logfile.path", phantomJSLog.getCanonicalPath());
      
      Logger.debug("Working-Path to PhantomJS binary: " + phantomJSBinary.getAbsolutePath());
    }
    catch (Exception error)
    {
      Logger.error("SetPhantomJSBinaryPath fehlerhaft:\n", error);
      // The new exception carries only the message, not the cause, so the full stack trace appears
      // only in the log entry above.
      throw new Exception("SetPhantomJSBinaryPath fehlerhaft: " + error.getMessage());
    }
  }

	/**
	 * Definiert den Pfad zum Chrome-Browser und dem Chromedriver Binary per OS
	 * 
	 * @throws Exception
	 */
  public static void setChromeDriverAndBrowserPaths() throws Exception
  {
    // As in the PhantomJS setup, every exception below is logged and rewrapped by the catch at the
    // end.
    try
    {
      Logger.info("Bereite ChromeDriver vor und definiere Pfade ...");
      
      final String osname    = System.getProperty("os.name");
      final String osarch    = System.getProperty("os.arch");
      final String osversion = System.getProperty("os.version");
      Logger.info("OS-Info: " + osname + " " + osversion + " " + osarch);

      String pluginspath     = Application.getConfig().getUserPluginDir().getAbsolutePath();
      
      // Unlike the PhantomJS path, this has no lib segment:
      // <plugins>/hibiscus.scripting.chromedriver/bin/.
      String chromeDriverSubsource = File.separator + "hibiscus.scripting.chromedriver" + 
                                     File.separator + "bin"                             + 
                                     File.separator;
      // The fallback to the system plugin directory happens only on non-ARM arches and only when
      // /usr/bin/chromedriver is absent. On ARM, or with a system driver present, pluginspath
      // stays on the user directory even if the folder is missing, and no exception is thrown
      // here.
      File chromeDriverBinaryPath= new File(pluginspath+chromeDriverSubsource);
      // Prüfe auf Existenz des Verzeichnisses im User-Plugin-Ordner
      if (!chromeDriverBinaryPath.exists() && (!osarch.toLowerCase().contains("arm") && !osarch.toLowerCase().contains("aarch")) && !new File("/usr/bin/chromedriver").exists()) {
        // Prüfe auf Existenz des Verzeichnisses im System-Plugin-Ordner
        // (nicht auf ARM-Systemen und nicht mit dem ChromeDriver des Systems)
        pluginspath      = Application.getConfig().getSystemPluginDir().getAbsolutePath();
        chromeDriverBinaryPath = new File(pluginspath + chromeDriverSubsource);

        if (!chromeDriverBinaryPath.exists()) {
          throw new Exception("ChromeDriver-Binary-Pfad konnte nicht gefunden werden! Installieren Sie ChromeDriver im Verzeichnis 'plugins'");
        }
      }
      
      // This prefix is set to empty later whenever a system-installed driver is chosen, so the
      // concatenation further down yields just that absolute path.
      String  chromeDriverSource = pluginspath + chromeDriverSubsource;
      String  osbinarypath       = "";
      // The home directory is used only by the Linux x64 branch to locate a browser under
      // ~/.chrome-headless.
      String  osUserPath         = System.getProperty("user.home");
      String  osChromiumDir      = null;
      String  osChromiumBinary   = null;
      
      // This must come before the general mac branch, which would otherwise also match. Example:
      // "Mac OS X" with "aarch64" gives macos-aarch64/chromedriver and a browser under
      // /Users/Shared/Chrome-Headless/chrome-mac-arm64/.
      if (osname.toLowerCase().contains("mac") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64"))) { 
        osbinarypath    = "macos-aarch64" + File.separator + "chromedriver";
        osChromiumDir   = File.separator + "Users" +  File.separator + 
                          "Shared"        + File.separator + 
                          "Chrome-Headless"   + File.separator;
        osChromiumBinary= osChromiumDir + "chrome-mac-arm64/Google Chrome for Testing.app/Contents/MacOS/Google Chrome for Testing";
      }
      else if (osname.toLowerCase().contains("mac")) { 
        osbinarypath    = "macos64" + File.separator + "chromedriver";
        osChromiumDir   = File.separator + "Users" +  File.separator + 
                          "Shared"        + File.separator + 
                          "Chrome-Headless"   + File.separator;
        osChromiumBinary= osChromiumDir + "chrome-mac-x64/Google Chrome for Testing.app/Contents/MacOS/Google Chrome for Testing";
      }
      else if (osname.toLowerCase().contains("win") && osarch.toLowerCase().contains("x86")) {
        osbinarypath    = "win32" + File.separator + "chromedriver.exe";
        osChromiumDir   = "C:" +  File.separator + 
                          "ProgramData" + File.separator + 
                          "Chrome-Headless"   + File.separator;
        osChromiumBinary= osChromiumDir + "chrome-win32\\chrome.exe";
      }
      else if (osname.toLowerCase().contains("win") && osarch.toLowerCase().contains("amd64")) {
        osbinarypath    = "win64" + File.separator + "chromedriver.exe";
        osChromiumDir   = "C:" +  File.separator + 
                          "ProgramData" + File.separator + 
                          "Chrome-Headless"   + File.separator;
        osChromiumBinary= osChromiumDir + "chrome-win64\\chrome.exe";
      }
      else if (osname.toLowerCase().contains("linux") && osarch.contains("386")) {
        // 32-bit Linux is rejected before the ARM branches are tested.
        throw new Exception("Chrome/Chromium und daher auch ChromeDriver werden unter 32-Bit-Linux nicht mehr angeboten! Verwenden Sie den GeckoDriver oder wechseln Sie zu 64-Bit.");
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64") || osarch.toLowerCase().contains("armv8") || osarch.toLowerCase().contains("armv9"))) {
        // Auf ARM-Systemen wird bevorzugt ein lokal installierter ChromeDriver verwendet,
        // sonst das mitgelieferte Binary
        File osChromeDriverPath = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "chromedriver");
        // Lookup order: /usr/bin/chromedriver, then /usr/local/bin/chromedriver, then the bundled
        // linux-aarch64 binary in the plugin directory. Clearing the prefix makes the final path
        // the absolute system path on its own.
        if (osChromeDriverPath.exists()) {
          chromeDriverSource =  "";
          osbinarypath       = osChromeDriverPath.getAbsolutePath();
        }
        else {
	        osChromeDriverPath = new File(File.separator + "usr" + File.separator + "local" + File.separator + "bin" + File.separator + "chromedriver");
	        if (osChromeDriverPath.exists()) {
	          chromeDriverSource =  "";
	          osbinarypath       = osChromeDriverPath.getAbsolutePath();
	        }
	        else {
	          osbinarypath       = "linux-aarch64" + File.separator + "chromedriver";
	        }
        }
        // With empty strings, new File("").getCanonicalPath() resolves to the JVM's current
        // working directory. Both Chromium properties therefore hold that directory on ARM Linux.
        osChromiumDir     = "";
        osChromiumBinary  = "";
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.contains("64") || osarch.toLowerCase().contains("amd64"))) {
        // This branch comes after the ARM one. "aarch64" also contains "64", but it was already
        // handled above.
        osbinarypath    = "linux64" + File.separator + "chromedriver";
        osChromiumDir   = osUserPath + File.separator + 
                          ".chrome-headless"  + File.separator;
        osChromiumBinary= osChromiumDir + "chrome-linux64/chrome";
        // Chromium und ChromeDriver des Systems (z. B. Debians chromium, chromium-driver) haben Vorrang
        if (new File("/usr/bin/chromedriver").exists()) { chromeDriverSource = ""; osbinarypath = "/usr/bin/chromedriver"; }
        if (new File("/usr/bin/chromium").exists()) { osChromiumDir = "/usr/lib/chromium/"; osChromiumBinary = "/usr/bin/chromium"; }
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm") || osarch.toLowerCase().contains("aarch"))) {
        // The remaining "arm" or "aarch" arches, which are the 32-bit ones, land here. The order
        // matters, since "aarch64" also contains "aarch" and must be caught by the earlier branch.
        throw new Exception("Jameica und daher auch die ChromeDriver-Funktion werden unter aarch32-Linux nicht angeboten! Wechseln Sie zu aarch64 (ARMv8+). Sollte diese Meldung falsch sein, melden Sie dies bitte im Forum. Danke.");
      }
      else {
        throw new Exception("OS konnte nicht ermittelt werden!");
      }
      
      // Example for bundled Linux x64: <plugins>/hibiscus.scripting.chromedriver/bin/ +
      // linux64/chromedriver. With a system driver, the result is just /usr/bin/chromedriver.
      File  chromeDriverBinary = new File(chromeDriverSource + osbinarypath);
      System.setProperty("chromedriver.binary.path", chromeDriverBinary.getCanonicalPath());
      
      File chromeDriverLog = new File(Application.getConfig().getWorkDir() + File.separator + "chromedriver.log");
      System.setProperty("chromedriver.logfile.path", chromeDriverLog.getCanonicalPath());
      
      // Only the path is set here; the directory is not created by this method.
      File chromeDownloadsDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "chromedriver-downloads");
      System.setProperty("selenium.downloads.path", chromeDownloadsDir.getCanonicalPath());

      // osChromiumDir is never null at this point, because every branch that doesn't throw assigns
      // it.
      File chromiumRootFolder = new File(osChromiumDir);
      System.setProperty("chromium.root.path", chromiumRootFolder.getCanonicalPath());

      File chromiumBinary = new File(osChromiumBinary);
      System.setProperty("chromium.binary.path", chromiumBinary.getCanonicalPath());
      
      // Wird in jedem Lauf neu auf false gesetzt
      System.setProperty("selenium.forceuse.alternatebrowser", String.valueOf(false));
      
      Logger.debug("Def Working-Path to ChromeDriver-Binary is: " + chromeDriverBinary.getCanonicalPath());
      Logger.debug("Def Working-Path to ChromeDriver-Log is: " + chromeDriverLog.getCanonicalPath());
      Logger.debug("Def Working-Path to Chrome Downloads-Directory is: " + chromeDownloadsDir.getCanonicalPath());
      Logger.debug("Def Working-Path to Chromium-RootDir is: " + chromiumRootFolder.getCanonicalPath());
      Logger.debug("Def Working-Path to Chromium-Binary is: " + chromiumBinary.getCanonicalPath());
      Logger.debug("Force to use dev-mode for selenium (force alternate Browser, no headless, no quit)?: false");
      Logger.debug("Force to use the alternate Browser over Selenium always on?: false");
    }
    catch (Exception error)
    {
      Logger.error("SetChromeDriverPaths fehlerhaft:\n", error);
      throw new Exception("SetChromeDriverPaths fehlerhaft: " + error.getMessage());
    }
  }

	/**
	 * Definiert den Pfad zum Firefox-Browser und dem GeckoDriver Binary per OS
	 * 
	 * @throws Exception
	 */
  public static void setGeckoDriverPaths() throws Exception
  {
    // Each failure below is logged and rewrapped by the catch at the end of this method, as in the
    // other setups.
    try
    {
      Logger.info("Bereite GeckoDriver vor und definiere Pfade ...");
      
      final String osname    = System.getProperty("os.name");
      final String osarch    = System.getProperty("os.arch");
      Logger.info("OS-Info: " + osname + " " + osarch);

      String pluginspath     = Application.getConfig().getUserPluginDir().getAbsolutePath();
      
      String geckoDriverSubsource = File.separator + "hibiscus.scripting.geckodriver" + 
                                    File.separator + "bin"                            + 
                                    File.separator;
      File geckoDriverBinaryPath= new File(pluginspath+geckoDriverSubsource);
      // Prüfe auf Existenz des Verzeichnisses im User-Plugin-Ordner
      if (!geckoDriverBinaryPath.exists() && (!osarch.toLowerCase().contains("arm") && !osarch.toLowerCase().contains("aarch"))) {
        // Prüfe auf Existenz des Verzeichnisses im System-Plugin-Ordner
        // (nicht auf ARM-Systemen)
        pluginspath      = Application.getConfig().getSystemPluginDir().getAbsolutePath();
        geckoDriverBinaryPath = new File(pluginspath + geckoDriverSubsource);

        if (!geckoDriverBinaryPath.exists()) {
          throw new Exception("GeckoDriver-Binary-Pfad konnte nicht gefunden werden! Installieren Sie GeckoDriver im Verzeichnis 'plugins'");
        }
      }
      
      String  geckoDriverSource = pluginspath + geckoDriverSubsource;
      String  osbinarypath      = "";
      String  osUserPath        = System.getProperty("user.home");
      String  osFirefoxDir      = null;
      String  osFirefoxBinary   = null;

      // The arch checks in this branch are case-sensitive. macOS on ARM is rejected before the
      // general mac branch can match it.
      if (osname.toLowerCase().contains("mac") && (osarch.contains("arm64") || osarch.contains("aarch64"))) { 
        throw new Exception("Firefox wird unter macOS aarch64 (M1) nicht angeboten! Wechseln Sie zum ChromeDriver. Sollte diese Meldung falsch sein, melden Sie dies bitte im Forum. Danke.");
      }
      else if (osname.toLowerCase().contains("mac")) { 
        osbinarypath    = "macos64" + File.separator + "geckodriver";
        osFirefoxDir    = File.separator + "Users" +  File.separator + 
                          "Shared"        + File.separator + 
                          "Firefox-Headless"    + File.separator;
        osFirefoxBinary = osFirefoxDir + "Firefox Nightly.app/Contents/MacOS/firefox";
      }
      else if (osname.toLowerCase().contains("win") && (osarch.contains("386") || osarch.equals("x86"))) {
        osbinarypath    = "win32" + File.separator + "geckodriver.exe";
        osFirefoxDir    = "C:" +  File.separator + 
                          "ProgramData" + File.separator + 
                          "Firefox-Headless"    + File.separator;
        osFirefoxBinary = osFirefoxDir + "firefox\\firefox.exe";
      }
      else if (osname.toLowerCase().contains("win") && (osarch.contains("64") || osarch.contains("amd64"))) {
        osbinarypath    = "win64" + File.separator + "geckodriver.exe";
        osFirefoxDir    = "C:" +  File.separator + 
                          "ProgramData" + File.separator + 
                          "Firefox-Headless"    + File.separator;
        osFirefoxBinary = osFirefoxDir + "firefox\\firefox.exe";
      }
      else if (osname.toLowerCase().contains("linux") && osarch.contains("386")) {
        osbinarypath    = "linux32" + File.separator + "geckodriver";
        osFirefoxDir    = osUserPath + File.separator + 
                          ".firefox-headless"   + File.separator;
        osFirefoxBinary = osFirefoxDir + "firefox/firefox";
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64") || osarch.toLowerCase().contains("armv8") || osarch.toLowerCase().contains("armv9"))) {
        // Auf ARM-Systemen wird bevorzugt ein lokal installierter GeckoDriver verwendet,
        // sonst das mitgelieferte Binary
        File osGeckoDriverPath = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "geckodriver");
        // Lookup order: /usr/bin/geckodriver, then /usr/local/bin/geckodriver, then the bundled
        // linux-aarch64 binary.
        if (osGeckoDriverPath.exists()) {
          geckoDriverSource =  "";
          osbinarypath       = osGeckoDriverPath.getAbsolutePath();
        }
        else {
	        osGeckoDriverPath = new File(File.separator + "usr" + File.separator + "local" + File.separator + "bin" + File.separator + "geckodriver");
	        if (osGeckoDriverPath.exists()) {
	          geckoDriverSource =  "";
	          osbinarypath       = osGeckoDriverPath.getAbsolutePath();
	        }
	        else {
	          osbinarypath    = "linux-aarch64" + File.separator + "geckodriver";
	        }
        }
        // With empty strings, both Firefox properties resolve to the current working directory,
        // because the canonical path of new File("") is that directory.
        osFirefoxDir    = "";
        osFirefoxBinary = "";
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.contains("64") || osarch.toLowerCase().contains("amd64"))) {
        osbinarypath    = "linux64" + File.separator + "geckodriver";
        osFirefoxDir    = osUserPath + File.separator + 
                          ".firefox-headless"   + File.separator;
        osFirefoxBinary = osFirefoxDir + "firefox/firefox";
      }
      else if (osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm") || osarch.toLowerCase().contains("aarch"))) {
        throw new Exception("Jameica und daher auch die GeckoDriver-Funktion werden unter aarch32-Linux nicht angeboten! Wechseln Sie zu aarch64 (ARMv8+). Sollte diese Meldung falsch sein, melden Sie dies bitte im Forum. Danke.");
      }
      else {
        throw new Exception("OS konnte nicht ermittelt werden!");
      }
      
      File  geckoDriverBinary = new File(geckoDriverSource + osbinarypath);
      // webdriver.gecko.driver is the system property Selenium's Firefox driver service reads to
      // locate geckodriver.
      System.setProperty("webdriver.gecko.driver", geckoDriverBinary.getCanonicalPath());
      
      File geckoDriverLog = new File(Application.getConfig().getWorkDir() + File.separator + "geckodriver.log");
      System.setProperty("geckodriver.logfile.path", geckoDriverLog.getCanonicalPath());
      
      File firefoxDownloadsDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "geckodriver-downloads");
      // This writes the same property as the Chrome setup, so the driver set up last determines
      // the downloads directory.
      System.setProperty("selenium.downloads.path", firefoxDownloadsDir.getCanonicalPath());

      File firefoxRootFolder = new File(osFirefoxDir);
      System.setProperty("firefox.root.path", firefoxRootFolder.getCanonicalPath());

      // osFirefoxBinary is always assigned by every branch that doesn't throw, so new File never
      // receives null here.
      File firefoxBinary = new File(osFirefoxBinary);
      System.setProperty("firefox.binary.path", firefoxBinary.getCanonicalPath());
      
      // Wird in jedem Lauf neu auf false gesetzt
      System.setProperty("selenium.forceuse.alternatebrowser", String.valueOf(false));
      
      Logger.debug("Def Working-Path to GeckoDriver-Binary is: " + geckoDriverBinary.getCanonicalPath());
      Logger.debug("Def Working-Path to GeckoDriver-Log is: " + geckoDriverLog.getCanonicalPath());
      Logger.debug("Def Working-Path to Firefox Downloads-Directory is: " + firefoxDownloadsDir.getCanonicalPath());
      Logger.debug("Def Working-Path to Firefox-RootDir is: " + firefoxRootFolder.getCanonicalPath());
      Logger.debug("Def Working-Path to Firefox-Binary is: " + firefoxBinary.getCanonicalPath());
      Logger.debug("Force to use dev-mode for selenium (force alternate Browser, no headless, no quit)?: false");
      Logger.debug("Force to use the alternate Browser over Selenium always on?: false");
    }
    catch (Exception error)
    {
      Logger.error("SetGeckoDriverPaths fehlerhaft:\n", error);
      // Only the message is kept in the rethrown exception; the stack trace is in the log entry
      // above.
      throw new Exception("SetGeckoDriverPaths fehlerhaft: " + error.getMessage());
    }
  }
}
