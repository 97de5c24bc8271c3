package de.lannelor.hibiscus.mashup.tools;

import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.plugin.Manifest;
import de.willuhn.jameica.plugin.PluginLoader;
import de.willuhn.jameica.services.ScriptingService;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * several common utility methods
 */
public class MigrationTools {

    /**
     * sets an empty string on every account field that is null and stores the account
     * 
     * @param konto
     *            the konto-object to work with
     * @throws Exception
     */
    public static void setEmptyStringOnAccFields(Konto konto) throws Exception {
        // Only null fields are replaced and existing values stay. store() is called even when no
        // field was null.
        if (konto.getKundennummer() == null) {
            konto.setKundennummer(new String(""));
        }
        if (konto.getKontonummer() == null) {
            konto.setKontonummer(new String(""));
        }
        if (konto.getUnterkonto() == null) {
            konto.setUnterkonto(new String(""));
        }
        if (konto.getBLZ() == null) {
            konto.setBLZ(new String(""));
        }
        if (konto.getBic() == null) {
            konto.setBic(new String(""));
        }
        if (konto.getIban() == null) {
            konto.setIban(new String(""));
        }
        konto.store();
    }

    /**
     * check if given plugin file is known
     * 
     * @param PluginFile
     *            the plugin file to check if known
     * @param list
     *            an list of known Strings of path/name of the plugin to be able to find
     * @param method
     *            the method to use: 1: Filename, 2: file Content
     * @return boolean - true if its a plugin from this List, otherwise false
     * @throws RemoteException
     * @throws ApplicationException
     */
    public static boolean isKnownPlugin(File PluginFile, List<String> list, int method) throws RemoteException,
            ApplicationException {
        if (PluginFile == null) {
            return false;
        }
        // An empty list always gives false.
        for (int x = 0; x < list.size(); x++) {
            // ... lets see if its ours
            if (method == 1 && PluginFile.getAbsolutePath().contains(list.get(x))) {
                return true;
            }
            // With method 2 the file is read line by line. A directory or unreadable file counts
            // as no match. Any method other than 1 or 2 never matches.
            if (method == 2 && fileContainsKeyword(PluginFile.getAbsolutePath(),
                    list.get(x))) {
                return true;
            }
        }
        return false;
    }

    /**
     * is the given konto-detail string containing an known name/path of scripting-plugin
     * 
     * @param Detail
     *            the konto-detail to check if known
     * @param list
     *            an list of known Strings of path/name of the plugin to be able to find
     * @return boolean - true if its a plugin from this List, otherwise false
     * @throws RemoteException
     * @throws ApplicationException
     */
    public static boolean isKnownKontoDetail(String Detail, List<String> list) throws RemoteException,
            ApplicationException {
        // A null detail is never known.
        if (Detail == null) {
            return false;
        }
        for (int x = 0; x < list.size(); x++) {
            // ... lets see if its ours
            if (Detail.contains(list.get(x))) {
                return true;
            }
        }
        return false;
    }

