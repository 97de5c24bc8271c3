/*
 * Sends one SEPA transfer, taken from the job context, to the institution handler that
 * MashupChecker finds for the job's account. It then marks the transfer as executed, announces the
 * change and writes a success entry to the account protocol. A missing handler or a failed handler
 * run counts as this job's own error and gets a user help text appended, while a failed run is
 * also written to the account protocol. Any other exception is logged with its stack trace and
 * rethrown with a job prefix. Cancellations pass through as OperationCanceledException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.willuhn.jameica.hbci.messaging.ObjectChangedMessage;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Protokoll;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobSepaUeberweisung;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

import javax.annotation.Resource;

/**
 * Führt eine SEPA-Überweisung über das Web-Backend aus.
 *
 * @category freiBankGeneric
 */
public class WebSynchronizeJobSepaUeberweisung extends SynchronizeJobSepaUeberweisung implements WebSynchronizeJob
{
	/** Instanz des WebSync-Backends */
	@Resource
	private WebSynchronizeBackend backend = null;
	
	/**
	 * Übergibt die Überweisung an das Institut und markiert sie danach als ausgeführt.
	 */
	public void execute(ProgressMonitor monitor) throws Exception
	{
		// Set just before each throw that this method raises itself, so the outer handler can tell
		// its own messages from unexpected failures.
		boolean isSelfException = false;
		try
		{
			// Das Konto was bearbeitet werden soll . . 
			Konto konto = this.getKonto();
			
			Logger.info("Führe Auftrag über Backend: " +backend.getName()+" aus ...");
			
			// Das passende Plugin für das Institut holen
			KontoSyncHandler institut = MashupChecker.getWebSyncTransfer(konto);
			
			// Without a handler for the account no transfer is possible, so the job fails with its
			// own message.
			if(institut == null)
			{
				// made crash for jameica
				isSelfException = true;
				
				throw new Exception("Geschäftsvorfall wird von diesem Institut nicht unterstüzt");
			}
			
			Logger.debug("Ermittelte Transfer-Klasse für den Geschäftsvorfall 'SynchronizeJobSepaUeberweisung': " +institut);
			Logger.info("Führe Auftrag 'SynchronizeJobSepaUeberweisung' für Institut '" +institut.getLongName() +"' aus ...");
			Logger.trace("SynchronizeJobSepaUeberweisung mit Context: " +this.getContext("ctx.entity"));
			// WebSynchronizeJobProviderAuslandsUeberweisung stores the transfer under ctx.entity;
			// any other entity type makes this cast fail, which is handled as an unexpected
			// failure.
			AuslandsUeberweisung sepaUeberweisung = (AuslandsUeberweisung) this.getContext("ctx.entity");

			try
			{		
				institut.run(konto, sepaUeberweisung, monitor);
			}
			catch (OperationCanceledException ocee)
			{
				// The cancel is recorded in the account protocol with the recipient name before it
				// is rethrown; the outer catch passes it on unchanged.
				String msg = i18n.tr("Ausführung des Auftrages an {0} abgebrochen: {1}",new String[] { sepaUeberweisung.getGegenkontoName(), ocee.getMessage() });
				konto.addToProtokoll(msg, Protokoll.TYP_ERROR);
				
				// made crash for jameica
				isSelfException = true;
				
				// The cancellation keeps its type, so Hibiscus reports a cancel and not a failure.
				throw new OperationCanceledException(msg);
			}
			catch (Exception error)
			{
				// Handler errors are recorded with the recipient name and the original message,
				// then rethrown as a plain Exception carrying only that text.
				String msg = i18n.tr("Fehler beim Ausführen des Auftrages an {0}: {1}",new String[] { sepaUeberweisung.getGegenkontoName(), error.getMessage() });
				konto.addToProtokoll(msg, Protokoll.TYP_ERROR);
				
				// made crash for jameica
				isSelfException = true;
				
				throw new Exception(msg);
			}
			
			// Reached only when the handler returned normally, so a failed or cancelled run leaves
			// the executed flag unset.
			sepaUeberweisung.setAusgefuehrt(true);
			
			// Tells other parts of the application that the transfer object has changed.
			Application.getMessagingFactory().sendMessage(new ObjectChangedMessage(sepaUeberweisung));
			
			konto.addToProtokoll(i18n.tr("SEPA-überweisung über Mashup ausgeführt an: {0}",sepaUeberweisung.getGegenkontoNummer()), Protokoll.TYP_SUCCESS);
			Logger.info("foreign transfer over mashup submitted successfully");
		}
		catch(OperationCanceledException cancel) {
			throw cancel;
		}
		catch(Exception error) {
			
			
			if(isSelfException) {

				// Own errors keep the message they were thrown with; the help text is appended
				// unless the message mentions OperationCanceled.
				String errMsg = error.getMessage();
				
				if(!errMsg.contains("OperationCanceled"))
					errMsg = errMsg + "\n\nTipp: Sollten Sie mit dieser Fehlermeldung nichts anfangen können, bitte helfen Sie uns:\nInstallieren Sie alle Updates und verwenden für das Jameica-Upgrade das Rundum-Sorglos-Paket (https://downloads.example/index.php/download)\nSuchen Sie diese im Support-Forum über Menü Mashup->Online-Supportforum (https://forum.example/viewforum.php?f=34)\nIst keine Lösung vorhanden, kopieren Sie am besten gleich, mit einem Klick auf den 'Text kopieren'-Button, hier rechts in der Fensterleiste,\nden gesamten Inhalt dieses Status-Log, erstellen ein 'Neues Thema' im Forum und fügen dies in einem Code-Block ein. (Erst den </>-Button, dann Einfügen)\nDamit kann Ihnen geholfen werden und Sie weisen uns darauf hin. Vielen Dank";

				throw new Exception(errMsg);
			}
			else {
				// Nachricht um Ansätze sofort in Logs logisch zu unterteilen bzw. Anwender weist die eigentliche Fehlerquelle.
				Logger.error("Exception bei Job SepaUeberweisung! Stacktrace:\n" , error);
				// Unexpected failures, such as a failed account lookup or cast, are logged with
				// their stack trace and rethrown with a job prefix.
				throw new Exception("Exception bei Job SepaUeberweisung! Fehlernachricht: " +error.getMessage());
			}			
		}	
	}
}
