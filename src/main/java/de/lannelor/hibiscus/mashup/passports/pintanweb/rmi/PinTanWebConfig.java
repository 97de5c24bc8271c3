/*
 * Remote contract for one web banking connection setup. It joins the datasource object and
 * passport configuration contracts with typed accessors for the setup's name, bank code, BIC, URL,
 * login identifiers, assigned accounts and free-form properties. It also gives access to the
 * setup's backing file and its WebPassport.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb.rmi;

import de.lannelor.hibiscus.mashup.passport.WebPassport;
import de.willuhn.datasource.GenericObject;
import de.willuhn.jameica.hbci.passport.Configuration;
import de.willuhn.jameica.hbci.rmi.Konto;

import java.rmi.RemoteException;

public interface PinTanWebConfig extends GenericObject, Configuration
{
  
  public String getBezeichnung() throws RemoteException;

  public String getBLZ() throws RemoteException;
  
  /**
   * PinTanWebConfigImpl returns null here, not an empty array, when no accounts are assigned, so
   * callers must check for null.
   */
  public Konto[] getKonten() throws RemoteException;
  
  public void setKonten(Konto[] konten) throws RemoteException;

  public String getURL() throws RemoteException;
  
  public void setURL(String url) throws RemoteException;
  
	public String getCustomerId() throws RemoteException;

	public void setCustomerId(String customerId) throws RemoteException;
	
	public String getUserId() throws RemoteException;
	
	public void setUserId(String userId) throws RemoteException;

	public void setBLZ(String blz) throws RemoteException;

	public String getFilename() throws RemoteException;

	public WebPassport getPassport() throws RemoteException;
	
	public void setBezeichnung(String bezeichnung) throws RemoteException;

	public void setCustomProperty(String property, String value)throws RemoteException;
	
	public String getCustomProperty(String property) throws RemoteException;
	
	public String getBIC() throws RemoteException;

	public void setBIC(String bic) throws RemoteException;

}
