/*
 * Collects one transfer job for each due, not yet executed foreign transfer on the accounts that
 * backend.getSynchronizeKonten returns for the given account. An account is skipped when its
 * synchronize options exclude foreign transfers, when it is offline or disabled, or when its
 * backend class is not WebSynchronizeBackend. Each job carries its transfer in ctx.entity, where
 * WebSynchronizeJobSepaUeberweisung reads it back.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import de.willuhn.annotation.Lifecycle;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobSepaUeberweisung;
import de.willuhn.logging.Logger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

/**
 * Liefert die Jobs für fällige SEPA-Überweisungen der Konten des Web-Backends.
 * */
@Lifecycle(Lifecycle.Type.CONTEXT)
public class WebSynchronizeJobProviderAuslandsUeberweisung implements WebSynchronizeJobProvider
{
	/** Instanz des WebSync-Backends */
	@Resource
	private WebSynchronizeBackend backend = null;

	/**
	 * Vom Provider unterstützte Job-Typen, siehe 'getJobTypes()'.
	 */
	private final static List<Class<? extends SynchronizeJob>> JOBS = new ArrayList<Class<? extends SynchronizeJob>>()
	{
		// Needed because the anonymous ArrayList subclass is serializable.
		private static final long serialVersionUID = -9183412114725353713L;
		{
			// Instance initializer; the list holds this single job type.
			this.add(WebSynchronizeJobSepaUeberweisung.class);
		}
	};

	/**
	 * Erzeugt je fälliger, noch nicht ausgeführter Überweisung einen Job.
	 */
	
	@SuppressWarnings("unchecked")
	public List<SynchronizeJob> getSynchronizeJobs(Konto k)
	{
		List<SynchronizeJob> jobs = new LinkedList<SynchronizeJob>();

		for (Konto kt : backend.getSynchronizeKonten(k))
		{
			try
			{
				SynchronizeOptions syncoptions = new SynchronizeOptions(kt);	
				
				// The account's synchronize options decide first whether its foreign transfers are
				// looked at at all.
				if (!syncoptions.getSyncAuslandsUeberweisungen()) continue;

				if (kt == null || kt.hasFlag(Konto.FLAG_OFFLINE) || kt.hasFlag(Konto.FLAG_DISABLED)) continue;
				
				if(backend == null)	
					continue;

				// Nur Konten des Web-Backends
				try
				{
					// A RemoteException skips the account.
					if(!kt.getBackendClass().equals(WebSynchronizeBackend.class.getName()))
						continue;
				}
				catch (RemoteException error) {
					continue;
				}
				
				
				DBIterator list = kt.getAuslandsUeberweisungen();
				
				// The database filter leaves out transfers marked executed; ausgefuehrt counts as
				// not executed when it is null or 0.
				list.addFilter("(ausgefuehrt is null or ausgefuehrt = 0)");
				while (list.hasNext())
				{
					AuslandsUeberweisung u = (AuslandsUeberweisung) list.next();
					// Only transfers that are due and still not executed get a job.
					if (u.ueberfaellig() && !u.ausgefuehrt())
					{
						SynchronizeJobSepaUeberweisung job = (SynchronizeJobSepaUeberweisung) backend.create(WebSynchronizeJobSepaUeberweisung.class, kt);
						job.setContext("ctx.entity", u);
						jobs.add(job);
					}
				}
			}
			catch (Exception e)
			{
				// An error on one account is logged and the loop goes on with the next, keeping
				// the jobs already added.
				Logger.error("unable to load synchronize jobs", e);
			}
		}

		return jobs;
	}

	/**
	 * Prüft ob der Job unterstützt wird.
	 */
	public boolean supports(Class<? extends SynchronizeJob> type, Konto k)
	{
		// A type listed in JOBS is supported for any account.
		if (JOBS.contains(type))
			return true;
		
		try
		{
			if (!JOBS.contains(k.getBackendClass()))
				return false;

			return true;
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	/**
	 * Liste der Job-Typen dieses Providers.
	 */
	public List<Class<? extends SynchronizeJob>> getJobTypes()
	{
		// Returns the shared static list itself, not a copy.
		return JOBS;
	}

	/**
	 * Dieser Provider wird stets vor anderen einsortiert.
	 */
	public int compareTo(Object o)
	{	
		// Returns -1 for every argument, so this provider sorts before any provider it is compared
		// with.
		return -1;
	}
}
