/*
 * Creates one statement job for each web backend account that the backend supports for
 * SynchronizeJobKontoauszug and whose options enable statement or balance sync, with the account
 * placed in ctx.entity.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import de.willuhn.annotation.Lifecycle;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobKontoauszug;
import de.willuhn.logging.Logger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

@Lifecycle(Lifecycle.Type.CONTEXT)
public class WebSynchronizeJobProviderKontoauszug implements WebSynchronizeJobProvider
{
	@Resource
	private WebSynchronizeBackend backend = null;
	
	/**
	 * Anonymous ArrayList subclass listing the single job type of this provider.
	 */
	private final static List<Class<? extends SynchronizeJob>> JOBS = new ArrayList<Class<? extends SynchronizeJob>>(){private static final long serialVersionUID = -6090819601114560557L; {
		this.add(WebSynchronizeJobKontoauszug.class);
	}};

	public List<SynchronizeJob> getSynchronizeJobs(Konto k)
	{
		// Both the backend.supports check and backend.create use this base type, not
		// WebSynchronizeJobKontoauszug itself.
		Class<? extends SynchronizeJob> type = SynchronizeJobKontoauszug.class;
		List<SynchronizeJob> jobs = new LinkedList<SynchronizeJob>();
		
		// Die Kontenliste des jew. Users vom Backend
		for (Konto kt : backend.getSynchronizeKonten(k))
		{
			try
			{				
				if (!backend.supports(type, kt))
					continue;

				if(backend == null)
					continue;								

				try
				{
					if(!kt.getBackendClass().equals(WebSynchronizeBackend.class.getName()))
						continue;
				}
				catch (RemoteException error) {
					continue;
				}
				
				SynchronizeOptions options = new SynchronizeOptions(kt);
				
				// One enabled option is enough; WebSynchronizeJobKontoauszug falls back on these
				// same options for saldo and umsatz when the context holds no force values.
				if (!options.getSyncKontoauszuege() && !options.getSyncSaldo())
					continue;
				
				
				SynchronizeJobKontoauszug job = (SynchronizeJobKontoauszug) backend.create(type, kt);
				job.setContext("ctx.entity", kt);

				jobs.add(job);
			}
			catch (Exception e)
			{
				// Errors are logged per account and the loop goes on with the next.
				Logger.error("unable to load synchronize jobs", e);
			}
		}

		return jobs;
	}

	public List<Class<? extends SynchronizeJob>> getJobTypes()
	{
		return JOBS;
	}

	public int compareTo(Object o)
	{		
		// Returns 1 for every argument, so this provider sorts after the others.
		return 1;
	}

	public boolean supports(Class<? extends SynchronizeJob> type, Konto konto) {
		// Accepts any job type for any account.
		return true;
	}
}
