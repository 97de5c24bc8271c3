/*
 * Implements the PassportHandle contract for a passport that never opens an HBCI connection. open
 * always throws an ApplicationException that names the passport, and the account if there is one.
 * isOpen and callback always return false, and close does nothing. getKonten gathers the accounts
 * assigned across all PIN/TAN Web configurations by going through PinTanWebConfigFactory, so its
 * answer follows the passport files currently on disk.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb.server;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.passports.pintanweb.PinTanWebConfigFactory;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.willuhn.datasource.GenericIterator;
import de.willuhn.jameica.hbci.passport.PassportHandle;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.kapott.hbci.manager.HBCIHandler;
import org.kapott.hbci.passport.HBCIPassport;

/**
 * Handle des Mashup-Passports. PIN/TAN Web ist kein HBCI-Zugang: eine HBCI-Verbindung gibt es
 * nicht, die Konten werden ueber das Web-Backend von Hibiscus Mashup synchronisiert.
 */
public class PassportHandleImpl extends UnicastRemoteObject implements PassportHandle {

	private static final long serialVersionUID = 4528731906021648319L;

	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Used only by open, for the passport name and its account in the error text.
	 */
	private PassportImpl passport = null;

	/**
	 * ct.
	 * 
	 * @param passport der Passport.
	 * @throws RemoteException
	 */
	public PassportHandleImpl(PassportImpl passport) throws RemoteException {
		super();
		this.passport = passport;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.PassportHandle#open()
	 */
	public HBCIHandler open() throws RemoteException, ApplicationException {
		Konto konto = this.passport.getKonto();
		// With no account, the placeholder {1} becomes empty, giving "<name> baut keine
		// HBCI-Verbindung auf."; with an account, it becomes " (<long name>)".
		throw new ApplicationException(i18n.tr("{0} baut keine HBCI-Verbindung auf{1}. Die Konten werden über Hibiscus Mashup synchronisiert.",
				this.passport.getName(), konto == null ? "" : " (" + konto.getLongName() + ")"));
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.PassportHandle#close()
	 */
	public void close() throws RemoteException {
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.PassportHandle#isOpen()
	 */
	public boolean isOpen() throws RemoteException {
		return false;
	}

	/**
	 * Liefert die Konten, die den PIN/TAN Web-Konfigurationen fest zugeordnet sind.
	 * 
	 * @see de.willuhn.jameica.hbci.passport.PassportHandle#getKonten()
	 */
	public Konto[] getKonten() throws RemoteException, ApplicationException {
		List<Konto> konten = new ArrayList<Konto>();
		// May load passport files that are not cached yet, just as the configuration list in the
		// GUI does.
		GenericIterator i = PinTanWebConfigFactory.getConfigs();
		while (i.hasNext()) {
			Konto[] k = ((PinTanWebConfig) i.next()).getKonten();
			// Configs without an assignment (null) add nothing. Duplicates are not removed, so an
			// account assigned to two configs is listed twice.
			for (int j = 0; k != null && j < k.length; j++) {
				konten.add(k[j]);
			}
		}
		return konten.toArray(new Konto[konten.size()]);
	}

	/**
	 * HBCI-Callbacks gibt es hier nicht.
	 * 
	 * @see de.willuhn.jameica.hbci.passport.PassportHandle#callback(org.kapott.hbci.passport.HBCIPassport, int, java.lang.String, int, java.lang.StringBuffer)
	 */
	public boolean callback(HBCIPassport passport, int reason, String msg, int datatype, StringBuffer retData) throws Exception {
		return false;
	}
}
