package de.lannelor.hibiscus.mashup.gui.controller;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.gui.action.BrowseURL;
import de.lannelor.hibiscus.mashup.gui.wizards.AccountCreator;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * /*"AccountAssistantControls" stellt GUI-Elemente für Controls im Supported-"AccountAssistant" Dialog bereit.
 * 
 * 
 */
public class AccountAssistantControls {

	/** Bankseite-URL für das BrowseURL-Feld im Austässchdialog */
	private static String AD_URL = null;

	/** Bankbezeichnung für die Beschreibung des Logos und Label ohne Logo */
	private static String DESCRIPTION = null;

	/** Internen Pfad auf das Logo definieren */
	private static String LOGO_PATH = null;

	/** Flexible Bezeichnung für Buttons des AccountAssistanten */
	private static String BUTTONTEXT = null;

	/**
	 * /*"AccountAssistantControls.getAccountLogoLabel" Label mit Logo oder ohne für die Instutsliste "institutsComposite" zusammenbauen.
	 * 
	 * @param banksComposite Composite für Kontoarten/Kontofelder des Institutes im Dialog
	 * @param instituteOptions private Klasse zum lesen mit institutsspezifischen Parametern
	 * @return Label Label with Logo or withoutfor institutslist
	 * 
	 */
	public static Label getAccountLogoLabel(final Composite banksComposite, final Class<?> instituteOptions) {

		/** Angabe der Bankbezeichnung reinitialisieren */
		DESCRIPTION = null;

		/** Angabe des Logo-Pfades reinitialisieren */
		LOGO_PATH = null;

		Object options = null;

		try {
			options = instituteOptions.getDeclaredConstructor().newInstance();
		}
		catch (Exception error) {
			Logger.error("Parameter dieses Instituts konnten nicht initalisiert werden; Institut wird ausgelassen; Fehlermeldung:", error);
		}

		/*"AccountAssistantControls" Angabe der detaillierten Bankbezeichnung des Institutes aus institutsspezifischer Klasse auslesen */
		try {
			// If the constructor call above failed, options is still null, so this line
			// throws, the exception is caught, and DESCRIPTION falls back to the error text below.
			final Field fieldDeclaration = options.getClass().getDeclaredField("LONG_NAME");
			fieldDeclaration.setAccessible(true);
			// Passing a String as the target only works because LONG_NAME is a static field; for
			// an instance field get() would throw, and the catch would leave DESCRIPTION unset.
			DESCRIPTION = (String) fieldDeclaration.get(new String());
		}
		catch (Exception error) {
			Logger.error("'LONG_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		/* Fehlerabfrage, ob im Parameter "LONG_NAME" der private-Klasse ein Text steht */
		if (StringCharUtils.isNullOrEmptyOrNothing(DESCRIPTION)) DESCRIPTION = "Abfragefehler 'LONG_NAME' #null";

		/*"AccountAssistantControls" Angabe des Logo-Pfades des Institutes aus institutsspezifischer Klasse auslesen */
		try {
			final Field fieldDeclaration = options.getClass().getDeclaredField("LOGO_PATH");
			fieldDeclaration.setAccessible(true);
			LOGO_PATH = (String) fieldDeclaration.get(new String());
		}
		catch (Exception error) {
			Logger.error("'LOGO_PATH' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		/* Fehlerabfrage, ob im Parameter "LOGO_PATH" der private-Klasse ein Text steht */
		if (StringCharUtils.isNullOrEmptyOrNothing(LOGO_PATH)) LOGO_PATH = "Abfragefehler 'LOGO_PATH' #null";

		/**
		 * Logo-Label auf [banksComposite]; ein Klick öffnet die Seite des Institutes
		 */
		final Label imageBankLogo = new Label(banksComposite, SWT.CENTER);
		imageBankLogo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {

				// This is reset on each click; the URL is read from a fresh instance at click
				// time, not when the label is built.
				AD_URL = null;

				/** zu verwendene Banken-URL auslesen */
				try {
					final Object options = instituteOptions.getDeclaredConstructor().newInstance();

					final Field fieldDeclaration = options.getClass().getDeclaredField("AD_URL");
					fieldDeclaration.setAccessible(true);
					AD_URL = (String) fieldDeclaration.get(new String());
				}
				catch (Exception error) {
					Logger.error("'AD_URL' konnte nicht gelesen werden; Fehlermeldung:", error);
				}

				/* Fehlerabfrage, ob im Parameter "AD_URL" der private-Klasse ein Text steht */
				if (StringCharUtils.isNullOrEmptyOrNothing(AD_URL)) AD_URL = "Abfragefehler 'AD_URL' #null";

				/** Internetseite mit der abgespeicherten URL öffnen */
				try {
					// The placeholder text contains spaces, so new URI rejects it and the click
					// ends in the log entry below instead of opening a browser.
					BrowseURL.browse(new URI(AD_URL));
				}
				catch (URISyntaxException error) {
					Logger.error("URL-Syntax fehlerhaft:\n", error);
				}
			}
		});
		imageBankLogo.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		imageBankLogo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// The tooltip keeps the string read above even when a later call changes DESCRIPTION.
		imageBankLogo.setToolTipText(DESCRIPTION);
		imageBankLogo.setImage(SWTUtil.getImage(LOGO_PATH));
		imageBankLogo.setBackground(SWTResourceManager.getColor(255, 255, 255));

		return imageBankLogo;
	}

	/**
	 * /*"AccountAssistantControls.getAccountDescriptionLabel" Label ohne Logo für die Instutsliste "institutsComposite" zusammenbauen.
	 * 
	 * @param banksComposite Composite für Kontoarten/Kontofelder des Institutes im Dialog
	 * @param instituteOptions private Klasse zum lesen mit institutsspezifischen Parametern
	 * @param boundsWith Breite des aktuell verwendeten Monitors
	 * @return Label with banknames for institutslist
	 * 
	 */
	public static Label getAccountDescriptionLabel(final Composite banksComposite, final Class<?> instituteOptions, final int boundsWith) {

		/** Schriftart definieren */
		String labelFont = null;

		/** Schriftgröße definieren */
		int labelTextSize = 0;

		// An OS matching none of the first branches gets the font of Linux. On Windows, widths up to
		// 1920 give 11 pt and wider ones give 9 pt.
		if (System.getProperty("os.name").contains("Mac")) {
			labelFont = "Open Sans";
			labelTextSize = 14;
		}
		else if (System.getProperty("os.name").contains("Win") && boundsWith <= 1920) {
			labelFont = "Open Sans";
			labelTextSize = 11;
		}
		else if (System.getProperty("os.name").contains("Win") && boundsWith > 1920) {
			labelFont = "Open Sans";
			labelTextSize = 9;
		}
		else if (System.getProperty("os.name").contains("Linux") && boundsWith <= 1920) {
			labelFont = "Open Sans";
			labelTextSize = 12;
		}
		else {
			labelFont = "Open Sans";
			labelTextSize = 12;
		}

		/** Angabe der Bankbezeichnung reinitialisieren */
		DESCRIPTION = null;

		/*"AccountAssistantControls" Angabe der Bankbezeichnung des Institutes aus institutsspezifischer Klasse auslesen */
		try {
			final Object options = instituteOptions.getDeclaredConstructor().newInstance();

			final Field fieldDeclaration = options.getClass().getDeclaredField("LONG_NAME");
			fieldDeclaration.setAccessible(true);
			DESCRIPTION = (String) fieldDeclaration.get(new String());
		}
		catch (Exception error) {
			Logger.error("'LONG_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		/** Label */
		final Label lblBankDescription = new Label(banksComposite, SWT.CENTER);
		// The white background matches the logo label, so both kinds of entry look alike in the
		// list.
		lblBankDescription.setBackground(SWTResourceManager.getColor(255, 255, 255));
		lblBankDescription.setForeground(SWTResourceManager.getColor(0, 0, 0));
		lblBankDescription.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblBankDescription.setToolTipText(DESCRIPTION);
		lblBankDescription.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NORMAL));
		lblBankDescription.setText(DESCRIPTION);

		return lblBankDescription;
	}

	/**
	 * /*"AccountAssistantControls.getCreateAccountButton" Button für die Eröffnung des Hibiscus-Kontoassistenten.
	 * 
	 * @param shell Shell des AccountAssistant-Dialoges
	 * @param banksComposite Composite für Kontoarten/Kontofelder des Institutes im Dialog
	 * @param instituteOptions private Klasse des betreffenden Institutes
	 * @param buttonArt Typauswahl 1 erste Kontoart ("ACCOUNTTYPE1"); 2 Kreditkartenkonto; 3 zweite Kontoart ("ACCOUNTTYPE2")
	 * @param display Display für den aktuellen Monitor
	 * @return Composite mit dem Button für den Hibiscus-Kontoassistenten
	 */
	public static Composite getCreateAccountButton(final Shell shell, final Composite banksComposite, final Class<?> instituteOptions, final int buttonArt,
			final Display display) {

		/**
		 * Schriftart definieren
		 */
		final Rectangle bounds = display.getBounds();
		final int boundsWith = bounds.x;

		String buttonFont = null;

		/** Schriftgröße definieren */
		int buttonTextSize = 0;

		// Every branch uses the system font name; only the Mac size differs, with 11 pt against 10
		// pt.
		if (System.getProperty("os.name").contains("Mac")) {
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			buttonTextSize = 11;
		}
		else if (System.getProperty("os.name").contains("Win") && boundsWith <= 1920) {
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			buttonTextSize = 10;
		}
		else if (System.getProperty("os.name").contains("Win") && boundsWith > 1920) {
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			buttonTextSize = 10;
		}
		else if (System.getProperty("os.name").contains("Linux") && boundsWith <= 1920) {
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			buttonTextSize = 10;
		}
		else {
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			buttonTextSize = 10;
		}

		/** Angabe der Bankbezeichnung reinitialisieren */
		DESCRIPTION = null;

		/** Buttontext reinitialisieren */
		BUTTONTEXT = null;

		/** Kontoart-Bezeichnung reinitialisieren */
		String accountType1 = null;

		/** Kontoart-Bezeichnung reinitialisieren */
		String accountType2 = null;

		/** Auswahl-Button je nach Kontoart flexibel ändern */
		if (buttonArt == 1) {

			/*"AccountAssistantControls" Angabe der Kontoartbezeichnung des Institutes aus institutsspezifischer Klasse auslesen */
			try {
				// The field is read from the Class itself without creating an instance, which
				// requires ACCOUNTTYPE1 to be static.
				final Field fieldDeclaration = instituteOptions.getDeclaredField("ACCOUNTTYPE1");
				fieldDeclaration.setAccessible(true);
				accountType1 = (String) fieldDeclaration.get(new String());
			}
			catch (Exception error) {
				Logger.error("Erste Account-Art 'ACCOUNTTYPE1' konnte nicht gelesen werden; Fehlermeldung:", error);
			}

			/**
			 * Vorwort für den Anfang des Buttontextes: "Neue " für Karten (nicht für Kartenkonten), sonst "Neues "
			 */
			String vorWort = "Neues ";
			// The check is case-sensitive. "Kreditkarte" gives "Neue Kreditkarte",
			// "Kreditkartenkonto" gives "Neues Kreditkartenkonto" and "Girokonto" gives "Neues
			// Girokonto".
			if (accountType1.contains("karte") && !accountType1.contains("kartenkonto")) vorWort = "Neue ";
			BUTTONTEXT = vorWort + accountType1;
		}
		else if (buttonArt == 2) {
			// Type 2 reads no field; any buttonArt other than 1, 2 or 3 leaves BUTTONTEXT null.
			BUTTONTEXT = "Neues Kreditkartenkonto";
		}
		else if (buttonArt == 3) {
			/*"AccountAssistantControls" Angabe der Kontoartbezeichnung des Institutes aus institutsspezifischer Klasse auslesen */
			try {
				final Field fieldDeclaration = instituteOptions.getDeclaredField("ACCOUNTTYPE2");
				fieldDeclaration.setAccessible(true);
				accountType2 = (String) fieldDeclaration.get(new String());
			}
			catch (Exception error) {
				Logger.error("Zweite Account-Art 'ACCOUNTTYPE2' konnte nicht gelesen werden; Fehlermeldung:", error);
			}

			/**
			 * Vorwort für den Anfang des Buttontextes: "Neue " für Karten (nicht für Kartenkonten), sonst "Neues "
			 */
			String vorWort = "Neues ";
			// Same wording rule as for the first account type.
			if (accountType2.contains("karte") && !accountType2.contains("kartenkonto")) vorWort = "Neue ";
			BUTTONTEXT = vorWort + accountType2;
		}

		/**
		 * "AccountAssistantControls" Angabe des Tooltip-Textes des Institutes aus institutsspezifischer Klasse auslesen
		 */
		try {
			final Field fieldDeclaration = instituteOptions.getDeclaredField("LONG_NAME");
			fieldDeclaration.setAccessible(true);
			DESCRIPTION = (String) fieldDeclaration.get(new String());
		}
		catch (Exception error) {
			Logger.error("'LONG_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		/**
		 * Button-Box für den Kontoassistenten auf [banksComposite]
		 **/
		final Composite comButtonBox = new Composite(banksComposite, SWT.BORDER);
		// Box and label share the grey 102,102,102, and the track listeners darken both to
		// 51,51,51 on hover.
		comButtonBox.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		comButtonBox.setForeground(SWTResourceManager.getColor(102, 102, 102));
		comButtonBox.setBackground(SWTResourceManager.getColor(102, 102, 102));
		comButtonBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		final GridLayout gl_comButtonBox = new GridLayout();
		gl_comButtonBox.numColumns = 1;
		comButtonBox.setLayout(gl_comButtonBox);

		/** Text-Label für Kontoassitent-Button */
		final Label lblBottonText = new Label(comButtonBox, SWT.FLAT);
		lblBottonText.setToolTipText("Ein neues Hibiscus-Konto für ein '" + BUTTONTEXT + "' der " + "'" + DESCRIPTION + "'" + " anlegen");
		lblBottonText.setText(BUTTONTEXT);
		lblBottonText.setFont(SWTResourceManager.getFont(buttonFont, buttonTextSize, SWT.NORMAL));
		lblBottonText.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblBottonText.setBackground(SWTResourceManager.getColor(102, 102, 102));
		final GridData gd_lblButtonText = new GridData(GridData.FILL_BOTH);
		gd_lblButtonText.verticalAlignment = SWT.CENTER;
		gd_lblButtonText.horizontalAlignment = SWT.CENTER;
		lblBottonText.setLayoutData(gd_lblButtonText);
		lblBottonText.pack();

		// The listener copies BUTTONTEXT, the institute class and the type into its own fields
		// when it is built, because the static BUTTONTEXT is overwritten by the next button this
		// method creates.
		lblBottonText.addMouseListener(new MouseAdapter() {

			/** Text des Buttons */
			private String btnText = BUTTONTEXT;

			private Class<?> optionsClass = instituteOptions;

			private int accountArt = buttonArt;

			@Override
			public void mouseDown(final MouseEvent e) {

				// The assistant shell is disposed first. The wizard is queued with asyncExec, so
				// it opens after this mouse event returns and is parented to the main GUI shell
				// instead of the disposed one.
				try {
					SWTUtil.disposeChildren(shell);
					shell.close();
					shell.dispose();
				}
				catch (Exception error) {
					Logger.error("Closing the newAccountWizard-Shell failed:\n", error);
				}

				/** Dialog eröffnen des Institutes */
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						String alias = null;

						try {
							final Field fieldDeclaration = optionsClass.getDeclaredField("SHORT_NAME");
							fieldDeclaration.setAccessible(true);
							alias = (String) fieldDeclaration.get(new String());
						}
						catch (Exception error) {
							Logger.error("'SHORT_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
						}

						// The placeholder only feeds the error message below.
						if (StringCharUtils.isNullOrEmptyOrNothing(alias)) alias = "Abfragefehler 'SHORT_NAME' #null";

						final AccountCreator createAccountDialog = new AccountCreator(GUI.getShell(), SWT.PRIMARY_MODAL);

						try {

							/** alles Instituts-relevante an die AccountCreator weitergeben */
							AccountCreator.setInstitutOptionsClass(optionsClass);
							// Institute class, type and header text are handed to AccountCreator
							// before open() is called.
							AccountCreator.setAccountArtIdent(accountArt);
							AccountCreator.setAccountArtHeader(btnText);
							createAccountDialog.open();
						}
						catch (OperationCanceledException oce) {
							Logger.info(oce.getMessage());
						}
						catch (Exception er) {
							Logger.error("error while opening create-" + alias + " dialog", er);
						}
					}
				});
			}
		});

		// SWT delivers mouse events to the widget under the pointer, not to its parent, so the
		// label and the box each carry the same hover and click listeners to act as one button.
		lblBottonText.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(final MouseEvent e) {
				lblBottonText.setBackground(SWTResourceManager.getColor(51, 51, 51));
				comButtonBox.setBackground(SWTResourceManager.getColor(51, 51, 51));
			}

			@Override
			public void mouseExit(final MouseEvent e) {
				lblBottonText.setBackground(SWTResourceManager.getColor(102, 102, 102));
				comButtonBox.setBackground(SWTResourceManager.getColor(102, 102, 102));
			}
		});

		// Same handler as on the label, for clicks on the box area around the text.
		comButtonBox.addMouseListener(new MouseAdapter() {

			/** Text des Buttons */
			private String btnText = BUTTONTEXT;

			private Class<?> optionsClass = instituteOptions;

			private int accountArt = buttonArt;

			@Override
			public void mouseDown(final MouseEvent e) {

				try {
					SWTUtil.disposeChildren(shell);
					shell.close();
					shell.dispose();
				}
				catch (Exception error) {
					Logger.error("Closing the newAccountWizard-Shell failed:\n", error);
				}

				/** Dialog eröffnen des Institutes */
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						String alias = null;

						try {
							final Field fieldDeclaration = optionsClass.getDeclaredField("SHORT_NAME");
							fieldDeclaration.setAccessible(true);
							alias = (String) fieldDeclaration.get(new String());
						}
						catch (Exception error) {
							Logger.error("'SHORT_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
						}

						if (StringCharUtils.isNullOrEmptyOrNothing(alias)) alias = "Abfragefehler 'SHORT_NAME' #null";

						final AccountCreator createAccountDialog = new AccountCreator(GUI.getShell(), SWT.PRIMARY_MODAL);

						try {

							/** alles Instituts-relevante an die AccountCreator weitergeben */
							AccountCreator.setInstitutOptionsClass(optionsClass);
							AccountCreator.setAccountArtIdent(accountArt);
							AccountCreator.setAccountArtHeader(btnText);
							createAccountDialog.open();
						}
						catch (OperationCanceledException oce) {
							Logger.info(oce.getMessage());
						}
						catch (Exception er) {
							Logger.error("error while opening create-" + alias + " dialog", er);
						}
					}
				});
			}
		});

		comButtonBox.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(final MouseEvent e) {
				comButtonBox.setBackground(SWTResourceManager.getColor(51, 51, 51));
				lblBottonText.setBackground(SWTResourceManager.getColor(51, 51, 51));
			}

			@Override
			public void mouseExit(final MouseEvent e) {
				comButtonBox.setBackground(SWTResourceManager.getColor(102, 102, 102));
				lblBottonText.setBackground(SWTResourceManager.getColor(102, 102, 102));
			}
		});

		return comButtonBox;
	}
}
