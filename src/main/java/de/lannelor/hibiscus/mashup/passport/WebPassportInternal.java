package de.lannelor.hibiscus.mashup.passport;

import java.util.Properties;

/**
 * Internal interface of the web passport.
 */
public interface WebPassportInternal extends WebPassport 
{
  /**
   * Gives the passport type, e.g. 'PinTanWeb'.
   * 
   * @return the type
   */
  public String getPassportTypeName();

  /**
   * Signs the message.<br>
   * Normally the return is the given parameter.
   * 
   * @param hashdata
   *          the data to sign
   * 
   * @return <b>data</b> or <b>null</b>
   */
  public byte[] hash(byte[] hashdata);

  /**
   * Encrypts the plain message.
   * 
   * @param plainMsg
   *          the message to encrypt.
   * @return cipher message
   * @throws Exception
   */
  public byte[][] encrypt(byte[] plainMsg) throws Exception;

  /**
   * Decrypts the given message.
   * 
   * @param cryptKey
   *          the key
   * @param cryptData
   *          key encoded message
   * @return decrypted data
   * @throws Exception
   */
  public byte[] decrypt(byte[] cryptKey, byte[] cryptData) throws Exception;

  /**
   * Get the passport params where the segment versions are stored
   * 
   * @return the params
   */
  public Properties getParamSegmentNames();

  /**
   * Saves data within the passport object.
   * 
   * @param key
   *          Key to find the data
   * @param data
   *          the data
   */
  public void setPersistentData(String key, Object data);

  /**
   * Gives the persistent data for this object.
   * 
   * @param key
   *          the key
   * @return persistent data for the key
   */
  public Object getPersistentData(String key);

  /**
   * Removes the passphrase from the RAM
   */
  public void resetPassphrase();

  /**
   * Checks if the passport is in an anonymous state.
   * 
   * @return true if yes, else false
   */
  public boolean isAnonymous();
}
