package de.lannelor.hibiscus.mashup.crossover.callback;

import de.lannelor.hibiscus.mashup.gui.dialogs.NotifyDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.ApiPINDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.AuthDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.BankingAppTransactionDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.CaptchaDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.ImageTANAuthDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.PinDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.PinTanTransactionDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.security.TANAuthDialog;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;

import java.io.InputStream;

import org.eclipse.swt.SWT;

/**
 * Static helpers that either open the plugin's own dialogs or hand the question to the application
 * callback.
 */
public class WebDialogs {
	
	/**
	 * Interner Hinweis-Dialog.
	 * 
	 * @param text
	 */
	public static void notify(String text) throws Exception
	{
		// A null text logs a warning and returns without showing anything, while an empty string
		// still opens the dialog. Every notify, warn and error variant repeats this guard.
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			// The side image tells the kinds apart: info for notify and notifyError, warn for
			// warn, error for error.
			d.setSideImage(SWTUtil.getImage("webdialog-info.png"));
        	d.setTitle(Application.getI18n().tr("Wichtige Information"));
        	d.setText(text);
        	d.open();
	}
	
	/**
	 * Interner Hinweis-Dialog mit Logo.
	 * 
	 * @param text
	 * @param logo
	 */
	public static void notify(String text, String logo) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setSideImage(SWTUtil.getImage("webdialog-info.png"));
			d.setLogoImage(SWTUtil.getImage(logo));
        	d.setTitle(Application.getI18n().tr("Wichtige Information"));
        	d.setText(text);
        	d.open();
	}

	/**
	 * 
	 * Interner Hinweis-Dialog zur Fehlerbehandlung.
	 * 
	 * @param text
	 * @param logo
	 * @throws Exception
	 */
	public static void notifyError(String text, String logo) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setSideImage(SWTUtil.getImage("webdialog-info.png"));
			d.setLogoImage(SWTUtil.getImage(logo));
	        d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Fehlerbehandlung)"));
	        d.setText(text);
	        d.open();
	}
	
	/**
	 * Interner Warn-Dialog.
	 * 
	 * @param text
	 */
	public static void warn(String text) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
	        d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
	        d.setText(text);
	        d.open();
	}
	/**
	 * Interner Warn-Dialog mit Logo.
	 * 
	 * @param text
	 * @param logo
	 */
	public static void warn(String text, String logo) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setLogoImage(SWTUtil.getImage(logo));
			d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
	        d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
	        d.setText(text);
	        d.open();
	}
	
	/**
	 * Interner Fehler-Dialog.
	 * 
	 * @param text
	 */
	public static void error(String text) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setSideImage(SWTUtil.getImage("webdialog-error.png"));
	        d.setTitle(Application.getI18n().tr("Fehler aufgetreten"));
	        d.setText(text);
	        d.open();
	}
	
	/**
	 * Interner Fehler-Dialog mit Logo.
	 * 
	 * @param text
	 * @param logo
	 */
	public static void error(String text, String logo) throws Exception
	{
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		NotifyDialog d = new NotifyDialog(AbstractDialog.POSITION_CENTER);
			d.setLogoImage(SWTUtil.getImage(logo));
			d.setSideImage(SWTUtil.getImage("webdialog-error.png"));
	        d.setTitle(Application.getI18n().tr("Fehler aufgetreten"));
	        d.setText(text);
	        d.open();
	}
		
	/**
	 * Fragt einen Text beim Benutzer ab.
	 * 
	 * @param question
	 * @param labeltext
	 * @return Eingabe des Benutzers
	 */	
	 public static String askText(String question, String labeltext) throws Exception
	 {
		 // Unlike most methods here, this goes through the application callback instead of a
		 // plugin dialog, so the callback decides how the question is shown.
		 return Application.getCallback().askUser(question, labeltext);
	 }
	
	/**
	 * Interner Passworddialog.
	 * 
	 * @param message
	 * @return Eingabe des Benutzers
	 */
	
	public static String askPassword(String message) throws Exception
	{
		String art = "Passwort";
		// setAliasText is a static call, so the label kind is held by the class and not by one
		// dialog. Every method that builds an AuthDialog sets it right before construction.
		AuthDialog.setAliasText(art);
		AuthDialog dialog = new AuthDialog();
		// open() returns an Object. A non-String result makes the cast throw ClassCastException,
		// while null passes through as null.
		String password = (String) dialog.open();
		return password;
	}
	
	/**
	 * Interner Passworddialog.
	 * 
	 * @param minL
	 * @param maxL
	 * @param message
	 * @return Eingabe des Benutzers
	 */
	
	public static String askPassword(int minL, int maxL, String message) throws Exception
	{
		String art = "Passwort"; 
		AuthDialog.setAliasText(art);
		AuthDialog dialog = new AuthDialog();
		dialog.setMinMaxLenght(minL,maxL);
		String password = (String) dialog.open();
		return password;
	}
	
	/**
	 * Interner Antwortdialog.
	 * 
	 * @param message
	 * @return Eingabe des Benutzers
	 */
	
	public static String askAnswer(String message) throws Exception
	{
		String art = "Antwort"; 
		AuthDialog.setAliasText(art);
		AuthDialog dialog = new AuthDialog();
		// The label reads "Antwort: ", built from the same word as the alias text.
		dialog.setLabelText(art+": ");
		dialog.setText(message);
		String answer = (String) dialog.open();
		return answer;
	}
	
	/**
	 * Interner Antwortdialog mit Logo.
	 * 
	 * @param message
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askAnswer(String message, String logoPath) throws Exception
	{
		String art = "Antwort"; 
		AuthDialog.setAliasText(art);
		AuthDialog dialog = new AuthDialog();
		dialog.setLabelText(art+": ");
		dialog.setText(message);
		// The logo path is logged at trace level before it is loaded, so a wrong path can be found
		// in the log.
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String answer = (String) dialog.open();
		return answer;
	}
	
	/**
	 * Interner PIN Dialog.
	 * 
	 * @param minL
	 * @param maxL
	 * @return Eingabe des Benutzers
	 */
	
	public static String askPIN(int minL, int maxL) throws Exception
	{
		PinDialog dialog = new PinDialog();
		dialog.setMinMaxLenght(minL,maxL);
		String pin = (String) dialog.open();
		return pin;
	}

	/**
	 * Interner PIN Dialog mit Logo.
	 * 
	 * @param minL
	 * @param maxL
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	

	public static String askPIN(int minL, int maxL, String logoPath) throws Exception
	{
		PinDialog dialog = new PinDialog();
		dialog.setMinMaxLenght(minL,maxL);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String pin = (String) dialog.open();
		return pin;
	}
	

	/**
	 * Interner API PIN Dialog.
	 * 
	 * @param minL
	 * @param maxL
	 * @return Eingabe des Benutzers
	 */
	
	public static String askApiPIN(int minL, int maxL) throws Exception
	{
		ApiPINDialog dialog = new ApiPINDialog();
		dialog.setMinMaxLenght(minL,maxL);
		String pin = (String) dialog.open();
		return pin;
	}
	
	/**
	 * Interner API PIN Dialog mit Logo.
	 * 
	 * @param minL
	 * @param maxL
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askApiPIN(int minL, int maxL, String logoPath) throws Exception
	{
		ApiPINDialog dialog = new ApiPINDialog();
		dialog.setMinMaxLenght(minL,maxL);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String pin = (String) dialog.open();
		return pin;
	}
	
	/**
	 * Interner TAN Dialog.
	 * 
	 * @param tanArt
	 * @param secText
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askTAN(String tanArt, String secText, String logoPath) throws Exception
	{
		TANAuthDialog dialog = new TANAuthDialog(tanArt, secText);
		// TANs here are fixed at exactly six characters; askSecCode takes the bounds from the
		// caller instead.
		dialog.setMinMaxLenght(6,6);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String tan = (String) dialog.open();
		return tan;
	}
		
	/**
	 * Interner Number Dialog.
	 * 
	 * @param authArt
	 * @param secText
	 * @param minL
	 * @param maxL
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askSecCode(String authArt, String secText, Integer minL, Integer maxL, String logoPath) throws Exception
	{
		TANAuthDialog dialog = new TANAuthDialog(authArt, secText);
		dialog.setMinMaxLenght(minL,maxL);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String code = (String) dialog.open();
		return code;
	}
	
	/**
	 * Interner TAN Dialog for ImageTAN.
	 * 
	 * @param tanArt
	 * @param imageStream
	 * @param secText
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askImageTAN(String tanArt, InputStream imageStream, String secText, String logoPath) throws Exception
	{
		ImageTANAuthDialog dialog = new ImageTANAuthDialog(tanArt, imageStream, secText);
		// Image TANs accept four to ten characters, a wider range than the fixed six of askTAN.
		dialog.setMinMaxLenght(4,10);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String tan = (String) dialog.open();
		return tan;
	}
	
	/**
	 * Interner Number Dialog fuer Auftragsbestaetigung.
	 * 
	 * @param text
	 * @param checkViewSource
	 * @param minL
	 * @param maxL
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	public static String askSecCodeforTransaction(String text, String checkViewSource, Integer minL, Integer maxL, String logoPath)  throws Exception
	{
		PinTanTransactionDialog dialog = new PinTanTransactionDialog(SWT.CENTER);
		dialog.setLabelText("Code: ");
		dialog.setShowPassword(true);
		// Unlike the fixed-length transaction variants, the code length comes from the caller.
		dialog.setMinMaxLenght(minL,maxL);
		dialog.setText(text);
		// checkViewSource is handed on unchanged; this class does not read it.
		dialog.setCheckViewSource(checkViewSource);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String code = (String) dialog.open();
		return code;
	}
	
	/**
	 * Interner PIN Dialog fuer Auftragsbestaetigung.
	 * 
	 * @param text
	 * @param checkViewSource
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askPINforTransaction(String text, String checkViewSource, String logoPath) throws Exception
	{
		PinTanTransactionDialog dialog = new PinTanTransactionDialog(SWT.CENTER);
		dialog.setLabelText("PIN: ");
		dialog.setShowPassword(true);
		// Transaction PINs are fixed at exactly four characters, unlike askPIN, where the caller
		// sets the range.
		dialog.setMinMaxLenght(4,4);
		dialog.setText(text);
		dialog.setCheckViewSource(checkViewSource);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String pin = (String) dialog.open();
		return pin;
	}

	/**
	 * Interner mTAN Dialog fuer Auftragsbestaetigung.
	 * 
	 * @param text
	 * @param checkViewSource
	 * @param logoPath
	 * @return Eingabe des Benutzers
	 */
	
	public static String askMTANforTransaction(String text, String checkViewSource, String logoPath) throws Exception
	{
		PinTanTransactionDialog dialog = new PinTanTransactionDialog(SWT.CENTER);
		dialog.setLabelText("mTAN: ");
		dialog.setShowPassword(true);
		// Exactly six characters, the same length askTAN uses.
		dialog.setMinMaxLenght(6,6);
		dialog.setText(text);
		dialog.setCheckViewSource(checkViewSource);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		String mTAN = (String) dialog.open();
		return mTAN;
	}
	
	
	/**
	 * Interner Dialog fuer Auftragsbestaetigung per Banking-App.
	 * 
	 * @param text
	 * @param checkViewSource
	 * @param logoPath
	 */
	
	public static void askBankingAppforTransaction(String text, String checkViewSource, String logoPath) throws Exception
	{
		// With null text no dialog opens and the method returns normally, so the caller cannot
		// tell this case apart from a shown dialog.
		if (text == null) {
			Logger.warn("no text to be displayed for user notification");
			return;
		}
		BankingAppTransactionDialog dialog = new BankingAppTransactionDialog(SWT.CENTER);
		dialog.setText(text);
		dialog.setCheckViewSource(checkViewSource);
		Logger.trace("logoPath: "+logoPath);
		dialog.setLogoImage(SWTUtil.getImage(logoPath));
		// The result of open() is discarded.
		dialog.open();
	}
	
	 /**
	  * Asks a yes/no question through the application callback like askText; the boolean comes
	  * straight from askUser.
	  */
	 public static boolean askYesNo(String question) throws Exception
	 {
		 return Application.getCallback().askUser(question);
	 }
	
	 /**
	  * Interner Dialog fuer Captcha-Check
	  * @param imageStream
	  * @return Eingabe des Benutzers
	  */
	 
	 public static String askCaptcha(InputStream imageStream) throws Exception
	 {
		 // The image arrives as a stream that this class neither reads nor closes, so closing it
		 // is left to the caller.
		 CaptchaDialog captchaInput = new CaptchaDialog(imageStream, AbstractDialog.POSITION_CENTER);
		 String userCaptchaInput = (String) captchaInput.open();
		 return userCaptchaInput;
	 }
	 
	 /**
	  * Same as askCaptcha(InputStream), plus a logo loaded from logoPath.
	  */
	 public static String askCaptcha(InputStream PictureStream, String logoPath) throws Exception
	 {
		 CaptchaDialog captchaInput = new CaptchaDialog(PictureStream, AbstractDialog.POSITION_CENTER);
		 captchaInput.setLogoImage(SWTUtil.getImage(logoPath));
		 String userCaptchaInput = (String) captchaInput.open();
		 return userCaptchaInput;
	 }
	
}
