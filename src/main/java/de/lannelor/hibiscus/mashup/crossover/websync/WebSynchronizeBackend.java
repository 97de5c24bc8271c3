/*
 * Provides the Jameica synchronization backend for accounts handled by web-based institute
 * handlers instead of HBCI, deciding support through MashupChecker lookups and building
 * WebSyncJobGroup instances for accounts. Before any job runs, a group's sync performs an
 * environment check (system and plugin versions, incompatible plugins, a conflicting Selenium
 * library inside the BrowserUp-Proxy plugin). It then walks every institute parameter class,
 * matches the account's BIC or BLZ, and runs version checks for the engines that class names. The
 * backend holds boolean flags shared by all of its groups: constructing a group resets them, and
 * sync sets each flag once its check has returned, so each check runs at most once until another
 * group is constructed. After the checks, the group executes its jobs in order and advances the
 * progress monitor per job.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import de.lannelor.finance.websync.institute.postbanktask.InstitutOptions;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.check.BrowserUpProxyVersion;
import de.lannelor.finance.websync.utils.check.ChromeDriverVersion;
import de.lannelor.finance.websync.utils.check.GeckoDriverVersion;
import de.lannelor.finance.websync.utils.check.HTMLUnitVersion;
import de.lannelor.finance.websync.utils.check.JavaVersion;
import de.lannelor.finance.websync.utils.check.PDFBoxVersion;
import de.lannelor.finance.websync.utils.check.POIVersion;
import de.lannelor.finance.websync.utils.check.PhantomJSVersion;
import de.lannelor.finance.websync.utils.check.SeleniumVersion;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.MashupSettings;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.lannelor.hibiscus.mashup.crossover.utils.SyncPropertiesHelper;
import de.lannelor.hibiscus.mashup.utils.JameicaNewVersion;
import de.willuhn.annotation.Lifecycle;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.AbstractSynchronizeBackend;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobSepaUeberweisung;
import de.willuhn.jameica.plugin.AbstractPlugin;
import de.willuhn.jameica.plugin.Plugin;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.NoSuchFileException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The instance fields below are shared by every WebSyncJobGroup this backend creates, because the
 * inner class reads and writes them directly.
 */
@Lifecycle(Lifecycle.Type.CONTEXT)
public class WebSynchronizeBackend extends AbstractSynchronizeBackend<WebSynchronizeJobProvider> {

    /**
     * Looked up once at class initialisation from the HibiscusMashup plugin's resources; getName
     * and the monitor messages translate through it.
     */
    private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

    // Sammlung aller Institute mit Verweis auf ihre Parameterdateien
    private static final List<Class<?>> INSTITUTS_PARAMETERS = MashupChecker.getWebSyncInstituteParameter();
    /**
     * The count is taken once when the class initialises, and sync loops from zero up to it,
     * reading INSTITUTS_PARAMETERS by index.
     */
    private static final int INSTITUT_COUNT = INSTITUTS_PARAMETERS.size();

    /**
     * True until a sync call finishes its institute loop without an exception. While it is true,
     * sync logs system and plugin versions and runs the plugin compatibility checks, and the
     * engine checks leave out the blank separator line they otherwise write to the monitor.
     */
    private boolean newFirstRun = true;
    /**
     * Each flag records that the version check for one engine has run. Sync tests it first and
     * sets it after the check call returns, and the WebSyncJobGroup constructor clears all of them
     * along with newFirstRun.
     */
    private boolean htmlUnitHasChecked = false;
    private boolean seleniumWebDriverHasChecked = false;
    private boolean phantomJSHasChecked = false;
    private boolean pdfBoxHasChecked = false;
    private boolean poiHasChecked = false;
    private boolean browserUpProxyHasChecked = false;

    /**
     * Root Group fuer alle Jobs, die das Mashup Plugin bearbeiten kann.
     *
     * @param k
     *            das zu synchronisierende Konto.
     * @return die erzeugte JobGroup.
     */
    @Override
    protected AbstractSynchronizeBackend.JobGroup createJobGroup(Konto k) {
        // Every group built here resets the backend's check flags in its constructor, so the next
        // sync call of any group repeats the environment and engine checks.
        return new WebSyncJobGroup(k);
    }

    /**
     * Job-Provider des Mashup Plugins
     * 
     * @return Das Job-Provider-Interface des Mashup Plugins.
     */
    @Override
    protected Class<WebSynchronizeJobProvider> getJobProviderInterface() {
        return WebSynchronizeJobProvider.class;
    }

    /**
     * Synchronisations-Properties
     *
     * @param konto
     *            das Konto, fuer das die Properties benoetigt werden.
     * @return Liste der benoetigten Eingabeparameter.
     */
    @Override
    public List<String> getPropertyNames(Konto konto) {
        try {
            // Null and disabled accounts get no property list, the same result a failed lookup
            // below produces.
            if (konto == null || konto.hasFlag(Konto.FLAG_DISABLED))
                return null;

            // Asks the retrieval handler that MashupChecker finds for this account which input
            // properties it needs, handing the account in.
            return MashupChecker.getWebSyncAbruf(konto).insertProperties(konto);
        } catch (RemoteException re) {
            Logger.error("unable to determine property-names", re);
        } catch (ApplicationException e) {
            Logger.error("unable to determine property-names", e);
        }
        // Reached only when one of the lookups above threw; the error has been logged, and callers
        // receive null instead of an exception.
        return null;
    }

