package de.lannelor.hibiscus.mashup.crossover.websync;

import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.util.ProgressMonitor;

/**
 * Interface für die Files <br>WebSynchronizeJobProvider<br>WebSynchronizeJobProviderKontoauszug<br>WebSynchronizeJobKontoauszug,<br>
 * wo durch dieses Interface jeweils die selben Methoden dann "ausgeführt" werden . . -> execute(ProgressMonitor).
 */
public interface WebSynchronizeJob extends SynchronizeJob {

	/** siehe Beschreibung Interface */
	public void execute(ProgressMonitor monitor) throws Exception;
	
	
}
