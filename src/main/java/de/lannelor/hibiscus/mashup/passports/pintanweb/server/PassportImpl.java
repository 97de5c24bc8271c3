package de.lannelor.hibiscus.mashup.passports.pintanweb.server;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.passports.pintanweb.PinTanWebConfigFactory;
import de.lannelor.hibiscus.mashup.passports.pintanweb.View;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.MashupPassport;
import de.willuhn.datasource.GenericIterator;
import de.willuhn.jameica.hbci.passport.Configuration;
import de.willuhn.jameica.hbci.passport.PassportHandle;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.I18N;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementierung des Mashup-Passports ("PIN/TAN Web").
 */
public class PassportImpl extends UnicastRemoteObject implements
		MashupPassport {
	/**
	 * ID fuer die Serialisierung.
	 */
	private static final long serialVersionUID = -2821379247014830579L;

	/**
	 * Resolved once when the class loads, so the HibiscusMashup plugin must already be registered
	 * with the plugin loader.
	 */
	private static final I18N i18n = Application
			.getPluginLoader().getPlugin(HibiscusMashup.class)
			.getResources().getI18N();

	/**
	 * Stays null until init is called, so getKonto returns null before that.
	 */
	private Konto konto = null;

	/**
	 * ct.
	 * 
	 * @throws RemoteException
	 */
	public PassportImpl() throws RemoteException {
		super();
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#getName()
	 */
	public String getName() throws RemoteException {
		return i18n.tr("PIN/TAN Web (non-HBCI)");
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#getInfo()
	 */
	public String getInfo() throws RemoteException {
		// The configurations are read from the factory again on every call.
		GenericIterator i = PinTanWebConfigFactory.getConfigs();
		return i18n.tr("vorhandene PIN/TAN Web-Konfigurationen: {0}",
				Integer.toString(i.size()));
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#getConfigurations()
	 */
	@SuppressWarnings("unchecked")
	public List<? extends Configuration> getConfigurations()
			throws RemoteException {
		GenericIterator i = PinTanWebConfigFactory.getConfigs();
		List<Configuration> configs = new ArrayList<Configuration>();
		while (i.hasNext()) {
			// Every element the factory yields must be a Configuration, or this cast fails at run
			// time.
			configs.add((Configuration) i.next());
		}
		return configs;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#getConfigDialog()
	 */
	public Class<View> getConfigDialog() throws RemoteException {
		return View.class;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#init(de.willuhn.jameica.hbci.rmi.Konto)
	 */
	public void init(Konto konto) throws RemoteException {
		this.konto = konto;
	}

	/**
	 * @see de.willuhn.jameica.hbci.passport.Passport#getHandle()
	 */
	public PassportHandle getHandle() throws RemoteException {
		// Each call builds a new handle bound to this passport.
		return new PassportHandleImpl(this);
	}

	/**
	 * Liefert das Konto, fuer welches dieser Passport aktuell verwendet wird.
	 * 
	 * @return das Konto, fuer welches dieser Passport aktuell verwendet wird.
	 */
	protected Konto getKonto() {
		return this.konto;
	}

}
