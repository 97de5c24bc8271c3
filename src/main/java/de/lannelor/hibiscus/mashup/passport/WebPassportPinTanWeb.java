package de.lannelor.hibiscus.mashup.passport;

import de.lannelor.hibiscus.mashup.manager.WebPassportUtils;
import de.willuhn.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Mashup passport for banks using PIN/TAN/Web.<br>
 * The passport data is stored encrypted in a file.
 */
public class WebPassportPinTanWeb extends AbstractPinTanWebPassport {
  
  private static final long serialVersionUID = 1606811919800511456L;
  private String filename;
  private SecretKey passportKey;
  private static final byte[] CIPHER_SALT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00 }; /* Salt */
  private static final int CIPHER_ITERATIONS = 987; /* Iteration count */

  /**
   * Constructor.
   * 
   * @param init
   *          the handle
   * @param dummy
   */
  public WebPassportPinTanWeb(Object init, int dummy) {
    super(init);
  }

  /**
   * Constructor.
   * 
   * @param init
   *          the handle
   * @throws Exception
   */
  public WebPassportPinTanWeb(Object init) throws Exception {
    this(init, 0);
    try {
      String header = "client.passport.PinTanWeb.";
      String fname = WebPassportUtils.getParam(header + "filename");
      if (fname == null) {
        Logger.debug("hier mal die Meldung: client.passport.PinTanWeb.filename must not be null");
      }

      boolean loadFromFile = WebPassportUtils.getParam(header + "init", "1").equals("1");
      if (fname == null) {
        throw new NullPointerException("client.passport.PinTanWeb.filename must not be null");
      }

      Logger.debug("loading passport data from file (filename):  " + fname);
      setFileName(fname);

      if (loadFromFile) {
        Logger.debug("loading data from file " + fname);

        if (!(new File(fname)).canRead()) // Datei nicht vorhanden?
        {
          Logger.warn("have to create new passport file");
          askForMissingData(true, true, true, true, true, true);
          saveChanges();

        }

        ObjectInputStream o = null;
        FileInputStream in = null;

        try {
          int retries = Integer.parseInt(WebPassportUtils.getParam("client.retries.passphrase", "3"));

          while (true) {
            if (passportKey == null) {
              passportKey = calculatePassportKey(/* forSaving= */false);
            }
            PBEParameterSpec paramspec = new PBEParameterSpec(CIPHER_SALT, CIPHER_ITERATIONS);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, passportKey, paramspec);

            o = null;
            in = new FileInputStream(fname);

            try {
              o = new ObjectInputStream(new CipherInputStream(in, cipher));
            }
            catch (StreamCorruptedException e) {
              // falsches Passwort, wir versuchen es nochmal.
              in.close();
              passportKey = null;
              --retries;
              if (retries <= 0) {
                throw new Exception("InvalidPassphraseException");
              }
            }
            if (o != null) {
              break;
            }
          }

          setBLZ((String) o.readObject());
          setBIC((String) o.readObject());
          setHost((String) o.readObject());
          setUserId((String) o.readObject());
          setCustomerId((String) o.readObject());

        }
        catch (Exception e) {
          throw new Exception("*** loading of passport file failed ***", e);
        }
        finally {
          try {
            if (o != null) {
              o.close();
            }
            else if (in != null) {
              in.close();
            }
          }
          catch (Exception e) {
            Logger.error(e.getMessage());
          }
        }
      }

    }
    catch (Exception ex) {
      String error = "Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(ex);
      throw new Exception(error, ex);
    }
  }
  
  public String getFileName()
  {
    return filename;
  }
  
  public void setFileName(String filename)
  {
    this.filename = filename;
  }
  
  
  
  /**
   * Entfernt das Passwort aus dem Arbeitsspeicher.
   */
  public void resetPassphrase() {
    passportKey = null;
  }
  
  
  
  /** Stores all changes back to the passport file */
  public void saveChanges() throws Exception {
    try {
      Logger.debug("WebPassportPinTanWeb (saveChanges) - started");
      if (passportKey == null) {
        passportKey = calculatePassportKey(/* forSaving= */true);
      }
      Logger.debug("WebPassportPinTanWeb (saveChanges) - passport key ready");
      PBEParameterSpec paramspec = new PBEParameterSpec(CIPHER_SALT, CIPHER_ITERATIONS);
      Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
      cipher.init(Cipher.ENCRYPT_MODE, passportKey, paramspec);

      Logger.debug("WebPassportPinTanWeb (saveChanges) - cipher ready");
      
      File passportfile = new File(this.getFileName());
      Logger.debug("MashupPassport-File Dateiname des MashupPassport der nun auf der Festplatte gespeichert werden soll: " + passportfile.toString());
      File directory = passportfile.getAbsoluteFile().getParentFile();
      String prefix = passportfile.getName() + "_";
      
      File tempfile = File.createTempFile(prefix, "", directory);
      Logger.debug("WebPassportPinTanWeb (saveChanges) - temp file created");
      
      ObjectOutputStream o = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(tempfile), cipher));
      try {
        o.writeObject(getBLZ());
        o.writeObject(this.getBIC());
        o.writeObject(this.getHost());
        o.writeObject(this.getUserId());
        o.writeObject(this.getCustomerId());

        Logger.debug("WebPassportPinTanWeb (saveChanges) - passport data written");
      }
      finally {
        o.close();
      }

      passportfile.delete();
      tempfile.renameTo(passportfile);
    }
    catch (Exception ex) {
      String error = "*** saving of passport file failed ***" + ExceptionUtils.getStackTrace(ex);
      throw new Exception(error, ex);
    }
  }
  
  /**
   * Signs the message.
   * 
   * @param data
   *          the data to sign
   * @return data
   */
  public byte[] hash(byte[] data) {
    return data;
  }

  /**
   * Removes the padding from the plain message; no real encryption takes place.
   * 
   * @param plainMsg
   *          the message to encrypt.
   * @return an empty key and the unpadded message
   * @throws Exception
   */
  public byte[][] encrypt(byte[] plainMsg) throws Exception {
    try {
      // Message un-padden: Anzahl Bytes msg[-1] am Ende abschneiden
      // Erzeugt implizit eine (ISO-8859-1)-Repraesentierung der Bytefolge
      int padLength = plainMsg[plainMsg.length - 1];
      byte[] encrypted = new String(plainMsg, 0, plainMsg.length - padLength, "ISO-8859-1").getBytes("ISO-8859-1");
      return new byte[][] { new byte[8], encrypted };
    }
    catch (Exception e) {
      throw new Exception("*** encrypting message failed", e);
    }
  }

  /**
   * Appends a padding byte to the message; no real decryption takes place.
   * 
   * @param cryptedKey
   *          the key (not used)
   * @param cryptedMsg
   *          the message
   * @return decrypted data
   * @throws Exception
   */
  public byte[] decrypt(byte[] cryptedKey, byte[] cryptedMsg) throws Exception {
    try {
      // Message-Padding anhaengen: ein Byte mit dem Wert 1
      return new String(new String(cryptedMsg, "ISO-8859-1") + '\u0001').getBytes("ISO-8859-1");
    }
    catch (Exception e) {
      throw new Exception("*** decrypting of message failed", e);
    }
  }

  /**
   * Close and reset the passport
   */
  @Override
  public void close() {
    super.close();
    passportKey = null;
  }
}
