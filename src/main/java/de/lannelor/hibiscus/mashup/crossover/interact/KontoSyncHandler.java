/*
 * Base class for the per-institute sync handlers. The fetch run and insertProperties both first
 * migrate the account's stored meta properties to their current keys. isSupported admits a handler
 * by account type, and subclasses supply the names and the list of renames.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.utils.SyncPropertiesHelper;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class KontoSyncHandler {
	public abstract String getLongName();
	public abstract String getShortName();
	
	/**
	 * By default a fetch does nothing beyond migrating the properties.
	 */
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
		handlePropertiesChanges(konto);
	}
	
	/**
	 * By default the transfer run does nothing.
	 */
	public void run(Konto konto, AuslandsUeberweisung sepaJob, ProgressMonitor monitor) throws ApplicationException {
	}

	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		return SysUtils.hasRightKontoType(konto);
	}
	
	/**
	 * Migration runs before the option list is built, so the account holds only current keys when
	 * the options are shown.
	 */
	public List<String> insertProperties(Konto konto) {
    	handlePropertiesChanges(konto);
    	List<String> result = new ArrayList<String>();
    	result.addAll(SyncPropertiesHelper.insertProperties());
    	return result;
	}

	/**
	 * Each change is {old key, new key, version}. For example, at mashupversion 2 the change
	 * {"a","b","3"} copies a to b, clears a and sets mashupversion to 3. An empty new key only
	 * deletes the old one, and a missing version reads as 0.
	 */
	protected void handlePropertiesChanges(Konto konto) {
		try {
			int version = Integer.parseInt(konto.getMeta("mashupversion", "0"));
			List<String[]> changes = getPropertiesChanges(version);
			if((changes != null) && (changes.size() > 0)) {
	            Logger.warn("Passe Properties an ...");
				for(String[] change : changes) {
					if(!change[1].isEmpty()) {
						String wert = konto.getMeta(change[0],null);
						konto.setMeta(change[1],wert);
					}
					konto.setMeta(change[0],null);
					konto.setMeta("mashupversion",change[2]);
				}
			}
		} catch (RemoteException e) {
            Logger.error("Fehler beim Aktualisieren der Properties (Mashup)",e);
            e.printStackTrace();
		}
	}
	
	public void debug(List<String> seiten, Konto konto) throws RemoteException {
		SysUtils.debug(SysUtils.getWorkingDir(HibiscusMashup.class), getLongName(), konto.getMeta("zusätzliche Optionen", ""), seiten);
	}
	
	/**
	 * Returns null in the base class, which handlePropertiesChanges treats as nothing to migrate.
	 */
	public List<String[]> getPropertiesChanges(int version)
	{
    	return null;
	}


};
