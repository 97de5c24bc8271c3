package de.lannelor.hibiscus.mashup.crossover.websync;

import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobKontoauszug;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

import javax.annotation.Resource;

/**
 * Job für den Abruf von Saldo und Umsätzen eines Kontos über das Web-Backend.
 * 
 * @category freiBankGeneric
 */
public class WebSynchronizeJobKontoauszug extends SynchronizeJobKontoauszug implements WebSynchronizeJob
{	
	/** Folgend der Backend und übergeordnet auch dem Job zugewiesen. */
	@Resource
	private WebSynchronizeBackend backend = null;
	
    /**
     * Wir führen den eigentlichen Job-Auftrag aus.
     */
	public void execute(ProgressMonitor monitor) throws Exception
	{
		// Set before every throw this method raises itself, so the outer catch adds the help text
		// instead of treating the error as unexpected.
		boolean isSelfException = false;
		try
		{
			// Das Konto was bearbeitet werden soll . . 
			Konto konto = (Konto) this.getContext("ctx.entity");
			Logger.info("Synchronisierung der 'Umsätze/Kontoauszug' gestartet über Backend: " +backend.getName());
			// Das passende Plugin für das Institut holen
			KontoSyncHandler institut = MashupChecker.getWebSyncAbruf(konto);
			// Optionen zum Konto aus den Synchronisierungsaufgaben.
			SynchronizeOptions syncoptions = new SynchronizeOptions(konto);
			
			// Saldo und Umsatz werden getrennt aus dem Context gelesen; fehlt ein Wert,
			// gilt die jeweilige Einstellung aus den Synchronisierungsaufgaben.
			boolean ctx_saldo;
			try {
				// Ist der Context-Wert nicht gesetzt, führt das Auspacken zur NullPointerException
				ctx_saldo = (boolean) getContext("ctx.konto.saldo.force");
				
				// Reached only when the context value was set; otherwise the catch below uses the
				// sync task setting.
				Logger.debug("Abruf Erst-Einstellung zu 'ctx_saldo' für dieses Konto: " +String.valueOf(ctx_saldo));
				Logger.debug("Initiale Syncaufgaben-Einstellung zu 'syncoptions.getSyncSaldo()' für dieses Konto: " +syncoptions.getSyncSaldo());
			}
			catch(NullPointerException error)
			{
				Logger.debug("Abruf wohl über Startseite (Synchronisierungs-Aufgaben); Einstellung zu 'ctx_saldo' für dieses Konto die nun gesetzt wird: " +syncoptions.getSyncSaldo());
				ctx_saldo = syncoptions.getSyncSaldo();
			}
			
			boolean ctx_umsatz;
			try {
				ctx_umsatz =  (boolean) getContext("ctx.konto.umsatz.force");
				
				Logger.debug("Abruf Erst-Einstellung zu 'ctx_umsatz' für dieses Konto: " +String.valueOf(ctx_umsatz));
				Logger.debug("Initiale Syncaufgaben-Einstellung zu 'syncoptions.getSyncSaldo()' für dieses Konto: " +syncoptions.getSyncSaldo());
			}
			catch(NullPointerException error)
			{
				Logger.debug("Abruf wohl über Startseite (Synchronisierungs-Aufgaben); Einstellung zu 'ctx_umsatz' für dieses Konto die nun gesetzt wird: " +syncoptions.getSyncKontoauszuege());
				ctx_umsatz = syncoptions.getSyncKontoauszuege();
			}
			
			// The institute is checked only after both flags are resolved; a missing handler
			// counts as an error of this job, so the help text is added.
			if(institut == null)
			{
				// made crash for jameica
				isSelfException = true;
				throw new Exception("Institut und Kontokonfiguration im non-HBCI Backend nicht gefunden! Einstellungen nicht korrekt oder Abruf nicht unterstüzt");
			}
			Logger.debug("Ermittelte Institut für die Synchronisationsart 'Kontoauszug/Umsätze': " +institut);
							
			Logger.info("Synchronisiere 'Umsätze' mit Institut und Umsetzung für: " +institut.getLongName());
		    try {
		    	// Konto, Fortschrittsanzeige sowie ob Saldo und Umsätze abgerufen werden
				institut.run(konto, monitor, ctx_saldo, ctx_umsatz);
			} catch (Exception error){
				// A cancellation keeps its type, so Hibiscus reports a cancel and not a failure.
				if (error instanceof OperationCanceledException) throw error;
				// made crash for jameica
				isSelfException = true;
				
				// Only the message of the handler's exception (its name if it has none) is passed
				// on, and it is treated as an error of this job.
				throw new Exception(error.getMessage() != null ? error.getMessage() : error.toString());
			}	
		}
		catch(OperationCanceledException cancel) {
			throw cancel;
		}
		catch(Exception error) {
			
			
			if(isSelfException) {

				// Removes a nested exception's prefix, e.g. "java.lang.Exception: Login
				// fehlgeschlagen" becomes "Login fehlgeschlagen".
				String errMsg = error.getMessage().replace("java.lang.Exception: ", "");
				// Splits the tag text, e.g. "<input name=x>" becomes "<inpu t name=x>".
				errMsg = errMsg.replace("<input ", "<inpu t ");
			
				// Messages containing "OperationCanceled" get no support tip appended.
				if(!errMsg.contains("OperationCanceled"))
					errMsg = errMsg + "\n\nTipp: Sollten Sie mit dieser Fehlermeldung nichts anfangen können, bitte helfen Sie uns:\nInstallieren Sie alle Updates und verwenden für das Jameica-Upgrade das Rundum-Sorglos-Paket (https://downloads.example/index.php/download)\nSuchen Sie diese im Support-Forum über Menü Mashup->Online-Supportforum (https://forum.example/viewforum.php?f=34)\nIst keine Lösung vorhanden, kopieren Sie am besten gleich, mit einem Klick auf den 'Text kopieren'-Button, hier rechts in der Fensterleiste,\nden gesamten Inhalt dieses Status-Log, erstellen ein 'Neues Thema' im Forum und fügen dies in einem Code-Block ein. (Erst den </>-Button, dann Einfügen)\nDamit kann Ihnen geholfen werden und Sie weisen uns darauf hin. Vielen Dank";

				throw new Exception(errMsg);
			}
			else {
				// Nachricht um Ansätze sofort in Logs logisch zu unterteilen bzw. Anwender weist die eigentliche Fehlerquelle.
				Logger.error("Exception bei Job Kontoauszugsabruf! Stacktrace:\n" , error);
				// Unexpected exceptions are logged with stack trace, then rethrown with a prefix
				// that names this job.
				throw new Exception("Exception bei Job Kontoauszugsabruf! Fehlernachricht: " +error.getMessage());
			}			
		}	
	}
}
