package de.lannelor.hibiscus.mashup.passport;

/**
 * Interface of the Mashup passport for web-based access to banks.
 */
public interface WebPassport
{
  /**
   * Gives the bank code of the bank.
   * 
   * @return BLZ
   */
  public String getBLZ();

  /**
   * Gives the BIC value of the bank.
   * 
   * @return BIC
   */
  public String getBIC();

  /**
   * gives the URL to the banks login page for connections via web.
   * 
   * @return the Url
   */
  public String getHost();

  /**
   * Gives the username to be used for the login on the banks site.
   * 
   * @return the UserID
   */
  public String getUserId();

  /**
   * Gives the customer ID.
   * 
   * @return the customer ID
   */
  String getCustomerId(int idx);

  /**
   * Gives the customer ID.
   * 
   * @return the Customer Id
   */
  public String getCustomerId();

  /**
   * Gives the name of the bank.
   * 
   * @return name name of the bank
   */
  public String getInstName();

  /**
   * Update the bank code.
   * 
   * @param blz
   *          the new value
   */
  public void setBLZ(String blz);

  /**
   * update the BIC value.
   * 
   * @param bic
   *          the BIC value
   */
  public void setBIC(String bic);

  /**
   * Update the URL to the bank's login page.
   * 
   * @param host
   *          the new value
   */
  public void setHost(String host);

  /**
   * Update the username for the login on the banks page.
   * 
   * @param userid
   *          the new value
   */
  public void setUserId(String userid);

  /**
   * Update the customer ID.
   * 
   * @param customerid
   *          the new value
   */
  public void setCustomerId(String customerid);

  /**
   * Stores all changes back to the passport file
   * 
   * @throws Exception
   */
  public void saveChanges() throws Exception;

  /**
   * Removes all data from RAM.
   */
  public void close();

  /**
   * Lets the user change his password
   * 
   * @throws Exception
   *           if anything goes wrong
   */
  public void changePassphrase() throws Exception;

  /**
   * Saves the Object in the clientData under the given key
   * 
   * @param key
   *          the key
   * @param data
   *          the data
   */
  public void setClientData(String key, Object data);

  /**
   * Gives the Object saved in the clientData under the given key
   * 
   * @param key
   *          the key
   * @return the data
   */
  public Object getClientData(String key);

}