    /**
     * Prueft ob das angegebene Konto den angegebenen Job beherrscht.
     *
     * @param type
     *            Job-Klasse.
     * @param konto
     *            das Konto.
     * @return true, wenn der Sync-Backend Zugriff moeglich ist.
     */
    @Override
    public boolean supports(Class<? extends SynchronizeJob> type, Konto konto) {
        // Without braces this if guards only the try. For SEPA transfers the answer is whether a
        // transfer handler exists, and the superclass is not consulted. If that lookup throws, the
        // error is logged and control falls through to the general checks below for the same job
        // type.
        if (type == SynchronizeJobSepaUeberweisung.class)
            try {
                return MashupChecker.getWebSyncTransfer(konto) != null;
            } catch (RemoteException e) {
                Logger.error("unable to check for non-HBCI (Mashup) support", e);
            } catch (ApplicationException e) {
                Logger.error("unable to check for non-HBCI (Mashup) support", e);
            }

        // For every other job type, and for a transfer whose lookup failed, the superclass decides
        // first; the retrieval handler lookup is made only when it accepts.
        boolean b = super.supports(type, konto);
        if (!b)
            return false; // wurde schon von der Super-Klasse geprueft

        try {
            // Support then depends on MashupChecker finding a retrieval handler for the account,
            // and a lookup error counts as unsupported.
            return MashupChecker.getWebSyncAbruf(konto) != null;
        } catch (RemoteException e) {
            Logger.error("unable to check for non-HBCI (Mashup) support", e);
        } catch (ApplicationException e) {
            Logger.error("unable to check for non-HBCI (Mashup) support", e);
        }
        return false;
    }

    /**
     * Liefert die Liste der zu synchronisierenden Konten.
     * 
     * @param konto
     *            das Konto.
     * @return Liste der Konten.
     */
    @Override
    public List<Konto> getSynchronizeKonten(Konto konto) {
        // The result is a new ArrayList holding the same accounts in the same order, so changes to
        // the returned list do not alter the list obtained from the superclass.
        List<Konto> list = super.getSynchronizeKonten(konto);
        List<Konto> result = new ArrayList<Konto>();

        for (Konto konto2 : list) {
            result.add(konto2);
        }
        return result;
    }

    /**
     * Liefert den Namen des Backends.
     */
    @Override
    public String getName() {
        return i18n.tr("non-HBCI (Hibiscus Mashup)");
    }

    /**
     * JobGroup fuer das Mashup Plugin.
     *
     */
    protected class WebSyncJobGroup extends JobGroup {

        /**
         * The fields reset here belong to the enclosing backend, not to this group. Building any
         * group therefore makes the next sync of every group of this backend redo the system-info
         * output and all engine checks.
         */
        protected WebSyncJobGroup(Konto k) {
            // an die parent-Klasse durchreichen
            super(k);

            newFirstRun = true;
            pdfBoxHasChecked = false;
            poiHasChecked = false;
            phantomJSHasChecked = false;
            browserUpProxyHasChecked = false;
            seleniumWebDriverHasChecked = false;
            htmlUnitHasChecked = false;
        }

