/*
 * Checks the running Jameica version and build date against a given newer version and release
 * date, and warns when the installation is older. check reads the installed version and build
 * date, strips any "-" suffix, splits both versions into three dot-separated parts and compares
 * them numerically; only when the installed version is not lower does the release date decide.
 * Warnings always go to the progress monitor and the log, while the dialog is shown only while the
 * plugin setting "jameicaVersionHasChecked" is false. That setting is set to true after every
 * check that finishes without an exception, so later calls skip the dialog. Every failure leaves
 * the method as a plain Exception.
 */
package de.lannelor.hibiscus.mashup.utils;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.gui.dialogs.NotifyDialog;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class JameicaNewVersion 
{
	/**
	 void JameicaNewVersion.check();

	Diese Funktion prueft, ob die aktuelle Version von Jameica die neueste ist 
	oder ob eine neuere Version existiert, welche der Benutzer installieren solle.
	*/
	
	final static String LogIdent = "[WebSync:currentJameicaVersionCheck] ";
	

  /**
   * newJameicaVer must have at least three dot-separated numeric parts and newJameicaReleaseDate
   * must be in yyyyMMdd form. Example: new "2.10.4" against an installed "2.10.3-RC1" trims to
   * "2.10.3", and the third part 3 < 4 selects the outdated branch without looking at dates.
   */
  public static void check(String newJameicaVer, String newJameicaReleaseDate, ProgressMonitor updateMonitor) throws Exception
  {
    boolean isSelfException = false;

    updateMonitor.log("Überprüfe Jameica-Version ...");
    Logger.info(LogIdent + "Überprüfe Jameica-Version ...");

    try
    {
      String currentJameicaVer = null;
      String currentJameicaReleaseDate = null;

      try
      {
        // Any failure here, from the manifest or from the build date, is replaced by a message
        // naming the expected version.
        currentJameicaVer = Application.getManifest().getVersion().toString();
        currentJameicaReleaseDate = Application.getBuildDate();
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("Jameica-Version konnte nicht ermittelt werden. " +
          "Stellen Sie sicher, dass Jameica in der neuen Version " + newJameicaVer + " installiert ist");
      }

      Logger.debug(LogIdent + "newcurrentJameicaVer: " + newJameicaVer);
      Logger.debug(LogIdent + "newJameicaReleaseDate: " + newJameicaReleaseDate);

      Logger.debug(LogIdent + "currentJameicaVer: " + currentJameicaVer);
      Logger.debug(LogIdent + "currentJameicaReleaseDate: " + currentJameicaReleaseDate);


      if (StringCharUtils.isNullOrEmptyOrNothing(currentJameicaReleaseDate))
      {
        // Wenn vorhin kein Wert von Application.getBuildDate() zurueckkam,
        // wird das Datum der aktuellen Jameica-Version auf heute (00:00 Uhr) gesetzt,
        // damit der Datumsvergleich unten funktioniert.
        currentJameicaReleaseDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
      }

      // Both dates must match yyyyMMdd; a ParseException here reaches the outer catch and is
      // wrapped with its stack trace.
      Date newJameicaReleaseDateObject = new SimpleDateFormat("yyyyMMdd").parse(newJameicaReleaseDate);
      Date currentJameicaReleaseDateObject = new SimpleDateFormat("yyyyMMdd").parse(currentJameicaReleaseDate);


      // Die Versionsnummer kommt von Application.getManifest().getVersion().toString()
      // mit manchmal anhaengigen Zeichen (-RC1 z.B.). Diese werden hier abgeschnitten.
      currentJameicaVer = currentJameicaVer.split("-")[0];

      // Die neue Versionsnummer in Punkt-Bloecke einteilen
      // als Array.
      // z.B.  {"2","21","0"}
      String newJameicaArray[] = newJameicaVer.split("\\.");
      // Indexing [0] to [2] and parsing each part means a version with fewer than three parts or a
      // non-numeric part throws here, before any comparison runs.
      Logger.debug(LogIdent + "minJameicaArray[0]: " + newJameicaArray[0] + " / in parseFloat: " + Float.parseFloat(newJameicaArray[0]) +
                            "    und    minJameicaArray[1]: " + newJameicaArray[1] + " / in parseFloat: " + Float.parseFloat(newJameicaArray[1]) +
                            "    und    minJameicaArray[2]: " + newJameicaArray[2] + " / in parseFloat: " + Float.parseFloat(newJameicaArray[2]));

      // Die Versionsnummer von der installierten Jameica in Punkt-Bloecke einteilen
      // als Array.
      String jameicaVerArray[] = currentJameicaVer.split("\\.");
      Logger.debug(LogIdent + "currentJameicaVerArray[0]: " + jameicaVerArray[0] + " / in parseFloat: " + Float.parseFloat(jameicaVerArray[0]) +
                            "    und    currentJameicaVerArray[1]: " + jameicaVerArray[1] + " / in parseFloat: " + Float.parseFloat(jameicaVerArray[1]) +
                            "    und    currentJameicaVerArray[2]: " + jameicaVerArray[2] + " / in parseFloat: " + Float.parseFloat(jameicaVerArray[2]));


      // Nun die Abschnitte der Versionsnummer vergleichen.
      // Ist die installierte Version nicht aelter als die neue, wird noch das
      // Release-Datum verglichen, sonst wird eine Warnung ausgegeben.
      if (!(Float.parseFloat(jameicaVerArray[0]) < Float.parseFloat(newJameicaArray[0]) ||

         (Float.parseFloat(jameicaVerArray[0]) == Float.parseFloat(newJameicaArray[0]) &&
          Float.parseFloat(jameicaVerArray[1]) < Float.parseFloat(newJameicaArray[1])) ||

        (Float.parseFloat(jameicaVerArray[0]) == Float.parseFloat(newJameicaArray[0]) &&
         Float.parseFloat(jameicaVerArray[1]) == Float.parseFloat(newJameicaArray[1]) &&
          Float.parseFloat(jameicaVerArray[2]) < Float.parseFloat(newJameicaArray[2]))))
      {          
        // Reached when the installed version is equal to or higher than the new one, part by part.
        // The build date then decides: with equal versions, a build date one day before the
        // release date still counts as outdated, and so does a higher installed version with an
        // older build.
        if (currentJameicaReleaseDateObject.getTime() < newJameicaReleaseDateObject.getTime())
        {
          // The dialog appears only while the flag is unset; the monitor and log warnings below
          // are written either way.
          if (!Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().getBoolean("jameicaVersionHasChecked", false))
          {
            NotifyDialog d = new NotifyDialog(NotifyDialog.POSITION_CENTER);

            d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
            d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
            d.setText("Ihre Jameica-Version ist veraltet!\n\n" +
              "Die neue Version " + newJameicaVer + " vom " + new SimpleDateFormat("dd.MM.yyyy").format(newJameicaReleaseDateObject) +
              " ist verfügbar.\n" +
              "(Ihre derzeitige Version ist zwar " + currentJameicaVer + ", aber vom " +
              new SimpleDateFormat("dd.MM.yyyy").format(currentJameicaReleaseDateObject) + " und damit älter!)" +
              "\n\n\n" +
              "Es wird empfohlen ein Upgrade mit dem Rundum-Sorglos-Paket durchzuführen.\n" +
              "Dieses können Sie unter https://downloads.example/index.php/download für die meisten Plattformen herunterladen.");
            d.open();
          }

          // Repeats the dialog text on one line, including both dates formatted as dd.MM.yyyy.
          updateMonitor.log("WARNUNG: Jameica-Version ist veraltet! Die neue Version " + newJameicaVer + " vom " +
                            new SimpleDateFormat("dd.MM.yyyy").format(newJameicaReleaseDateObject) + " ist verfügbar. " +
                            "(Ihre derzeitige Version ist zwar " + currentJameicaVer + ", aber vom " +
                            new SimpleDateFormat("dd.MM.yyyy").format(currentJameicaReleaseDateObject) + " und damit älter!)");
          Logger.warn(LogIdent + "Jameica-Version ist veraltet! Die neue Version " + newJameicaVer + " vom " +
                      new SimpleDateFormat("dd.MM.yyyy").format(newJameicaReleaseDateObject) + " ist verfügbar. " +
                      "(Ihre derzeitige Version ist zwar " + currentJameicaVer + ", aber vom " +
                      new SimpleDateFormat("dd.MM.yyyy").format(currentJameicaReleaseDateObject) + " und damit älter!)");
        }
        else
        {
          // The build date is the same as or later than the release date, so the installation
          // counts as current.
          updateMonitor.log("OK: Jameica-Version " + currentJameicaVer + " installiert und aktiv");
          Logger.info(LogIdent + "OK: Jameica-Version " + currentJameicaVer + " installiert und aktiv");
        }
      }
      else
      {
        // Strictly lower version: the dialog shows no dates, because the version difference alone
        // is enough to warn.
        if (!Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().getBoolean("jameicaVersionHasChecked", false))
        {
          NotifyDialog d = new NotifyDialog(NotifyDialog.POSITION_CENTER);
          d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
          d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
          d.setText("Ihre Jameica-Version ist veraltet!\n\n" +
            "Die neue Version " + newJameicaVer + " ist verfügbar.\n" +
            "(Ihre derzeitige Version ist " + currentJameicaVer + ")" +
            "\n\n\n" +
            "Es wird empfohlen ein Upgrade mit dem Rundum-Sorglos-Paket durchzuführen.\n" +
            "Dieses können Sie unter https://downloads.example/index.php/download für die meisten Plattformen herunterladen.");
          d.open();
        }

        // Ausgeben der Warnung, dass eine neuere Version der Jameica existiert.
        updateMonitor.log("WARNUNG: Jameica-Version ist veraltet! Neue Version " + newJameicaVer +
                          " ist verfügbar. (Ihre derzeitige Version ist " + currentJameicaVer + ")");
        Logger.warn(LogIdent + "Jameica-Version ist veraltet! Neue Version " + newJameicaVer +
                    " ist verfügbar. (Ihre derzeitige Version ist " + currentJameicaVer + ")");
      }

      // Set after both branches, including the OK case, so the warning dialog is suppressed for
      // every later outdated result; not reached when an exception is thrown above.
      Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().setAttribute("jameicaVersionHasChecked", true);

    }
    catch (Exception error)
    {
      // Any other error, such as a parse or index failure, becomes a message prefixed
      // "(currentJameicaVersion): " that holds the full stack trace as text.
      if (isSelfException)
        throw new Exception(error.getMessage());
      else
        throw new Exception("(currentJameicaVersion): " + ExceptionUtils.getStackTrace(error));
    }

  }
}