    /**
     * just check if the contents of a path contains one specific keyword/needle
     * 
     * @param FilePath
     *            the file to test
     * @param Keyword
     *            the keyword to look for
     * @return true if one line of the file contains the keyword, otherwise false
     */
    public static boolean fileContainsKeyword(String FilePath, String Keyword) {
        String sZeile;

        try (BufferedReader bReader = new BufferedReader(new FileReader(FilePath))) {
            // Any IOException is reported as "keyword not found". Only single lines are searched,
            // so a keyword split across two lines is never found.
            sZeile = bReader.readLine();
            while (sZeile != null) {
                if (sZeile.contains(Keyword)) {
                    return true;
                }
                sZeile = bReader.readLine();
            }
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * uninstall script, script-directory and script-plugin if exists
     * 
     * @param scriptfile
     *            the Scriptfile to delete
     * @param monitor
     *            the progress-Object
     * @throws Exception
     *             reroute the exception from hibiscus-API to get it handled
     */
    public static void uninstallScript(File scriptfile, ProgressMonitor monitor) throws Exception {
        Manifest mf = null;
        try {
            // If plugin.xml is missing or unreadable, mf stays null and is passed on to
            // cleanupPlugins unchanged.
            mf = new Manifest(new File(scriptfile.getParent() + File.separator + "plugin.xml"));
        } catch (Exception e) {
        }

        Logger.debug("Bekanntes veraltestes Script des Hibiscus-Scripting Projekts wird nun entfernt: "
                + scriptfile.getCanonicalPath().toString());

        Logger.trace("... dessen Vaterordner als String: " + scriptfile.getParent());
        Logger.trace("... dessen Vaterordner als File: " + scriptfile.getParentFile().toString());

        /**
         * verzeichnis nur wenn nicht auf plugins-Verzeichnis zeigt!!!
         * ... plugin-Verzeichnis zu löschen löscht ALLE Plugins !
         */
        if (scriptfile.getParentFile().isDirectory() &&
                !scriptfile.getParentFile().getName().endsWith("plugins") &&
                !scriptfile.getParentFile().getName().endsWith("plugins" + File.separator)) {
            try {
                // The marker is written before anything is deleted, so the directory stays marked
                // if a later step fails.
                markDirForDelete(scriptfile.getParent());
            } catch (Exception e) {
            }
        }

        // The loader uninstall must run before the script files are removed. If it throws (e.g.
        // mf is null), the exception is dropped and removeScript still runs.
        try {
            /**
             * first cleanup the plugin on loader-level
             */
            cleanupPlugins(mf, monitor);
        } catch (Exception e) {
        }
        try {
            /**
             * before remove the files of the script
             */
            removeScript(scriptfile);
        } catch (Exception e) {
        }

        // The same name check as above keeps the shared plugins directory itself from ever being
        // force-deleted. This runs even when the cleanup above failed, so the script's directory
        // is removed either way.
        if (scriptfile.getParentFile().exists() &&
                scriptfile.getParentFile().isDirectory() &&
                !scriptfile.getParentFile().getName().endsWith("plugins") &&
                !scriptfile.getParentFile().getName().endsWith("plugins" + File.separator)) {
            // Requests a collection and waits half a second, so that unreachable objects still
            // holding files in this directory can let go before the forced delete.
            System.gc();
            Thread.sleep(500);
            FileDeleteStrategy.FORCE.delete(scriptfile.getParentFile());
        }
    }

    /**
     * uninstalls the plugin of the given manifest via the plugin-loader
     * 
     * @param mf
     *            the manifest of whats plugin-known
     * @param monitor
     *            the progress-Object
     * @throws InterruptedException
     */
    private static void cleanupPlugins(Manifest mf, ProgressMonitor monitor) throws InterruptedException {
        // A fresh loader is created on every call. The half-second pause comes before the
        // uninstall.
        PluginLoader pluginloader = new PluginLoader();
        Thread.sleep(500);
        pluginloader.unInstall(mf, true, monitor);
    }

    /**
     * returns the scripts known to the scripting service
     */
    public static List<File> getScripts() {
        ScriptingService scriptservice = new ScriptingService();
        return scriptservice.getScripts();
    }

    /**
     * Removes the given script via a fresh ScriptingService, after requesting a collection and
     * pausing half a second.
     */
    public static void removeScript(File path) throws InterruptedException {
        ScriptingService scriptservice = new ScriptingService();
        Logger.debug("bekanntes Script das nun entfernt wird: " + path.getAbsolutePath());
        System.gc();
        Thread.sleep(500);
        scriptservice.removeScript(path);
    }

    /**
     * mark dir for a later delete by creating a marker file inside it
     * 
     * @param path
     *            the dir to mark for delete in the nearby future
     * @throws IOException
     * @throws InterruptedException
     */
    public static void markDirForDelete(String path) throws IOException, InterruptedException {

        try {
            // The marker is the file ".deletemarker" inside the given directory. createNewFile
            // leaves an existing marker as it is. All errors, including interruption of the sleep,
            // are only logged, so this method never throws.
            String dirPathToDelete = path + File.separator + ".deletemarker";
            Logger.debug("Delete-Marker der nun gesetzt wird: " + dirPathToDelete);
            Thread.sleep(500);
            File dirToDelete = new File(dirPathToDelete);
            dirToDelete.createNewFile();
        } catch (Exception error) {
            Logger.error("Delete-Marker konnten nicht gesetzt werden:\n", error);
        }
    }

    /**
     * deletes a directory
     * 
     * @param path
     *            the dir to delete, including all files beneath
     */
    public static void deleteDir(File path) {
        Logger.debug("Verzeichnis des bekannten Scripts das nun entfernt wird: " + path.getAbsolutePath());

        // Subdirectories are emptied first, because a directory can only be deleted once it is
        // empty. The results of delete() are not checked.
        for (File file : path.listFiles()) {
            if (file.isDirectory()) {
                deleteDir(file);
            }
            file.delete();
        }
        path.delete();
    }

    /**
     * searches for all files ".js" in the [dir]-path
     * 
     * @param dir
     *            the dir to scan
     * @return the list of files
     */
    public static List<File> getJSfiles(File dir) {
        File[] files = dir.listFiles();
        List<File> matches = new ArrayList<File>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // The name check and the directory check are independent. A directory called
                // "lib.js" is added itself and also searched.
                if (files[i].getName().endsWith(".js")) {
                    matches.add(files[i]);
                }

                if (files[i].isDirectory()) {
                    matches.addAll(getJSfiles(files[i]));
                }
            }
        }
        return matches;
    }