        /**
         * Runs in two phases. First come the environment and engine checks, whose failures are
         * logged and rethrown as a plain Exception with a prefixed message; then come the jobs
         * themselves. A failing check therefore stops the group before any job runs.
         */
        protected void sync() throws Exception {

            ProgressMonitor monitor = worker.getMonitor();
            Konto konto = getKonto();
            String kontoLongName = konto.getLongName();
            // Integer division over the size of the worker's synchronization list: with three
            // entries each job adds 33 percent, so fractions are dropped and the total can stay
            // below 100. An empty list makes this division throw before any check runs.
            int step = 100 / worker.getSynchronization().size();

            try {
                // Check Plugin-Versionen Start
                if (newFirstRun) {

                    // The OS details are read once here and used in both the log line and the
                    // monitor line below.
                    String osname = System.getProperty("os.name");
                    String osversion = System.getProperty("os.version");
                    String osarch = System.getProperty("os.arch");

                    // Written to the application log first, then repeated to the progress monitor
                    // so the user sees the same summary; the monitor copy goes through i18n.tr as
                    // one concatenated string.
                    Logger.info("System-Info: OS[" + osname + " (ver. " + osversion + ") " + osarch + "]  Platform["
                            + Application.getManifest().getName() + " " + Application.getManifest().getVersion() + " | Build: "
                            + Application.getBuildnumber() + " vom " + Application.getBuildDate() + "]  Plugin["
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getName() + " "
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getVersion() 
                            + " | Build: " 
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getBuildnumber() 
                            + " vom " 
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getBuildDate()  
                            + "]");

                    // Blank monitor line separating this output from earlier messages; the engine
                    // checks below add their own separator only after the first run.
                    monitor.log(" ");
                    monitor.log(i18n.tr("System-Info: OS[" + osname + " (ver. " + osversion + ") " + osarch + "]  Platform["
                            + Application.getManifest().getName() + " " + Application.getManifest().getVersion() + " | Build: "
                            + Application.getBuildnumber() + " vom " + Application.getBuildDate() + "]  Plugin["
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getName() + " " 
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getVersion()
                            + " | Build: " 
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getBuildnumber() 
                            + " vom "
                            + Application.getPluginLoader().getPlugin(de.willuhn.jameica.hbci.HBCI.class).getManifest().getBuildDate() 
                            + "]"));

                    // Only a missing jar is tolerated here. FileNotFoundException or
                    // NoSuchFileException is logged and the checks continue, while any other
                    // failure reaches the outer catch and aborts the sync.
                    try {

                        // Version von Plugin Finance.Websync
                        Manifest fwsManifest;
                        // Only the user plugin directory is examined, at
                        // finance.websync/finance.websync.jar below it; try-with-resources closes
                        // the jar as soon as the manifest has been read.
                        try (JarFile fwsJar = new JarFile(Application.getConfig().getUserPluginDir().getAbsolutePath() + File.separator
                                + "finance.websync" + File.separator + "finance.websync.jar")) {
                            fwsManifest = fwsJar.getManifest();
                        }
                        Attributes attrs = fwsManifest.getMainAttributes();
                        // Manifest attributes come back null when absent, and string concatenation
                        // then shows the text null in the messages below.
                        String fwsVersion = attrs.getValue("Implementation-Version");
                        String fwsBuildnumber = attrs.getValue("Implementation-Buildnumber");
                        String fwsBuildDate = attrs.getValue("Built-Date");

                        // Version von Plugin Hibiscus Mashup
                        AbstractPlugin hmPlugin = Application.getPluginLoader().getPlugin(de.lannelor.hibiscus.mashup.HibiscusMashup.class);

                        Logger.info("Installierte und aktive Plugin-Versionen: " + "[Finance.Websync ver. " + fwsVersion + " | Build: "
                                + fwsBuildnumber + " vom " + fwsBuildDate + "] " + "[Hibiscus Mashup ver. "
                                + hmPlugin.getManifest().getVersion() + " | Build: " + hmPlugin.getManifest().getBuildnumber() + " vom "
                                + hmPlugin.getManifest().getBuildDate() + "]");

                        monitor.log(i18n.tr("Installierte und aktive Plugin-Versionen: " + "[Finance.Websync ver. " + fwsVersion
                                + " | Build: " + fwsBuildnumber + " vom " + fwsBuildDate + "] " + "[Hibiscus Mashup ver. "
                                + hmPlugin.getManifest().getVersion() + " | Build: " + hmPlugin.getManifest().getBuildnumber() + " vom "
                                + hmPlugin.getManifest().getBuildDate() + "]"));
                    }
                    catch (FileNotFoundException | NoSuchFileException error) {
                        Logger.error(
                                ">>> Plugin 'Finance.Websync' nicht im Benutzerverzeichnis installiert. Keine Versions- u. Buildnummer, kein Support <<<");
                        monitor.log(i18n.tr(
                                ">>> Plugin 'Finance.Websync' nicht im Benutzerverzeichnis installiert. Keine Versions- u. Buildnummer, kein Support <<<"));
                    }
                     // Runs whether or not the Finance.Websync jar was found, passing the
                     // configured newest Jameica version and release date from MashupSettings
                     // together with the monitor.
                     JameicaNewVersion.check(MashupSettings.getNewJameicaVer(), MashupSettings.getNewJameicaReleaseDate(), monitor);

                    // Version von Java
                    JavaVersion.check(MashupSettings.getJavaMinVer(), WebLogger.class, WebProgressMonitor.class);

                    // Versionschecks fuer ausgewaehlte Plugins
                    String seleniumVersion = "0.0.0";
                    // The defaults stay in place when the scan below finds no such plugin. Since
                    // 0.0.0 fails both startsWith tests of the BrowserUp condition, that branch
                    // runs only with both plugins installed.
                    String browserUpProxyVersion = "0.0.0";
                    // Assigned only in the loop below, together with a BrowserUp-Proxy version, so
                    // the existence test on it is reached only when it is non-null.
                    File browserUpProxyOldSeleniumApiPath = null;

                    // Ausgabe aller installierten Plugins der Installation laut
                    // JameicaPluginLoader
                    Logger.debug("Liste der installierten Plugins:");
                    // Debug listing only; String.valueOf keeps missing manifest values from
                    // breaking the concatenation.
                    for (Plugin plugin : Application.getPluginLoader().getInstalledPlugins()) {
                        Logger.debug(String.valueOf(plugin.getManifest().getDescription()) + " " + "("
                                + String.valueOf(plugin.getManifest().getName()) + ")" + " " + "Build: "
                                + String.valueOf(plugin.getManifest().getBuildnumber()) + " "
                                + String.valueOf(plugin.getManifest().getBuildDate()));
                    }

                    // Check if NOK-plugins are installed

                    for (Plugin plugin : Application.getPluginLoader().getInstalledPlugins()) {

                        // Finding either of these two plugin names aborts the check phase with an
                        // ApplicationException. The outer catch rewraps it, and because
                        // newFirstRun is cleared only after the institute loop, the next sync
                        // tests again.
                        if (String.valueOf(plugin.getManifest().getName()).equals("hibiscus.sync.fidorcsv")
                                || String.valueOf(plugin.getManifest().getName()).equals("hibiscus.scripting.phantomjsdriver")) {

                            throw new ApplicationException(
                                    "Das installierte Plugin '" + String.valueOf(plugin.getManifest().getName()) + "' ("
                                            + String.valueOf(plugin.getManifest().getDescription()) + ")"
                                            + " ist mit Hibiscus Mashup nicht kompatibel! und muss vorher deinstalliert werden. (Weitere Informationen im Forum)");
                        }

                    }

                    // Wenn das 'BrowserUP-Proxy'-Plugin mit einem Selenium 4.x zusammen installiert ist
                    // muss sein "lib/selenium" Inhalt gelöscht werden, weil das Proxy-Plugin noch inkompatible
                    // Selenium-3-Bibliotheken mit ausliefert. Danach muss Jameica neu gestartet werden.

                    for (Plugin plugin : Application.getPluginLoader().getInstalledPlugins()) {

                        // Each match overwrites the version variable, so if the same plugin name
                        // appeared twice the last entry would win.
                        if (String.valueOf(plugin.getManifest().getName()).equals("hibiscus.scripting.selenium")) {
                            seleniumVersion = plugin.getManifest().getVersion().toString();
                            Logger.debug("Selenium installiert in der Version: " + seleniumVersion);
                        }
                        else if (String.valueOf(plugin.getManifest().getName()).equals("hibiscus.scripting.browserupproxy")) {
                            // Kept as text, so the later test is a prefix comparison, not a
                            // numeric one.
                            browserUpProxyVersion = plugin.getManifest().getVersion().toString();
                            Logger.debug("BrowserUp-Proxy installiert in der Version: " + browserUpProxyVersion);

                            Logger.trace("System-Plugin-Pfad: " + Application.getConfig().getSystemPluginDir());
                            Logger.trace("User-Plugin-Pfad: " + Application.getConfig().getUserPluginDir());

                            File checkSystemPlugin = new File(Application.getConfig().getSystemPluginDir().getAbsolutePath() + File.separator
                                    + "hibiscus.scripting.browserupproxy");
                            Logger.trace("checkSystemPlugin: " + checkSystemPlugin);
                            File checkUserPlugin = new File(Application.getConfig().getUserPluginDir().getAbsolutePath() + File.separator
                                    + "hibiscus.scripting.browserupproxy");
                            Logger.trace("checkUserPlugin: " + checkUserPlugin);

                            File pluginWorkPath = null;
                            // The system plugin directory takes precedence over the user plugin
                            // directory; elsewhere the plugin's own directory is taken.
                            if (checkSystemPlugin.exists()) pluginWorkPath = checkSystemPlugin;
                            else if (checkUserPlugin.exists()) pluginWorkPath = checkUserPlugin;
                            else pluginWorkPath = new File(plugin.getManifest().getPluginDir());

                            Logger.trace("browserUpProxyPath: " + pluginWorkPath.getAbsolutePath());

                            // Points at the Selenium 3 API jar inside the plugin's lib/selenium
                            // folder. Its presence marks the incompatible bundle, and its parent
                            // folder is what gets deleted.
                            browserUpProxyOldSeleniumApiPath = new File(pluginWorkPath.getAbsolutePath() + File.separator + "lib"
                                    + File.separator + "selenium" + File.separator + "selenium-api-3.141.59.jar");
                            Logger.trace("browserUpProxySeleniumApiPath: " + browserUpProxyOldSeleniumApiPath);
                        }
                    }

                    // Prefix matches: a Selenium version such as 4.8.0 qualifies, and a BrowserUp
                    // version such as 2.1.1 qualifies, as would 2.1.10. The path test comes last,
                    // so it is evaluated only after both version tests passed.
                    if (seleniumVersion.startsWith("4") && browserUpProxyVersion.startsWith("2.1.1")
                            && browserUpProxyOldSeleniumApiPath.exists()) {

                        // Tells the catch below whether it is seeing the restart message thrown on
                        // purpose inside the try or a failure of the deletion itself.
                        boolean isSelfException = false;

                        try {
                            Logger.debug("BrowserUp-Proxy hat noch alte Selenium-Api: " + browserUpProxyOldSeleniumApiPath.getAbsolutePath());

                            // Removes the whole lib/selenium folder of the plugin, not just the
                            // jar tested above.
                            FileSysUtils.forceDeleteTarget(browserUpProxyOldSeleniumApiPath.getParentFile());

                            // Wir schmeissen gleich eine Exception
                            isSelfException = true;
                            // Thrown even after a successful deletion so the sync stops and the
                            // user sees the restart message. Nothing marks this check as done, so
                            // it runs again next time; if the jar is then gone, the condition
                            // above no longer holds.
                            throw new Exception(
                                    "Inkompatibles Plugin 'BrowserUp-Proxy' wurde angepasst. Jameica muss zuerst neugestartet werden! (Erscheint diese Meldung wieder installieren Sie das Plugin 'BrowserUp-Proxy' neu.");

                        }
                        catch (Exception delLater) {
                            // The deliberate exception is rethrown with just its message, while
                            // any other exception becomes a reinstall hint with its stack trace in
                            // the text. Both then pass through the outer catch, which puts its own
                            // prefix in front.
                            if (isSelfException) throw new Exception(delLater.getMessage());

                            throw new Exception(
                                    "Inkompatibles Plugin 'BrowserUp-Proxy' konnte nicht angepasst werden, bitte nochmals neu installieren oder deinstallieren: "
                                            + ExceptionUtils.getStackTrace(delLater));
                        }
                    }

                } // Check Plugin-Versionen Ende

                // Get Institute-Parameters Start

                for (int k = 0; k < INSTITUT_COUNT; ++k) {
                    // Scratch list, reused for the BLZ field and then the BIC field when those are
                    // declared as ArrayList.
                    ArrayList<String> contoArray = new ArrayList<String>();
                    Object webSyncInstitute;
                    // Each parameter class needs a no-argument constructor. If instantiation
                    // fails, the error is logged and only this institute is skipped.
                    try {
                        // Loop over all available parameter-definitions / Schleife über alle definierten Institutsparameter
                        webSyncInstitute = INSTITUTS_PARAMETERS.get(k).getDeclaredConstructor().newInstance();
                    }
                    catch (Exception insterror) {
                        Logger.error(
                                "Parameter dieses Instituts konnten nicht initalisiert werden; Institut wird ausgelassen; Fehlermeldung: ",
                                insterror);
                        continue;
                    }

                    // Stays empty when the field is missing or unreadable, or is a list that lacks
                    // the account's BLZ.
                    String thisBLZ = "";

                    // Get BLZ field / Lies BLZ-Feld der Parameterklasse
                    try {
                        // getDeclaredField looks only at the class itself, so a BLZ field
                        // inherited from a superclass is not found and the catch below logs it.
                        Field blzFieldDecl = webSyncInstitute.getClass().getDeclaredField("BLZ");
                        blzFieldDecl.setAccessible(true);
                        Class blzFieldDeclType = blzFieldDecl.getType();
                        if (blzFieldDeclType.equals(ArrayList.class)) {
                            // Field.get ignores its argument when the field is static. A list
                            // field counts only when it holds the account's BLZ as an exact
                            // element, and its toString form, e.g. [12345678, 87654321], then
                            // becomes the text matched below.
                            contoArray = (ArrayList<String>) blzFieldDecl.get(new ArrayList<String>());
                            if (contoArray.contains(konto.getBLZ())) {
                                thisBLZ = contoArray.toString();
                            }
                        }
                        else {
                            // A String field is taken as it is, for example 12345678,87654321, so
                            // the match below is a substring test on that text.
                            thisBLZ = (String) blzFieldDecl.get(new String());
                        }

                    }
                    catch (Exception error) {
                        Logger.error("'BLZ' konnte nicht gelesen werden; Fehlermeldung:", error);
                    }

                    String thisBIC = "";

                    // Get BIC field / Lies BIC-Feld der Parameterklasse
                    try {
                        // Read the same way as BLZ, with the account's BIC as the element a list
                        // must contain.
                        Field bicFieldDecl = webSyncInstitute.getClass().getDeclaredField("BIC");
                        bicFieldDecl.setAccessible(true);
                        Class bicFieldDeclType = bicFieldDecl.getType();

                        if (bicFieldDeclType.equals(ArrayList.class)) {
                            contoArray = (ArrayList<String>) bicFieldDecl.get(new ArrayList<String>());
                            if (contoArray.contains(konto.getBic())) {
                                thisBIC = contoArray.toString();
                            }
                        }
                        else {
                            thisBIC = (String) bicFieldDecl.get(new String());
                        }
                    }
                    catch (Exception error) {
                        Logger.error("'BIC' konnte nicht gelesen werden; Fehlermeldung:", error);
                    }
                    // The institute is selected when either the account's BIC (if it has one) or
                    // the BLZ appears as a substring of the field value. Every matching parameter
                    // class is processed, so several institutes can request engines for the same
                    // account.
                    if ((StringUtils.isNotEmpty(konto.getBic()) && thisBIC.contains(konto.getBic())) || thisBLZ.contains(konto.getBLZ())) {

                        Logger.info("Parameterdatei '" + INSTITUTS_PARAMETERS.get(k).getName()
                                + "' entält die übergebene BLZ oder BIC, prüfe zu ladende Engines");

                        // Get neededEngines / Lies Feld "neededEngines"
                        String thisEngines = "";
                        Field enginesFieldDecl = null;

                        try {
                            enginesFieldDecl = webSyncInstitute.getClass().getDeclaredField("neededEngines");
                            enginesFieldDecl.setAccessible(true);
                            thisEngines = (String) enginesFieldDecl.get(new String());
                            // An empty neededEngines becomes MashupDummy, which contains none of
                            // the engine names tested below, so this institute triggers no engine
                            // check. If the field cannot be read, the value stays empty, with the
                            // same effect.
                            if (StringUtils.isEmpty(thisEngines)) thisEngines = "MashupDummy";
                        }
                        catch (Exception error) {
                            Logger.error("'neededEngines' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludeSeleniumOn / Lies Feld "excludeSeleniumOn"
                        // Bis zu zwei Ausschlüsse, durch Komma getrennt
                        String thisSeleniumExclusion = "";
                        // Default for the second exclusion when the field holds no comma; the
                        // first value becomes MashupDummy when the field is empty.
                        String thisSeleniumExclusion2 = "MashupDummy";

                        try {
                            Field seleniumExclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludeSeleniumOn");
                            seleniumExclusionDecl.setAccessible(true);
                            thisSeleniumExclusion = (String) seleniumExclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisSeleniumExclusion)) {
                                thisSeleniumExclusion = "MashupDummy";
                            }
                            if (thisSeleniumExclusion.contains(",")) {
                                // Splits at the first comma: A,B gives A and B, while A,B,C gives
                                // A and B,C, so the second part must then match as a whole. The
                                // second value is taken before the first is shortened because both
                                // read the unshortened text.
                                thisSeleniumExclusion2 = thisSeleniumExclusion.substring(thisSeleniumExclusion.indexOf(",") + 1);
                                thisSeleniumExclusion = thisSeleniumExclusion.substring(0, thisSeleniumExclusion.indexOf(","));
                            }
                        }
                        catch (Exception error) {
                            Logger.error("'excludeSeleniumOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludeHTMLUnitOn / Lies Feld "excludeHTMLUnitOn"
                        String thisHTMLUnitExclusion = "";
                        String thisHTMLUnitExclusion2 = "MashupDummy";

                        try {
                            Field exclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludeHTMLUnitOn");
                            exclusionDecl.setAccessible(true);

                            thisHTMLUnitExclusion = (String) exclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisHTMLUnitExclusion)) {
                                thisHTMLUnitExclusion = "MashupDummy";
                            }
                            if (thisHTMLUnitExclusion.contains(",")) {
                                // Same split as for the Selenium exclusions; the order matters
                                // again because the first assignment overwrites the text the
                                // second one reads.
                                thisHTMLUnitExclusion2 = thisHTMLUnitExclusion.substring(thisHTMLUnitExclusion.indexOf(",") + 1);
                                thisHTMLUnitExclusion = thisHTMLUnitExclusion.substring(0, thisHTMLUnitExclusion.indexOf(","));
                            }

                        }
                        catch (Exception error) {
                            Logger.error("'excludeHTMLUnitOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludePhantomJsOn / Lies Feld "excludePhantomJsOn"
                        String thisPhantomJsExclusion = "";

                        try {
                            // PhantomJS accepts a single exclusion only; a comma here stays part
                            // of the one value.
                            Field exclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludePhantomJsOn");
                            exclusionDecl.setAccessible(true);
                            thisPhantomJsExclusion = (String) exclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisPhantomJsExclusion)) {
                                thisPhantomJsExclusion = "MashupDummy";
                            }

                        }
                        catch (Exception error) {
                            Logger.error("'excludePhantomJsOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludePDFBoxOn / Lies Feld "excludePDFBoxOn"
                        String thisPDFBoxExclusion = "";
                        String thisPDFBoxExclusion2 = "MashupDummy";

                        try {
                            Field pdfBoxExclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludePDFBoxOn");
                            pdfBoxExclusionDecl.setAccessible(true);
                            thisPDFBoxExclusion = (String) pdfBoxExclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisPDFBoxExclusion)) {
                                thisPDFBoxExclusion = "MashupDummy";
                            }
                            if (thisPDFBoxExclusion.contains(",")) {
                                // Same first-comma split as above, with the second part read
                                // before the first is cut.
                                thisPDFBoxExclusion2 = thisPDFBoxExclusion.substring(thisPDFBoxExclusion.indexOf(",") + 1);
                                thisPDFBoxExclusion = thisPDFBoxExclusion.substring(0, thisPDFBoxExclusion.indexOf(","));
                            }

                        }
                        catch (Exception error) {
                            Logger.error("'excludePDFBoxOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludePOIOn / Lies Feld "excludePOIOn"
                        String thisPOIExclusion = "";
                        String thisPOIExclusion2 = "MashupDummy";

                        try {
                            Field poiExclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludePOIOn");
                            poiExclusionDecl.setAccessible(true);

                            thisPOIExclusion = (String) poiExclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisPOIExclusion)) {
                                thisPOIExclusion = "MashupDummy";
                            }
                            if (thisPOIExclusion.contains(",")) {
                                // Same first-comma split, giving POI up to two exclusions.
                                thisPOIExclusion2 = thisPOIExclusion.substring(thisPOIExclusion.indexOf(",") + 1);
                                thisPOIExclusion = thisPOIExclusion.substring(0, thisPOIExclusion.indexOf(","));
                            }

                        }
                        catch (Exception error) {
                            Logger.error("'excludePOIOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Get excludeBrowserUpProxyOn / Lies Feld "excludeBrowserUpProxyOn"
                        String thisBrowserUpProxyExclusion = "";

                        try {
                            // BrowserUp-Proxy, like PhantomJS, takes a single exclusion without
                            // any comma split.
                            Field exclusionDecl = webSyncInstitute.getClass().getDeclaredField("excludeBrowserUpProxyOn");
                            exclusionDecl.setAccessible(true);
                            thisBrowserUpProxyExclusion = (String) exclusionDecl.get(new String());
                            if (StringUtils.isEmpty(thisBrowserUpProxyExclusion)) {
                                thisBrowserUpProxyExclusion = "MashupDummy";
                            }

                        }
                        catch (Exception error) {
                            Logger.error("'excludeBrowserUpProxyOn' konnte nicht gelesen werden; Fehlermeldung:", error);
                        }

                        // Parse String-Variable with BLZ, BIC, Kontonummer and Unterkonto / Lies Konto-Parameter in Textvariable
                        // 'kontoParameter'
                        String kontoParameter = konto.getBLZ() + ";" + konto.getBic() + ";" + konto.getKontonummer() + ";"
                                + konto.getUnterkonto();

                        // HTMLUnit
                        if (!htmlUnitHasChecked && thisEngines.contains("htmlunit") && !kontoParameter.contains(thisHTMLUnitExclusion)
                                && !kontoParameter.contains(thisHTMLUnitExclusion2)

                        ) {
                            // Nicht bei BLZ aus InstitutOptions mit nicht-numerischer Kundennummer

                            if (!((InstitutOptions.BLZ).contains(konto.getBLZ())
                                    && (!StringUtils.isNumeric(konto.getKundennummer())))) {

                                // Reached only when the engines name htmlunit and neither
                                // exclusion occurs in the account string
                                // BLZ;BIC;Kontonummer;Unterkonto. For example,
                                // 12345678;ABCDEFGH;4711;Kreditkarte would be excluded by
                                // Kreditkarte. Accounts whose BLZ is found in InstitutOptions.BLZ
                                // and whose Kundennummer is not numeric are also left out. The
                                // blank line separates this check's output only after the first
                                // run.
                                if (!newFirstRun) monitor.log(" ");
                                // HTML Unit Version
                                HTMLUnitVersion.check(MashupSettings.getHTMLUnitMinVer(), WebLogger.class, WebProgressMonitor.class);
                                // Marked done only after the check returns, so a check that throws
                                // is tried again on the next sync.
                                htmlUnitHasChecked = true;
                            }

                        }

                        // BrowserUpProxy
                        if (!browserUpProxyHasChecked && thisEngines.contains("browserupproxy")
                                && !kontoParameter.contains(thisBrowserUpProxyExclusion)

                        ) {

                            // The check runs when the engines name browserupproxy and the single
                            // exclusion does not occur in the account string.
                            if (!newFirstRun) monitor.log(" ");
                            // BrowserUp Proxy Version
                            BrowserUpProxyVersion.check(MashupSettings.getBrowserUpProxyMinVer(), WebLogger.class,
                                    WebProgressMonitor.class);
                            browserUpProxyHasChecked = true;

                        }

                        // Selenium
                        if (!seleniumWebDriverHasChecked && thisEngines.contains("selenium")
                                && !kontoParameter.contains(thisSeleniumExclusion) && !kontoParameter.contains(thisSeleniumExclusion2)

                        ) {

                            // Selenium is skipped for a BLZ found in InstitutOptions.BLZ together
                            // with a numeric Kundennummer, the reverse of the HTMLUnit rule above.
                            if (!((InstitutOptions.BLZ).contains(konto.getBLZ())
                                    && StringUtils.isNumeric(konto.getKundennummer()))) {
                                // Here the literal is searched for the BLZ, not the other way
                                // round. A BLZ contained in 00000344 with a numeric Kundennummer
                                // skips Selenium unless the Unterkonto equals one of the three
                                // listed names, which let it through.
                                if (!("00000344".contains(konto.getBLZ()) && StringUtils.isNumeric(konto.getKundennummer()))
                                        || konto.getUnterkonto().equals("Kreditkarte")
                                        || konto.getUnterkonto().equals("gebührenfrei.de")
                                        || konto.getUnterkonto().equals("free.at")) {
                                    if (!newFirstRun) monitor.log(" ");
                                    // Selenium
                                    SeleniumVersion.check(MashupSettings.getSeleniumMinVer(), WebLogger.class,
                                            WebProgressMonitor.class);

                                    // Betriebssystem herausfinden
                                    String osname = System.getProperty("os.name");
                                    // Linux with an architecture containing 386, such as i386,
                                    // takes the Gecko-driver branch; amd64 on Linux and every
                                    // other system take the Chrome branch.
                                    String osarch = System.getProperty("os.arch");
                                    // Firefox auf 32bit-Linux, sonst Chrome
                                    if (osname.contains("Linux") && osarch.contains("386")) {
                                        // The driver path properties are set before the driver
                                        // version check runs.
                                        SyncPropertiesHelper.setGeckoDriverPaths();

                                        // Gecko-Driver
                                        GeckoDriverVersion.check(MashupSettings.getGeckoDriverMinVer(), WebLogger.class,
                                                WebProgressMonitor.class);
                                    }
                                    else {
                                        SyncPropertiesHelper.setChromeDriverAndBrowserPaths();
                                        // Chrome-Driver
                                        ChromeDriverVersion.check(MashupSettings.getChromeDriverMinVer(), WebLogger.class,
                                                WebProgressMonitor.class);
                                    }
                                    // Set only when the inner conditions let the checks run. An
                                    // account excluded by them leaves the flag clear, so a later
                                    // matching institute or sync still performs the check.
                                    seleniumWebDriverHasChecked = true;
                                }
                            }
                        }

                        // PhantomJS
                        if (!phantomJSHasChecked && thisEngines.contains("phantomjs")
                                && !kontoParameter.contains(thisPhantomJsExclusion)) {
                            // The binary path is set before the version check; a single exclusion
                            // decides whether this runs.
                            if (!newFirstRun) monitor.log(" ");
                            // PhantomJS Externes Binary
                            SyncPropertiesHelper.setPhantomJSBinaryPath();
                            // PhantomJS Version
                            PhantomJSVersion.Check(MashupSettings.getPhantomJSMinVer(), WebLogger.class, WebProgressMonitor.class);
                            phantomJSHasChecked = true;
                        }

                        // PDFBox
                        if (!pdfBoxHasChecked && thisEngines.contains("pdfbox") && !kontoParameter.contains(thisPDFBoxExclusion)
                                && !kontoParameter.contains(thisPDFBoxExclusion2)) {
                            if (!newFirstRun) monitor.log(" ");
                            // PDFBox Version
                            PDFBoxVersion.check(MashupSettings.getPDFBoxMinVer(), WebLogger.class, WebProgressMonitor.class);
                            // As with the other engines, the flag is set only after the check call
                            // returned.
                            pdfBoxHasChecked = true;
                        }

                        // POI
                        if (!poiHasChecked && thisEngines.contains("poi") && !kontoParameter.contains(thisPOIExclusion)
                                && !kontoParameter.contains(thisPOIExclusion2)) {
                            if (!newFirstRun) monitor.log(" ");
                            // POI Version
                            POIVersion.check(MashupSettings.getPOIMinVer(), WebLogger.class, WebProgressMonitor.class);
                            // As with the other engines, the flag is set only after the check call
                            // returned.
                            poiHasChecked = true;
                        }

                    }

                } // for (int k = 0; k < INSTITUT_COUNT; ++k) / Ende Schleife über alle verfügbaren Definitionen
                // Cleared only after all institutes were processed without an exception; any
                // failure above leaves it true, so the next sync repeats the system and plugin
                // checks.
                newFirstRun = false;

            } // Ende Versions-Checks
            catch (InvocationTargetException err) {
                // InvocationTargetException is caught apart from other errors only to tag the
                // messages. Both paths log the full trace and throw a new Exception carrying only
                // the message text, so callers do not receive the original exception as its cause.
                Logger.debug("TargetException] ExceptionUtils.getStackTrace: " + ExceptionUtils.getStackTrace(err));
                Logger.error("[TargetException] Versionschecks fehlerhaft: ", err);
                throw new Exception("[TargetException] Versionschecks fehlerhaft: " + err.getMessage());
            }
            catch (Exception error) {
                // Every other failure, including the incompatibility and BrowserUp exceptions
                // thrown above, reaches the caller with this prefix in front of its own message.
                Logger.debug("TargetException] ExceptionUtils.getStackTrace: " + ExceptionUtils.getStackTrace(error));
                Logger.error("Versionschecks fehlerhaft: ", error);
                throw new Exception("Versionschecks fehlerhaft: " + error.getMessage());
            }

            // Versionschecks Ende

            try {
                // Start Synchronisation
                checkInterrupted();

                Logger.info("processing non-HBCI (Hibiscus Mashup) jobs");

                // The first job's simple class name decides only which messages frame the run;
                // both branches execute the jobs the same way. The list must hold at least one
                // job, because get(0) is read without a guard.
                if (jobs.get(0).getClass().getSimpleName().equals("WebSynchronizeJobSepaUeberweisung")) {
                    monitor.log(" ");
                    monitor.log("Führe Auftrag für Konto '" + kontoLongName + "' aus ...");

                    for (SynchronizeJob job : jobs) {
                        // The inherited checkInterrupted is called before every job, not only once
                        // at the start of this phase.
                        checkInterrupted();
                        // The cast requires every job in this group to be a WebSynchronizeJob; any
                        // other SynchronizeJob type throws ClassCastException here.
                        WebSynchronizeJob j = (WebSynchronizeJob) job;
                        j.execute(monitor);
                        // Each finished job adds the same step computed at the start of sync.
                        monitor.addPercentComplete(step);
                    }

                    // Logged only after every job in the loop returned without an exception.
                    monitor.log(
                            i18n.tr("Auftrag für Konto '" + this.getKonto().getLongName() + "' wurde erfolgreich ausgeführt"));
                }
                else {
                    monitor.log(" ");
                    monitor.log("Synchronisiere Konto '" + kontoLongName + "' ...");

                    for (SynchronizeJob job : jobs) {
                        checkInterrupted();
                        WebSynchronizeJob j = (WebSynchronizeJob) job;
                        j.execute(monitor);
                        monitor.addPercentComplete(step);
                    }
                    // Logged only after every job in the loop returned without an exception.
                    monitor.log("Das Konto '" + this.getKonto().getLongName() + "' wurde erfolgreich synchronisiert");
                }

            }
            catch (Exception joberror) {
                // Rethrown unchanged, so job failures reach the caller without the wrapping used
                // for check failures.
                throw joberror;
            }
        }
    }
}
