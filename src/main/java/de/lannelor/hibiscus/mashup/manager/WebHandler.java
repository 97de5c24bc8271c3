/*
 * Wraps one web passport for the length of a web login session: the constructor checks and casts
 * it, getPassport hands it out, and close shuts it and drops the reference.
 */
package de.lannelor.hibiscus.mashup.manager;

import de.lannelor.hibiscus.mashup.passport.WebPassport;
import de.lannelor.hibiscus.mashup.passport.WebPassportInternal;
import de.willuhn.logging.Logger;

/**
 * Represents the connection to the web login.
 */
public final class WebHandler
{

  private WebPassportInternal passport;
  
  /**
   * Connects the passport with this instance of WebHandler
   * 
   * @param passport
   *            the Mashup Passport
   * @throws Exception
   */
  public WebHandler(WebPassport passport) throws Exception
  {
    // Every failure in the block below, the null check included, is rethrown as one Exception. For
    // a null passport the message becomes "EXCMSG_CANT_CREATE_HANDLE: EXCMSG_PASSPORT_NULL".
    try
    {
      if (passport == null)
      {
        throw new Exception("EXCMSG_PASSPORT_NULL");
      }
      
      // A passport that does not also implement WebPassportInternal fails this cast and is
      // reported through the catch below.
      this.passport = (WebPassportInternal) passport;
    }
    catch (Exception e)
    {
      throw new Exception("EXCMSG_CANT_CREATE_HANDLE: " + e.getMessage());
    }
  }

  /**
   * Gives the passport of this handle.
   * 
   * @return the passport
   */
  public WebPassport getPassport() 
  {
    return passport ;
  }


  /**
   * Ends the connection to the Web login and destroys the handler for it.
   */
  public void close()
  {

    if (passport != null)
    {
      try
      {
        passport.close();
      }
      catch (Exception e)
      {
        Logger.error(e.getMessage());
      }
    }


    // Cleared even when passport.close failed, so a second close does nothing and getPassport
    // returns null from then on.
    passport = null;
  }
}