    /**
     * searches for all known scripting-plugin-directories in the [dir]-path
     * 
     * @param dir
     *            the dir to scan
     * @return the list of files
     */
    public static List<File> getKnownDirectorys(File dir)
            throws ApplicationException, IOException {
        File[] files = dir.listFiles();
        List<File> matches = new ArrayList<File>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Only direct subdirectories of dir are checked, and only by path (method 1),
                // never by content.
                if (files[i].isDirectory() && isKnownPlugin(files[i], Migration.getKnownStringsInPath(), 1)) {
                    matches.add(files[i]);
                }
            }
        }
        return matches;
    }

    /**
     * removes duplicate files from the given list, keeping the first occurrence
     * 
     * @param allScriptingPluginFiles
     *            the given List
     * @return the list without duplicates, in original order
     */
    public static ArrayList<File> removeDuplicates(List<File> allScriptingPluginFiles) {
        ArrayList<File> result = new ArrayList<File>();
        HashSet<File> set = new HashSet<File>();
        for (File item : allScriptingPluginFiles) {
            // Duplicates follow File.equals, which compares path strings. "a/b" and "./a/b" are
            // therefore both kept.
            if (!set.contains(item)) {
                result.add(item);
                set.add(item);
            }
        }
        return result;
    }

    /**
     * remove all old scripting-projects from scripting.cfg
     * 
     * @param inputFile
     *            the configuration-file to be cleaned up
     * @throws Exception
     */
    public static void removeLinesWithKeysFromFile(File inputFile) throws Exception {
        /**
         * temp-file (inside temporary dir)
         */
        File tempFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "_mashup_cleanCFG_"
                + inputFile.getName() + "_"
                + String.valueOf(new Date().getTime() + ".tmp"));

        /**
         * counter for active rows
         */
        int rowsWritten = 0;

        /**
         * counter for dropped old rows
         */
        int rowsIgnored = 0;

        // A missing config file only logs a warning and leaves nothing behind.
        if (inputFile.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(inputFile));

            BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

            String currentLine;

            while ((currentLine = reader.readLine()) != null) {

                /**
                 * rows containing one of the known strings are dropped
                 */
                if (!stringHasKey(currentLine, Migration.getKnownStringsInPath())) {

                    /**
                     * manipulate the matching line -> replace http by https
                     */
                    if (currentLine.contains("http\\://scripting-updates.example")) {
                        // Every "http" in the line becomes "https", e.g.
                        // "url=http\://scripting-updates.example/a" becomes
                        // "url=https\://scripting-updates.example/a". A line that already holds
                        // "https\:" no longer matches, so a second run leaves it alone.
                        currentLine = currentLine.replace("http", "https");
                    }
                    // Lines are rewritten with the platform line separator, so the original line
                    // endings are not kept.
                    writer.write(currentLine + System.getProperty("line.separator"));
                    rowsWritten++;
                } else {
                    rowsIgnored++;
                }
            }

            writer.flush();
            writer.close();
            reader.close();

            /**
             * forceDelete the old file, then replace it by the tempfile
             */
            try {
                // A failed delete aborts before the config file is touched. After a successful
                // delete, the cleaned content lives only in the temp file until the copy below
                // finishes.
                FileUtils.forceDelete(inputFile);
            } catch (Exception delError) {
                throw new Exception("Löschen der alten Parameterdatei '" + inputFile +
                        "' fehlgeschlagen! Ersetzen wird daher abgebrochen; " +
                        "Bitte im Forum melden: " + ExceptionUtils.getStackTrace(delError));
            }
            FileUtils.copyFile(tempFile, inputFile);
            // The temp file name holds the current milliseconds, so repeated runs use different
            // temp files.
            FileDeleteStrategy.FORCE.delete(tempFile);

            // Both counts are logged only when at least one obsolete row was dropped.
            if (rowsIgnored > 0) {
                Logger.debug("active or unkown: " + rowsWritten + " rows; ignored obsolete: "
                        + rowsIgnored + " rows");
            } else {
                Logger.debug("nothing to do");
            }
        } else {
            Logger.warn("Konfigurationsdatei (noch) nicht vorhanden: " + inputFile.getAbsolutePath());
        }
    }

    /*
     * reads the whole file into a string, each line terminated by "\n"
     */
    static String readFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                // Every line, including the last, ends in "\n". An empty file gives an empty
                // string.
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * checks if the given sequence contains one of the known keys
     * 
     * @param sequence
     *            the sequence / path to test
     * @param knownKeys
     *            the known keys / strings to look for
     * @return true if at least one known key is contained
     */
    public static boolean stringHasKey(String sequence, List<String> knownKeys) throws IOException, InterruptedException {
        boolean haskey = false;
        // The loop always runs to the end. The result is true if any key matched, and false for an
        // empty key list.
        for (int i = 0; i < knownKeys.size(); i++) {
            if (sequence.contains(knownKeys.get(i))) {
                haskey = true;
            }
        }
        return haskey;
    }

    /**
     * uninstall matching directorys from List inclusively in the path
     * 
     * @param knownDirectorys
     *            the scripting-directorys to delete
     * @throws InterruptedException
     */
    public static void deleteKnownDirs(List<File> knownDirectorys) throws IOException, InterruptedException {
        /**
         * delete the directorys
         */
        for (int i = 0; i < knownDirectorys.size(); i++) {
            Logger.debug("verweistes Verzeichnis eines bekannten Scripts das nun bereinigt wird: "
                    + knownDirectorys.get(i).getAbsolutePath());

            Thread.sleep(500);
            // Each directory is resolved to its canonical path before it is deleted recursively.
            // The half-second pause precedes every single delete.
            FileUtils.deleteDirectory(knownDirectorys.get(i).getCanonicalFile());
        }
    }
}
