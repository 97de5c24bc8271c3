/*
 * Builds and runs a modal SWT dialog that collects the data for a new non-HBCI Hibiscus account
 * and then stores it. The per-institute settings come from static fields of a class handed in
 * through setInstitutOptionsClass. createContents reads those fields by reflection to decide which
 * inputs appear, which are prefilled and locked, and which become selection lists. The constructor
 * clears every static setting, so a caller must construct the dialog first, then call the static
 * setters, and only then call open. createContents records in the toCheckGetSet flags which
 * widgets it built. createHibiscusAccount reads only those widgets, validates them in a fixed
 * order, fills a Konto, stores it with its meta data and closes the shell.
 */
package de.lannelor.hibiscus.mashup.gui.wizards;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.gui.action.BrowseURL;
import de.jost_net.OBanToo.SEPA.IBAN;
import de.jost_net.OBanToo.SEPA.Land.SEPALand;
import de.jost_net.OBanToo.SEPA.SEPAException;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.validator.routines.CreditCardValidator;
import org.apache.commons.validator.routines.LongValidator;
import org.apache.commons.validator.routines.checkdigit.IBANCheckDigit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog whose static fields act as per-open settings shared by all instances, while the instance
 * fields hold the widgets of one opened shell and the flags that tell the save step which inputs
 * exist.
 */
public class AccountCreator extends Dialog {

	protected Object result;
	protected Shell shell;
	/**
	 * Class whose declared fields configure the form, such as LOGO_PATH, BLZ, IBAN, the lists and
	 * the notes. It is null until setInstitutOptionsClass is called. Each reflective read of one
	 * of its fields sits in its own try block that logs the failure.
	 */
	private static Class<?> INSTITUTE_OPTIONS = null;
	/**
	 * Account kind chosen by the caller; the form tests for 1, 2 and 3. With kind 2 the login
	 * field is hidden unless NEED_SUBACCOUNTNR is true, the credit card field appears if
	 * NEED_CREDITCARDNR is true, and BLZ and account number are taken from the configured IBAN.
	 */
	private static int ACCOUNT_ART_IDENT = 0;
	/**
	 * Header text; when blank the label keeps its built-in default. The resulting label text is
	 * later searched for words that decide IBAN locking, the account art in the Bezeichnung and
	 * the numeric account type.
	 */
	private static String VALUE_HEADER = "";
	/**
	 * Caller-supplied IBAN, shown locked only when the institute IBAN is not used for the field.
	 */
	private static String VALUE_IBAN = "";
	/**
	 * Caller-supplied account number: with no fixed list it fills and locks the text field, with
	 * two or more list entries it selects each entry that contains it.
	 */
	private static String VALUE_ACCNUMBER = "";
	/**
	 * Caller-supplied BLZ, used only when BANKNR_LIST has entries, to select and lock the matching
	 * combo entry.
	 */
	private static String VALUE_BLZ = "";
	private Label lblHeader;
	private Text txtIBAN;
	/**
	 * Plain value rather than a widget: the BIC read from the institute options, set only when
	 * that value is not blank.
	 */
	private String txtBIC;
	private Text txtBLZ;
	private Combo cmbBLZ;
	private Text txtKontonummer;
	private Combo cmbKontonummer;
	private Text txtAnmeldekennung;
	private Text txtKreditkartennummer;
	private Text txtUnterkonto;
	private Combo cmbUnterkonto;
	/**
	 * Each flag is set by createContents when the matching widget or value was created.
	 * createHibiscusAccount touches a widget only when its flag is true, so fields that were never
	 * built are never read.
	 */
	private boolean toCheckGetSetIBAN;
	private boolean toCheckGetSetBICtxt;
	private boolean toCheckGetSetBLZtxt;
	private boolean toCheckGetSetBLZcmb;
	private boolean toCheckGetSetKontoNRtxt;
	private boolean toCheckGetSetKontoNRcmb;
	private boolean toCheckGetSetUsername;
	private boolean toCheckGetSetCreditcardNr;
	private boolean toCheckGetSetUnterkontoTxt;
	private boolean toCheckGetSetUnterkontoCmb;
	/**
	 * Footer label for validation messages: each input listener clears it, and each failing step
	 * of createHibiscusAccount writes its message here.
	 */
	private Label lblError;
	/**
	 * Entries containing "(true/false)" become checkboxes, all others become label plus text
	 * field; the entry index is shared with both widget arrays below.
	 */
	private ArrayList<String> extraAttributes;
	private Button[] cbxExtraAttributes;
	private Text[] txtExtraAttributes;

	/**
	 * Must be called after the constructor, which resets this value to null, and before open,
	 * which reads it while building the widgets.
	 */
	public static void setInstitutOptionsClass(Class<?> file) {
		INSTITUTE_OPTIONS = file;
	}

	/**
	 * Must follow the constructor, which resets the kind to 0; a kind other than 1, 2 or 3 matches
	 * none of the kind-specific branches.
	 */
	public static void setAccountArtIdent(int accountArtId) {
		ACCOUNT_ART_IDENT = accountArtId;
	}

	/**
	 * Overrides the default header text; a blank value leaves the default in place.
	 */
	public static void setAccountArtHeader(String header) {
		VALUE_HEADER = header;
	}

	/**
	 * Stored for createContents; the constructor clears it, so this must be called after
	 * construction.
	 */
	public static void setKontonummer(String accountNumber) {
		VALUE_ACCNUMBER = accountNumber;
	}

	/**
	 * Only matters when the institute supplies a BLZ list; with a fixed BLZ the text field shows
	 * the institute value instead.
	 */
	public static void setBLZ(String blz) {
		VALUE_BLZ = blz;
	}

	/**
	 * Consulted only when the institute IBAN does not take precedence, as decided in
	 * createContents.
	 */
	public static void setIBAN(String iban) {
		VALUE_IBAN = iban;
	}

	/**
	 * Clears every static setting so values from an earlier dialog cannot leak into this one; a
	 * setter called before construction is therefore lost.
	 */
	public AccountCreator(Shell parent, int accountStyle) {
		super(parent, accountStyle);
		setText("Neues non-HBCI Konto anlegen");
		INSTITUTE_OPTIONS = null;
		ACCOUNT_ART_IDENT = 0;
		VALUE_HEADER = "";
		VALUE_ACCNUMBER = "";
		VALUE_BLZ = "";
		VALUE_IBAN = "";
	}

	/**
	 * Builds the widgets, shows the shell and runs a local event loop until the shell is disposed,
	 * which happens through the close listener, the back button or a successful save; only then
	 * does it return.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = Display.getCurrent();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Lays out a header, a scrolling data area and a footer with absolute bounds. The data area is
	 * a one-column grid of label and field rows chosen from the institute options. Afterwards it
	 * packs the data area, widens the shell to fit, recentres it and repositions every section
	 * against the new client area.
	 */
	private void createContents() {

		// Font-Variablen
		Display display = Display.getCurrent();
		// The primary monitor's bounds pick the font set below and are used twice to centre the
		// shell.
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		String headerFont = null;
		int headerTextSize = 0;
		String labelFont = null;
		int labelTextSize = 0;
		String fieldFont = null;
		int fieldTextSize = 0;
		String buttonFont = null;
		int errorFontSize = 0;
		int hidpiWin = 0;
		// Only these OS and screen-width cases set fonts; any other system gets the fonts of Linux.
		// Only the wide Windows case sets hidpiWin.
		if (System.getProperty("os.name").contains("Mac")) {
			headerFont = "Linux Biolinum O";
			headerTextSize = 24;
			labelFont = "Open Sans";
			labelTextSize = 16;
			fieldFont = display.getSystemFont().getFontData()[0].getName();
			fieldTextSize = 14;
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			int buttonTextSize = 12;
			errorFontSize = 11;
		} else if (System.getProperty("os.name").contains("Win") && bounds.width <= 1920) {
			headerFont = "Linux Biolinum O";
			headerTextSize = 20;
			labelFont = "Open Sans";
			labelTextSize = 12;
			fieldFont = display.getSystemFont().getFontData()[0].getName();
			fieldTextSize = 12;
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			int buttonTextSize = 12;
			errorFontSize = 9;
		} else if (System.getProperty("os.name").contains("Win") && bounds.width > 1920) {
			headerFont = "Linux Biolinum O";
			headerTextSize = 16;
			labelFont = "Open Sans";
			labelTextSize = 12;
			fieldFont = display.getSystemFont().getFontData()[0].getName();
			fieldTextSize = 12;
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			int buttonTextSize = 12;
			errorFontSize = 8;
			// The extra offset shifts the self-drawn checkbox text: with 8 the text starts at x 17
			// + 8 = 25 instead of 17.
			hidpiWin = 8;
		} else if (System.getProperty("os.name").contains("Linux") && bounds.width <= 1920) {
			headerFont = "Linux Biolinum O";
			headerTextSize = 18;
			labelFont = "Open Sans";
			labelTextSize = 14;
			fieldFont = display.getSystemFont().getFontData()[0].getName();
			fieldTextSize = 12;
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			int buttonTextSize = 12;
			errorFontSize = 9;
		} else {
			headerFont = "Linux Biolinum O";
			headerTextSize = 18;
			labelFont = "Open Sans";
			labelTextSize = 14;
			fieldFont = display.getSystemFont().getFontData()[0].getName();
			fieldTextSize = 12;
			buttonFont = display.getSystemFont().getFontData()[0].getName();
			int buttonTextSize = 12;
			errorFontSize = 9;
		}

		// Primary modal with title and close button but no resize style, so the code alone decides
		// the size.
		shell = new Shell(this.getParent(), SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.TITLE);
		shell.setImage(SWTResourceManager.getImage(AccountCreator.class, "/img/mashup.ico"));
		// Closing disposes children and shell, then forces activation of the first shell the
		// display reports.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				SWTUtil.disposeChildren(shell);
				shell.dispose();
				Display.getCurrent().getShells()[0].forceActive();
			}
		});
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setBackground(SWTResourceManager.getColor(102, 102, 102));
		// The first size only supplies the client area for the initial placement; everything is
		// placed again after the data area is packed.
		shell.setSize(600, 680);
		Rectangle clientArea = shell.getClientArea();
		shell.setText(getText());
		// With a null layout every direct child must be positioned by its own setBounds call.
		shell.setLayout(null);

		// mittig auf dem Bildschirm setzen
		Rectangle rect = shell.getBounds();
		// Example: a 1920 by 1080 monitor at 0,0 and a 600 by 680 shell give x = (1920 - 600) / 2
		// = 660 and y = (1080 - 680) / 2 = 200.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		// Header Bereich
		Composite header = new Composite(shell, SWT.NONE);
		header.setBackground(SWTResourceManager.getColor(255, 255, 255));
		header.setBounds(0, 0, clientArea.width, 100);
		header.setLayout(null);
		// Bank Logo
		Label logoHeader = new Label(header, SWT.NONE);
		logoHeader.setBounds(10, 10, 120, 40);
		String logoPath = null;
		try {
			// Field.get ignores its argument for a static field, so the new String only fills the
			// parameter; an instance field would make get throw into the catch.
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("LOGO_PATH");
			fieldDeclaration.setAccessible(true);
			logoPath = (String) fieldDeclaration.get(new String());
			logoHeader.setImage(SWTUtil.getImage(logoPath));
		} catch (Exception error) {
			Logger.error("'LOGO_PATH' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		// Covers both a failed read and a blank path: the label then shows the error marker
		// instead of an image.
		if (StringCharUtils.isNullOrEmptyOrNothing(logoPath)) {
			logoHeader.setText("Abfragefehler 'LOGO_PATH' #null");
		}
		// The ad URL is read anew on each click, not cached at build time.
		logoHeader.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				String adurl = null;
				try {
					Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("AD_URL");
					fieldDeclaration.setAccessible(true);
					adurl = (String) fieldDeclaration.get(new String());
				} catch (Exception error) {
					Logger.error("'AD_URL' konnte nicht gelesen werden; Fehlermeldung:", error);
				}
				// A blank URL is replaced by the marker string; if new URI rejects the string, the
				// URISyntaxException is logged and no browser opens.
				if (StringCharUtils.isNullOrEmptyOrNothing(adurl)) {
					adurl = "Abfragefehler 'AD_URL' #null";
				}
				try {
					BrowseURL.browse(new URI(adurl));
				} catch (URISyntaxException error) {
					Logger.error("URL-Syntax fehlerhaft:\n", error);
				}
			}
		});
		logoHeader.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		// Header Text
		lblHeader = new Label(header, SWT.CENTER);
		lblHeader.setBounds(0, 60, clientArea.width, 40);
		lblHeader.setFont(SWTResourceManager.getFont(headerFont, headerTextSize, SWT.BOLD));
		lblHeader.setText("Das ist ein Testkonto");
		lblHeader.setForeground(SWTResourceManager.getColor(0, 0, 0));
		// The default text remains when VALUE_HEADER is blank; whichever text ends up here drives
		// the later word checks.
		if (!StringCharUtils.isNullOrEmptyOrNothing(VALUE_HEADER)) {
			lblHeader.setText(VALUE_HEADER);
		}

		// Separator unter Header
		Label headerSeparator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		headerSeparator.setBounds(0, 100, clientArea.width, 2);
		headerSeparator.setBackground(SWTResourceManager.getColor(102, 102, 102));
		headerSeparator.setForeground(SWTResourceManager.getColor(102, 102, 102));

		// Konto Daten Bereich
		ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setBackground(SWTResourceManager.getColor(102, 102, 102));
		scrolledComposite.setBounds(0, 100, clientArea.width, 460);
		scrolledComposite.setExpandVertical(true);
		Composite comData = new Composite(scrolledComposite, SWT.NONE);
		comData.setBackground(SWTResourceManager.getColor(102, 102, 102));
		comData.setLayout(new GridLayout(1, false));
		// Stays false when the field is missing or unreadable, which hides the credit card input.
		boolean isNeedCreditcardNr = false;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("NEED_CREDITCARDNR");
			fieldDeclaration.setAccessible(true);
			isNeedCreditcardNr = (Boolean) fieldDeclaration.get(boolean.class);
		} catch (Exception error) {
			Logger.error("'NEED_CREDITCARDNR' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		// A null or blank institute IBAN hides the IBAN input for kind 2 and disables the
		// IBAN-derived BLZ and account number.
		String iban = null;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("IBAN");
			fieldDeclaration.setAccessible(true);
			iban = (String) fieldDeclaration.get(new String());
		} catch (Exception error) {
			Logger.error("'IBAN' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		// IBAN-Eingabe bei Kontoart 2 nur zeigen, wenn eine IBAN vorhanden ist
		if (ACCOUNT_ART_IDENT != 2 || !StringCharUtils.isNullOrEmptyOrNothing(iban)) {

			// Feld für IBAN
			Label lblIBAN = new Label(comData, SWT.NONE);
			lblIBAN.setBackground(SWTResourceManager.getColor(102, 102, 102));
			lblIBAN.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblIBAN.setText("IBAN");
			lblIBAN.setForeground(SWTResourceManager.getColor(255, 255, 255));
			lblIBAN.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
			// Created only in this branch; with kind 2 and no institute IBAN, txtIBAN stays null
			// and toCheckGetSetIBAN stays false.
			txtIBAN = new Text(comData, SWT.CENTER);
			txtIBAN.setToolTipText("Geben oder kopieren Sie Ihre IBAN hier ein");
			// The institute IBAN wins when the kind is 2 or the header contains one of the listed
			// words; otherwise VALUE_IBAN is used; either prefill locks the field. Only when both
			// are empty does the placeholder appear.
			if (!StringCharUtils.isNullOrEmpty(iban) && (ACCOUNT_ART_IDENT == 2
					|| lblHeader.getText().contains("PayPal") || lblHeader.getText().contains("Bezahlkarte")
					|| lblHeader.getText().contains("Kreditkarte") || lblHeader.getText().contains("Tagesgeld"))) {
				txtIBAN.setText(iban);
				txtIBAN.setEnabled(false);
			} else if (!StringCharUtils.isNullOrEmpty(VALUE_IBAN)) {
				txtIBAN.setText(VALUE_IBAN);
				txtIBAN.setEnabled(false);
			} else {
				// The placeholder is cleared on click or focus and restored when focus leaves an
				// empty field; the save step skips any text containing "optional".
				txtIBAN.setText("optional (notwendig für Überweisungen)");
			}
			txtIBAN.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
			// lblError is created near the end of this method; the listener runs only on later
			// edits, by which time the field is set.
			txtIBAN.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					lblError.setText("");
				}
			});
			txtIBAN.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					if (txtIBAN.getText().equals("optional (notwendig für Überweisungen)")) {
						txtIBAN.setText("");
					}
				}
			});
			txtIBAN.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					if (txtIBAN.getText().equals("")) {
						txtIBAN.setText("optional (notwendig für Überweisungen)");
					}
				}

				@Override
				public void focusGained(FocusEvent e) {
					if (txtIBAN.getText().equals("optional (notwendig für Überweisungen)")) {
						txtIBAN.setText("");
					}
				}
			});
			GridData gd_txtIBAN = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_txtIBAN.minimumWidth = 350;
			txtIBAN.setLayoutData(gd_txtIBAN);
			// Set only when the IBAN field exists, so the save step never reads a null txtIBAN.
			toCheckGetSetIBAN = true;

			// An empty label fills one grid cell and serves as vertical spacing.
			new Label(comData, SWT.NONE); // Dummy-Label als Abstand
		}

		// Feld für BLZ (Text oder Combo)
		Label lblBLZ = new Label(comData, SWT.NONE);
		lblBLZ.setBackground(SWTResourceManager.getColor(102, 102, 102));
		lblBLZ.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblBLZ.setText("BLZ");
		lblBLZ.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblBLZ.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
		ArrayList<String> blzList = null;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("BANKNR_LIST");
			fieldDeclaration.setAccessible(true);
			// The list read here decides between a locked BLZ text field and a selection list.
			blzList = (ArrayList<String>) fieldDeclaration.get(new ArrayList<String>());
		} catch (Exception error) {
			Logger.error("'BANKNR_LIST' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		// With an empty list the BLZ comes from the institute's BLZ field and is shown disabled,
		// so the user cannot change it.
		if (blzList.size() == 0) { // wenn keine alternative BLZ-Liste ist einfaches BLZ-Text-Feld
			txtBLZ = new Text(comData, SWT.CENTER);
			txtBLZ.setToolTipText("Die notwendige BLZ zur Zuordnung der Unterstützung");
			txtBLZ.setEnabled(false);
			String blz = null;
			try {
				Field blzFieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("BLZ");
				blzFieldDeclaration.setAccessible(true);
				blz = (String) blzFieldDeclaration.get(new String());
				// The two checks use different blank tests: a value that passes the first but
				// counts as blank for the second is set and then replaced by the marker.
				if (!StringCharUtils.isNullOrEmpty(blz)) {
					txtBLZ.setText(blz);
				}
				if (StringCharUtils.isNullOrEmptyOrNothing(blz)) {
					txtBLZ.setText("Abfragefehler 'BLZ' #null");
				}
			} catch (Exception error) {
				Logger.error("getBLZ fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
			txtBLZ.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
			GridData gd_txtBLZ = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_txtBLZ.minimumWidth = 350;
			txtBLZ.setLayoutData(gd_txtBLZ);
			toCheckGetSetBLZtxt = true;

		} else { // alternative BLZ-Liste zum Auswaehlen
			// Read-only, so the user can only choose from the institute's entries and the save
			// step reads the selection index.
			cmbBLZ = new Combo(comData, SWT.READ_ONLY);
			cmbBLZ.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					lblError.setText("");
				}
			});
			String[] blzArray = blzList.toArray(new String[0]);
			if (blzArray != null) {
				cmbBLZ.setItems(blzArray);
			}
			if (!StringCharUtils.isNullOrEmptyOrNothing(VALUE_BLZ)) {
				String[] cmbBLZArray = cmbBLZ.getItems();
				// Matching uses contains and each match calls select again, so the last matching
				// entry stays selected; one match is enough to lock the combo.
				for (int cmbIdx = 0; cmbIdx < cmbBLZArray.length; cmbIdx++) { // Alle zur Verfuegung stehende VALUE mit
																				// der uebergebenen vergleichen
					if (cmbBLZArray[cmbIdx].contains(VALUE_BLZ)) {
						cmbBLZ.select(cmbIdx);
						cmbBLZ.setEnabled(false);
					}
				}
				// Without a match the combo stays enabled and unselected, and the save step then
				// demands a choice.
				if (cmbBLZ.getSelectionIndex() == -1) { // check auf -1 = kein Treffer zum selektieren
					Logger.error("cmbBLZ.select(cmbIdx) fehlgeschlagen; keine Treffer zum selektieren!");
				}
			}
			GridData gd_cmbBLZ = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_cmbBLZ.minimumWidth = 325;
			cmbBLZ.setLayoutData(gd_cmbBLZ);
			toCheckGetSetBLZcmb = true;
		}

		// Feld für BIC
		try { // nur wenn 'BIC' gefuellt ist...
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("BIC");
			fieldDeclaration.setAccessible(true);
			// The BIC is never shown; it is kept in txtBIC only when not blank, and its flag marks
			// it for the save.
			if (!StringCharUtils.isNullOrEmptyOrNothing((String) fieldDeclaration.get(new String()))) { // ...BIC aus
																										// 'INSTITUTE_OPTIONS'
																										// lesen
				txtBIC = (String) fieldDeclaration.get(new String());
				toCheckGetSetBICtxt = true;
			}
		} catch (Exception error) {
			Logger.error("'BIC' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		new Label(comData, SWT.NONE); // Dummy-Label als Abstand

		// Feld für Kontonummer (Text oder Combo)
		ArrayList<String> kontonummerList = null;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("FIXACCOUNTNR_LIST");
			fieldDeclaration.setAccessible(true);
			kontonummerList = (ArrayList<String>) fieldDeclaration.get(new ArrayList<String>());
		} catch (Exception error) {
			Logger.error("'FIXACCOUNTNR_LIST' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		Label lblKontonummer = new Label(comData, SWT.NONE);
		lblKontonummer.setBackground(SWTResourceManager.getColor(102, 102, 102));
		lblKontonummer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblKontonummer.setText("Kontonummer");
		lblKontonummer.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblKontonummer.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));

		// Zero or one fixed entry gives a text field; two or more give a selection list.
		if (kontonummerList.size() < 2) { // wenn keine oder max. eine Kontonummer vorhanden ist einfaches
											// Kontonummer-Text-Feld
			txtKontonummer = new Text(comData, SWT.CENTER);
			txtKontonummer.setToolTipText("Geben oder kopieren Sie die abzurufende Kontonummer hier ein");

			if (kontonummerList.size() == 0) { // 0 Eintrag ist nur Eingabe vorgesehen
				if (!StringCharUtils.isNullOrEmptyOrNothing(VALUE_ACCNUMBER)) {
					txtKontonummer.setText(VALUE_ACCNUMBER);
					txtKontonummer.setEnabled(false);
				} else {
					txtKontonummer.setText("");
				}
			} else if (kontonummerList.size() == 1) { // 1 Eintrag ist vorgegeben
				// A single fixed entry is shown locked, so the user cannot enter another number.
				txtKontonummer.setText(kontonummerList.get(0));
				txtKontonummer.setEnabled(false);
			}

			txtKontonummer.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
			GridData gd_txtKontonummer = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_txtKontonummer.minimumWidth = 350;
			txtKontonummer.setLayoutData(gd_txtKontonummer);
			toCheckGetSetKontoNRtxt = true;

		} else { // wenn mehr Kontonummer vorhanden sind alternative Kontonummer-Liste, zum
					// auswaehlen
			cmbKontonummer = new Combo(comData, SWT.CENTER | SWT.READ_ONLY);
			cmbKontonummer.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					lblError.setText("");
				}
			});
			String[] kontonummerArray = kontonummerList.toArray(new String[0]);
			if (kontonummerArray != null) {

				cmbKontonummer.setItems(kontonummerArray);
			}
			if (!StringCharUtils.isNullOrEmptyOrNothing(VALUE_ACCNUMBER)) {
				String[] cmbKontoNrArray = cmbKontonummer.getItems();
				for (int cmbIdx = 0; cmbIdx < cmbKontoNrArray.length; cmbIdx++) { // Alle zur Verfuegung stehende VALUE mit
																					// der uebergebenen vergleichen
					if (cmbKontoNrArray[cmbIdx].contains(VALUE_ACCNUMBER)) {
						cmbKontonummer.select(cmbIdx);
						cmbKontonummer.setEnabled(false);
					}
				}
				if (cmbKontonummer.getSelectionIndex() == -1) { // check auf -1 = kein Treffer zum selektieren
					Logger.error("cmbKontonummer.select(cmbIdx) fehlgeschlagen; keine Treffer zum selektieren!");
				}
			}
			GridData gd_cmbKontonummer = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_cmbKontonummer.minimumWidth = 325;
			cmbKontonummer.setLayoutData(gd_cmbKontonummer);
			toCheckGetSetKontoNRcmb = true;
		}
		// BLZ und Kontonummer aus vorhandener IBAN
		if (!StringCharUtils.isNullOrEmpty(iban) && ACCOUNT_ART_IDENT == 2) { // bei Kreditkarte und Account Ident Nr 2,
																				// gehen wir im Assistenten davon aus,
																				// dass eine enthaltene IBAN setzbar
																				// ist
			IBAN i = null;
			try {
				// A parse failure leaves i null, so the block below is skipped and BLZ and account
				// fields keep their earlier state.
				i = new IBAN(iban);
			} catch (SEPAException error) {
				Logger.error("new IBAN fehlerhaft:\n", error);
			}
			ibanValues: if (i != null) {
				SEPALand land = i.getLand();
				if (land.getBankIdentifierLength() == null) { // wenn Land nicht das Trennen von Bankleitzahl und Konto
																// unterstuetzt: Felder bleiben zur Eingabe frei
					Logger.error("length of bank identifier unknown for this country");
					break ibanValues;
				}
				// Both parts come from the IBAN library's split of the IBAN for its country.
				String kontonr = i.getKonto();
				Logger.debug("Kontonummer aus IBAN: " + kontonr);
				String blz = i.getBLZ();
				Logger.debug("BLZ aus IBAN: " + blz);
				// wenn fixierte BLZ ist einfaches BLZ-Text-Feld
				if (blzList.size() == 0) {
					// txtBLZ exists here because an empty blzList is exactly the case in which the
					// text field was built.
					txtBLZ.setText(blz);
					txtBLZ.setEnabled(false);
				} else {
					// wenn alternative BLZ-Liste ist, BLZ entsprechend auswaehlen und deaktivieren
					String[] cmbBLZArray = cmbBLZ.getItems();
					for (int cmbIdx = 0; cmbIdx < cmbBLZArray.length; cmbIdx++) { // Alle zur Verfuegung stehende VALUE
																					// mit der uebergebenen vergleichen
						if (cmbBLZArray[cmbIdx].contains(blz)) {
							cmbBLZ.select(cmbIdx);
							cmbBLZ.setEnabled(false);
						}
					}
					if (cmbBLZ.getSelectionIndex() == -1) { // check auf -1 = kein Treffer zum selektieren
						Logger.error("cmbBLZ.select(cmbIdx) fehlgeschlagen; keine Treffer zum selektieren!");
					}
				}
				if (kontonummerList.size() < 2) {
					// The account number is padded to ten digits: "12345" becomes "0000012345".
					txtKontonummer.setText(new DecimalFormat("0000000000").format(Long.parseLong(kontonr)));
					txtKontonummer.setEnabled(false);
				} else {
					// wenn alternative Kontonummer-Liste ist, diese entsprechend auswaehlen
					// und deaktivieren
					String[] cmbKontoNrArray = cmbKontonummer.getItems();
					for (int cmbIdx = 0; cmbIdx < cmbKontoNrArray.length; cmbIdx++) { // Alle zur Verfuegung stehende
																						// VALUE mit der uebergebenen
																						// vergleichen
						if (cmbKontoNrArray[cmbIdx].contains(kontonr)) {
							cmbKontonummer.select(cmbIdx);
							cmbKontonummer.setEnabled(false);
						}
					}
					if (cmbKontonummer.getSelectionIndex() == -1) { // check auf -1 = kein Treffer zum selektieren
						Logger.error("cmbKontonummer.select(cmbIdx) fehlgeschlagen; keine Treffer zum selektieren!");
					}
				}
			}
		} else if (kontonummerList.size() == 0) { // Info-Text-Feld nur bei einzelnem Kontonummer-Feld
			// optionalen Text anzeigen, wenn im Banken-Interface vorhanden
			String infoAccountNr = null;
			// Reached only when no kind-2 IBAN was applied and no fixed account list exists, so
			// the note accompanies a free text field.
			try {
				Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("ACCOUNTNR_NOTE");
				fieldDeclaration.setAccessible(true);
				infoAccountNr = (String) fieldDeclaration.get(new String());
			} catch (Exception error) {
				Logger.error("Hilfetext 'ACCOUNTNR_NOTE' konnte nicht gelesen werden; Fehlermeldung:", error);
			}
			if (!StringCharUtils.isNullOrEmptyOrNothing(infoAccountNr)) {
				// Wrapping text limited by widthHint 350, so a long note breaks into lines instead
				// of widening the grid.
				StyledText lblInfoAccountNr = new StyledText(comData, SWT.WRAP);
				lblInfoAccountNr.setBackground(SWTResourceManager.getColor(102, 102, 102));
				GridData gd_lblInfoAccountNr = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
				gd_lblInfoAccountNr.widthHint = 350;
				gd_lblInfoAccountNr.minimumWidth = 350;
				lblInfoAccountNr.setLayoutData(gd_lblInfoAccountNr);
				lblInfoAccountNr.setText(infoAccountNr);
				lblInfoAccountNr.setEditable(false);
				lblInfoAccountNr.setEnabled(false); // Style fuer Link wieder ueberschreiben
				lblInfoAccountNr.setForeground(SWTResourceManager.getColor(255, 255, 255));
				// Infotext anschauen ob Link enthalten ist, um einen weblink zu zeigen...
				String labelLink = StringCharUtils.extractUrl(infoAccountNr);
				// Only a note in which extractUrl finds a URL becomes clickable; other notes stay
				// disabled plain text.
				if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
					Logger.info("Found URL in lblInfoAccountNr (set Label to Link): " + labelLink);
					// ...wenn Link enthalten ist, StyledText aktivieren und loslegen
					lblInfoAccountNr.setEnabled(true);
					StyleRange styleRange = new StyleRange();
					// The range covers the first occurrence of the URL: a note with the URL
					// starting at index 10 and 20 characters long has characters 10 to 29 bold.
					styleRange.start = infoAccountNr.indexOf(labelLink);
					styleRange.length = labelLink.length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = SWTResourceManager.getColor(204, 255, 255);
					lblInfoAccountNr.setStyleRange(styleRange);
					lblInfoAccountNr.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
					// The listener sits on the whole StyledText, so a click anywhere in the note
					// opens the URL.
					lblInfoAccountNr.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								BrowseURL.browse(new URI(labelLink));
							} catch (Exception ex) {
								Logger.error("Open URI for Link-Event of lblInfoAccountNr failed: ", ex);
							}
						}
					});
				}
			}
		}

		new Label(comData, SWT.NONE); // Dummy-Label als Abstand

		// optionalen Text anzeigen, wenn im Banken-Interface vorhanden
		String infoUsername = null;
		// Read even when the login field is hidden, because the credit card field may show this
		// note instead.
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("USERNAME_NOTE");
			fieldDeclaration.setAccessible(true);
			infoUsername = (String) fieldDeclaration.get(new String());
		} catch (Exception error) {
			Logger.error("Hilfetext 'USERNAME_NOTE' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		// optionalen Text anzeigen, wenn im Banken-Interface vorhanden
		String infoSubAccount = null;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("SUBACCOUNTNR_NOTE");
			fieldDeclaration.setAccessible(true);
			infoSubAccount = (String) fieldDeclaration.get(new String());
		} catch (Exception error) {
			Logger.error("Hilfetext 'SUBACCOUNTNR_NOTE' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		// wenn im Banken-Interface bei SubAccount-Nr auf "true" steht soll der
		// SubAccount-Infotext fuer Kreditkartennummer verwendet werden
		boolean isNeedSubAccountNr = false;
		// Stays false when missing; when true it keeps the login field for kind 2, sends the card
		// number to the sub-account and selects the sub-account note for the card field.
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("NEED_SUBACCOUNTNR");
			fieldDeclaration.setAccessible(true);
			isNeedSubAccountNr = (Boolean) fieldDeclaration.get(boolean.class);
		} catch (Exception error) {
			Logger.error("'NEED_SUBACCOUNTNR' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		// Feld fuer Kreditkartennummer, falls true im Banken-Interface steht
		if (isNeedCreditcardNr && ACCOUNT_ART_IDENT == 2) {
			// Shown only for kind 2 with NEED_CREDITCARDNR true; the save step then validates the
			// number.
			Label lblKreditkartennummer = new Label(comData, SWT.NONE);
			GridData gd_lblKreditkartennummer = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd_lblKreditkartennummer.minimumWidth = 350;
			lblKreditkartennummer.setLayoutData(gd_lblKreditkartennummer);
			lblKreditkartennummer.setText("Kreditkartennummer");
			lblKreditkartennummer.setBackground(SWTResourceManager.getColor(102, 102, 102));
			lblKreditkartennummer.setForeground(SWTResourceManager.getColor(255, 255, 255));
			lblKreditkartennummer.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
			txtKreditkartennummer = new Text(comData, SWT.CENTER);
			txtKreditkartennummer.setText("");
			txtKreditkartennummer.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
			txtKreditkartennummer.setToolTipText("Geben oder kopieren Sie Ihre Kreditkartennummer hier ein");
			txtKreditkartennummer.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					lblError.setText("");
				}
			});
			GridData gd_txtKreditkartennummer = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_txtKreditkartennummer.minimumWidth = 350;
			txtKreditkartennummer.setLayoutData(gd_txtKreditkartennummer);

			// Infotext Kreditkartennummer anzeigen (Variable aus Subaccount-Info-Text)...
			String infoKreditkartennummer = null;
			// The card field shows the sub-account note when NEED_SUBACCOUNTNR is true, otherwise
			// the login note.
			if (isNeedSubAccountNr) {
				infoKreditkartennummer = infoSubAccount;
			} else { // ...sonst den Infotext des Benutzernamens verwenden
				infoKreditkartennummer = infoUsername;
			}

			if (!StringCharUtils.isNullOrEmptyOrNothing(infoKreditkartennummer)) {
				StyledText lblInfoCreditcardNr = new StyledText(comData, SWT.WRAP);
				lblInfoCreditcardNr.setBackground(SWTResourceManager.getColor(102, 102, 102));
				GridData gd_lblInfoCreditcardNr = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
				gd_lblInfoCreditcardNr.widthHint = 350;
				gd_lblInfoCreditcardNr.minimumWidth = 350;
				lblInfoCreditcardNr.setLayoutData(gd_lblInfoCreditcardNr);
				lblInfoCreditcardNr.setText(infoKreditkartennummer);
				lblInfoCreditcardNr.setEditable(false);
				lblInfoCreditcardNr.setEnabled(false); // Style fuer Link wieder ueberschreiben
				lblInfoCreditcardNr.setForeground(SWTResourceManager.getColor(255, 255, 255));
				// Infotext anschauen ob Link enthalten ist, um einen weblink zu zeigen...
				String labelLink = StringCharUtils.extractUrl(infoKreditkartennummer);
				if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
					Logger.info("Found URL in lblInfoCreditcardNr (set Label to Link): " + labelLink);
					// ...wenn Link enthalten ist, StyledText aktivieren und loslegen
					lblInfoCreditcardNr.setEnabled(true);
					StyleRange styleRange = new StyleRange();
					styleRange.start = infoKreditkartennummer.indexOf(labelLink);
					styleRange.length = labelLink.length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = SWTResourceManager.getColor(204, 255, 255);
					lblInfoCreditcardNr.setStyleRange(styleRange);
					lblInfoCreditcardNr.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
					lblInfoCreditcardNr.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								BrowseURL.browse(new URI(labelLink));
							} catch (Exception ex) {
								Logger.error("Open URI for Link-Event of lblInfoCreditcardNr failed: ", ex);
							}
						}
					});
				}
			}
			// Set only inside this branch, so the card validation runs only when the field exists.
			toCheckGetSetCreditcardNr = true;
			// Trenner nach Kreditkartennummer
			new Label(comData, SWT.NONE);
		}

		// Feld fuer Kundennummer oder Benutzername
		if (ACCOUNT_ART_IDENT != 2 || isNeedSubAccountNr) { // nicht fuer Kreditkarten anzeigen...

			// ...aber wenn isNeedSubAccountNr auf true im Banken-Interface steht soll
			// dieses Feld auch bei Kreditkarten angezeigt werden
			Label lblAnmeldekennung = new Label(comData, SWT.NONE);
			// Shown for kinds other than 2, or for kind 2 when NEED_SUBACCOUNTNR is true; the save
			// step then requires a non-blank value.
			lblAnmeldekennung.setBackground(SWTResourceManager.getColor(102, 102, 102));
			GridData gd_blbAnmeldekennung = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd_blbAnmeldekennung.minimumWidth = 350;
			lblAnmeldekennung.setLayoutData(gd_blbAnmeldekennung);
			lblAnmeldekennung.setText("Anmeldekennung");
			lblAnmeldekennung.setForeground(SWTResourceManager.getColor(255, 255, 255));
			lblAnmeldekennung.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
			txtAnmeldekennung = new Text(comData, SWT.CENTER);
			txtAnmeldekennung.setToolTipText("Geben oder kopieren Sie Ihre Anmeldekennung des Online-Banking hier ein");
			txtAnmeldekennung.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
			GridData gd_txtAnmeldekennung = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_txtAnmeldekennung.minimumWidth = 350;
			txtAnmeldekennung.setLayoutData(gd_txtAnmeldekennung);
			// The login note appears below the field only when not blank, linked the same way as
			// the other notes.
			if (!StringCharUtils.isNullOrEmptyOrNothing(infoUsername)) {
				StyledText lblInfoUsername = new StyledText(comData, SWT.WRAP);
				lblInfoUsername.setBackground(SWTResourceManager.getColor(102, 102, 102));
				GridData gd_lblInfoUsername = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
				gd_lblInfoUsername.widthHint = 350;
				gd_lblInfoUsername.minimumWidth = 350;
				lblInfoUsername.setLayoutData(gd_lblInfoUsername);
				lblInfoUsername.setText(infoUsername);
				lblInfoUsername.setEditable(false);
				lblInfoUsername.setEnabled(false); // Style fuer Link wieder ueberschreiben
				lblInfoUsername.setForeground(SWTResourceManager.getColor(255, 255, 255));
				// Infotext anschauen ob Link enthalten ist, um einen weblink zu zeigen...
				String labelLink = StringCharUtils.extractUrl(infoUsername);
				if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
					Logger.info("Found URL in gd_lblInfoUsername (set Label to Link): " + labelLink);
					// ...wenn Link enthalten ist, StyledText aktivieren und loslegen
					lblInfoUsername.setEnabled(true);
					StyleRange styleRange = new StyleRange();
					styleRange.start = infoUsername.indexOf(labelLink);
					styleRange.length = labelLink.length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = SWTResourceManager.getColor(204, 255, 255);
					lblInfoUsername.setStyleRange(styleRange);
					lblInfoUsername.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
					lblInfoUsername.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								BrowseURL.browse(new URI(labelLink));
							} catch (Exception ex) {
								Logger.error("Open URI for Link-Event of gd_lblInfoUsername failed: ", ex);
							}
						}
					});
				}
			}
			// With this flag true, a card number becomes the sub-account value rather than the
			// customer number.
			toCheckGetSetUsername = true;
			// The spacer is added for any non-empty note, using the narrower empty test.
			if (!StringCharUtils.isNullOrEmpty(infoUsername)) {
				// Trenner nach Anmeldekennung
				new Label(comData, SWT.NONE);
			}
		}

		// Feld fuer Unterkonto / Kontoart
		ArrayList<String> subAccountList = null;
		// The list read here decides whether a sub-account selection list appears at all.
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("FIXSUBACCOUNT_LIST");
			fieldDeclaration.setAccessible(true);
			subAccountList = (ArrayList<String>) fieldDeclaration.get(new ArrayList<String>());
		} catch (Exception error) {
			Logger.error("'FIXSUBACCOUNT_LIST' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		Logger.debug("isNeedCreditcardNr: " + String.valueOf(isNeedCreditcardNr));
		String accountType2 = null;
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("ACCOUNTTYPE2");
			fieldDeclaration.setAccessible(true);
			accountType2 = (String) fieldDeclaration.get(new String());
		} catch (Exception error) {
			Logger.error("Zweite Account-Art 'ACCOUNTTYPE2' konnte nicht gelesen werden; Fehlermeldung:", error);
		}

		// Unterkonto nur bei vorhandener Liste: Kontoart 1 nur, wenn 'accountType2' leer
		// ist, Kontoart 2 nur, wenn 'need_subAccountNr' nicht auf true steht, Kontoart 3 immer
		if (subAccountList.size() > 0 && ACCOUNT_ART_IDENT == 1 && StringCharUtils.isNullOrEmptyOrNothing(accountType2)
				|| subAccountList.size() > 0 && ACCOUNT_ART_IDENT == 2 && isNeedSubAccountNr == false
				|| subAccountList.size() > 0 && ACCOUNT_ART_IDENT == 3) {

			// Kind 1 needs an empty ACCOUNTTYPE2, kind 2 needs NEED_SUBACCOUNTNR false, kind 3
			// needs only a non-empty list.
			Label lblUnterkonto = new Label(comData, SWT.NONE);
			lblUnterkonto.setBackground(SWTResourceManager.getColor(102, 102, 102));
			lblUnterkonto.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblUnterkonto.setText("Unterkonto");
			lblUnterkonto.setForeground(SWTResourceManager.getColor(255, 255, 255));
			lblUnterkonto.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));

			// wenn keine Unterkonto Liste existiert, einfaches Unterkonto-Text-Feld
			if (subAccountList.size() == 0) {
				txtUnterkonto = new Text(comData, SWT.CENTER);
				txtUnterkonto.setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
				txtUnterkonto.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						lblError.setText("");
					}
				});
				GridData gd_txtUnterkonto = new GridData(SWT.CENTER, SWT.TOP, true, false, 1, 1);
				gd_txtUnterkonto.minimumWidth = 350;
				txtUnterkonto.setLayoutData(gd_txtUnterkonto);
				toCheckGetSetUnterkontoTxt = true;

			} else { // wenn eine Unterkonto-/Kontoart-Liste existiert, der die Kontoart entsprechend
						// zugewiesen wird...
				cmbUnterkonto = new Combo(comData, SWT.CENTER | SWT.READ_ONLY);
				// The items set here are replaced by the next setItems, which puts in the
				// institute entries.
				cmbUnterkonto.setItems(new String[] { "Kontoart Nr 1", "Kontoart Nr 2" });
				cmbUnterkonto.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						lblError.setText("");
					}
				});
				String[] unterkontoArray = subAccountList.toArray(new String[0]);
				if (unterkontoArray != null) {
					cmbUnterkonto.setItems(unterkontoArray);
				}
				// A single entry is selected at once, so the save step finds a selection without
				// user action.
				if (subAccountList.size() == 1) { // wenn nur eine Unterkonto-Auswahlmoeglichkeit existiert, den ersten
													// Eintrag automatisch auswaehlen
					cmbUnterkonto.select(0);
				}
				GridData gd_cmbUnterkonto = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
				gd_cmbUnterkonto.minimumWidth = 325;
				cmbUnterkonto.setLayoutData(gd_cmbUnterkonto);
				toCheckGetSetUnterkontoCmb = true;
			}

			// Infotext Unterkonto anzeigen
			if (isNeedSubAccountNr && !isNeedCreditcardNr) {
				// Shown only when NEED_SUBACCOUNTNR is true and no card field exists, since the
				// card field already shows this note in that case.
				if (!StringCharUtils.isNullOrEmptyOrNothing(infoSubAccount)) {
					StyledText lblInfoSubAccount = new StyledText(comData, SWT.WRAP);
					lblInfoSubAccount.setBackground(SWTResourceManager.getColor(102, 102, 102));
					GridData gd_lblInfoSubAccount = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
					gd_lblInfoSubAccount.widthHint = 350;
					gd_lblInfoSubAccount.minimumWidth = 350;
					lblInfoSubAccount.setLayoutData(gd_lblInfoSubAccount);
					lblInfoSubAccount.setText(infoSubAccount);
					lblInfoSubAccount.setEditable(false);
					lblInfoSubAccount.setEnabled(false); // Style fuer Link wieder ueberschreiben
					lblInfoSubAccount.setForeground(SWTResourceManager.getColor(255, 255, 255));
					// Infotext anschauen ob Link enthalten ist, um einen weblink zu zeigen...
					String labelLink = StringCharUtils.extractUrl(infoSubAccount);
					if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
						Logger.info("Found URL in lblInfoSubAccount (set Label to Link): " + labelLink);
						// ...wenn Link enthalten ist, StyledText aktivieren und loslegen
						lblInfoSubAccount.setEnabled(true);
						StyleRange styleRange = new StyleRange();
						styleRange.start = infoSubAccount.indexOf(labelLink);
						styleRange.length = labelLink.length();
						styleRange.fontStyle = SWT.BOLD;
						styleRange.foreground = SWTResourceManager.getColor(204, 255, 255);
						lblInfoSubAccount.setStyleRange(styleRange);
						lblInfoSubAccount.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
						lblInfoSubAccount.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseDown(MouseEvent e) {
								try {
									BrowseURL.browse(new URI(labelLink));
								} catch (Exception ex) {
									Logger.error("Open URI for Link-Event of lblInfoSubAccount failed: ", ex);
								}
							}
						});
					}
				}
			}
			new Label(comData, SWT.NONE); // Label am Absatzende fuer Luft bis zum naechsten Abschnitt
		}

		// Feld add. Konto-Eigenschaften
		// Extra-Attribute, deren Zusatz-Daten spaeter als Konto-Meta gespeichert werden
		extraAttributes = null;
		// The list read here drives both the extra widgets and, on save, the meta entries written
		// to the account.
		try {
			Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("EXTRAATTRIBUTES_LIST");
			fieldDeclaration.setAccessible(true);
			extraAttributes = (ArrayList<String>) fieldDeclaration.get(new ArrayList<String>());
		} catch (Exception error) {
			Logger.error("'EXTRAATTRIBUTES_LIST' konnte nicht gelesen werden; Fehlermeldung:", error);
		}
		// A null or empty list builds no extra section, and the save step skips the meta loop
		// under the same test.
		if (extraAttributes != null && extraAttributes.size() > 0) {
			Logger.debug("extraAttributes vorhanden: " + String.valueOf(extraAttributes.size()));
			// Labels stay local; only the checkbox and text arrays are kept, because the save step
			// reads them by index.
			Label[] lblExtraAttributes = new Label[extraAttributes.size()];
			cbxExtraAttributes = new Button[extraAttributes.size()];
			txtExtraAttributes = new Text[extraAttributes.size()];
			// Dummy-Labels als Abstand
			new Label(comData, SWT.NONE);
			new Label(comData, SWT.NONE);
			Label lblExtraAttributesArea = new Label(comData, SWT.NONE);
			lblExtraAttributesArea.setBackground(SWTResourceManager.getColor(102, 102, 102));
			lblExtraAttributesArea.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblExtraAttributesArea.setText("zusätzliche Angaben");
			lblExtraAttributesArea.setForeground(SWTResourceManager.getColor(255, 255, 255));
			lblExtraAttributesArea.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
			Label extraSeparator = new Label(comData, SWT.SEPARATOR | SWT.HORIZONTAL);
			// The grid layout places the separator; the minimum width of 500 keeps it as wide as
			// the note below.
			extraSeparator.setBounds(10, 0, 500, 2);
			GridData gd_ExtraSeparator = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			gd_ExtraSeparator.minimumWidth = 500;
			extraSeparator.setLayoutData(gd_ExtraSeparator);

			// optionalen Info-Text anzeigen, wenn im Banken-Interface vorhanden
			String infoExtraAttributes = null;
			try {
				Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("EXTRAATTRIBUTES_NOTE");
				fieldDeclaration.setAccessible(true);
				infoExtraAttributes = (String) fieldDeclaration.get(new String());
			} catch (Exception error) {
				Logger.error("Hilfetext 'EXTRAATTRIBUTES_NOTE' konnte nicht gelesen werden; Fehlermeldung:", error);
			}

			// The extra-attributes note is 500 pixels wide, wider than the 350 of the other notes,
			// to match the separator.
			if (!StringCharUtils.isNullOrEmptyOrNothing(infoExtraAttributes)) {

				StyledText lblInfoExtraAtt = new StyledText(comData, SWT.WRAP);
				lblInfoExtraAtt.setBackground(SWTResourceManager.getColor(102, 102, 102));
				GridData gd_lblInfoExtraAtt = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
				gd_lblInfoExtraAtt.widthHint = 500;
				gd_lblInfoExtraAtt.minimumWidth = 500;
				lblInfoExtraAtt.setLayoutData(gd_lblInfoExtraAtt);
				lblInfoExtraAtt.setText(infoExtraAttributes);
				lblInfoExtraAtt.setEditable(false);
				lblInfoExtraAtt.setEnabled(false); // Style fuer Link wieder ueberschreiben
				lblInfoExtraAtt.setForeground(SWTResourceManager.getColor(255, 255, 255));
				// Infotext anschauen ob Link enthalten ist, um einen weblink zu zeigen...
				String labelLink = StringCharUtils.extractUrl(infoExtraAttributes);
				if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
					Logger.debug("Found URL in lblInfoExtraAtt (set Label to Link): " + labelLink);
					// ...wenn Link enthalten ist, StyledText aktivieren und loslegen
					lblInfoExtraAtt.setEnabled(true);
					StyleRange styleRange = new StyleRange();
					styleRange.start = infoExtraAttributes.indexOf(labelLink);
					styleRange.length = labelLink.length();
					styleRange.fontStyle = SWT.BOLD;
					styleRange.foreground = SWTResourceManager.getColor(204, 255, 255);
					lblInfoExtraAtt.setStyleRange(styleRange);
					lblInfoExtraAtt.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
					lblInfoExtraAtt.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								BrowseURL.browse(new URI(labelLink));
							} catch (Exception ex) {
								Logger.error("Open URI for Link-Event of lblInfoExtraAtt failed: ", ex);
							}
						}
					});
				}
			}

			// Each attribute adds a spacer row, then a checkbox or a label and text pair; the two
			// arrays get an element only at their own kind of index.
			for (int extra = 0; extra < extraAttributes.size(); extra++) {
				new Label(comData, SWT.NONE);
				// extra Attribut ist eine Checkbox
				if (extraAttributes.get(extra).contains("(true/false)")) {
					// Final copies are needed because the paint listener below captures them.
					final int extranr = extra;
					final int extraPixel = hidpiWin;
					// erstelle Checkbox anstatt Eingabefeld
					cbxExtraAttributes[extra] = new Button(comData, SWT.CHECK);
					// The "(true/false)" marker is stripped and trimmed for display; the save step
					// strips it the same way to form the meta key.
					cbxExtraAttributes[extra].setBackground(SWTResourceManager.getColor(102, 102, 102));
					cbxExtraAttributes[extra].setForeground(SWTResourceManager.getColor(255, 255, 255));
					cbxExtraAttributes[extra].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					// Kennzeichnung '(true/false)' aus dem Text entfernen
					cbxExtraAttributes[extra].setText(extraAttributes.get(extra).replace("(true/false)", "").trim());
					cbxExtraAttributes[extra].setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
					// unter Windows den Checkbox-Text selbst zeichnen
					if (System.getProperty("os.name").contains("Win")) {
						// On Windows a paint listener draws the attribute text again in white,
						// offset by 17 plus the hidpi extra, over the checkbox.
						cbxExtraAttributes[extra].addPaintListener(new PaintListener() {
							public void paintControl(PaintEvent e) {
								e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
								e.gc.drawText(extraAttributes.get(extranr).replace("(true/false)", "").trim(),
										17 + extraPixel, 0, 1073741832);
							}
						});
					}
				} else { // extra Attribut ist ein Eingabefeld
					// A text attribute gets its label from the full entry; its meta key on save is
					// that same full entry.
					lblExtraAttributes[extra] = new Label(comData, SWT.NONE);
					lblExtraAttributes[extra].setBackground(SWTResourceManager.getColor(102, 102, 102));
					lblExtraAttributes[extra].setForeground(SWTResourceManager.getColor(255, 255, 255));
					lblExtraAttributes[extra].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblExtraAttributes[extra].setText(extraAttributes.get(extra).replace(" (true/false)", ""));
					lblExtraAttributes[extra].setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NONE));
					// An empty field, or one whose text equals "optional", produces no meta entry
					// on save.
					txtExtraAttributes[extra] = new Text(comData, SWT.CENTER);
					txtExtraAttributes[extra].setFont(SWTResourceManager.getFont(fieldFont, fieldTextSize, SWT.NONE));
					GridData gd_ExtraAttribute = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
					gd_ExtraAttribute.minimumWidth = 350;
					txtExtraAttributes[extra].setLayoutData(gd_ExtraAttribute);
				}
			}
			new Label(comData, SWT.NONE); // Label am Absatzende fuer Luft bis zum naechsten Abschnitt
		}

		// Separator ueber Footer
		Label footerSeparator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Placed at y 560 directly below the scrolled area, which ends at 100 + 460.
		footerSeparator.setBackground(SWTResourceManager.getColor(102, 102, 102));
		footerSeparator.setForeground(SWTResourceManager.getColor(102, 102, 102));
		footerSeparator.setBounds(0, 560, clientArea.width, 2);

		// Footer Bereich
		Composite footer = new Composite(shell, SWT.NONE);
		// White footer holding back button, error label and save button at absolute positions; all
		// three are moved again after the shell is resized.
		footer.setBackground(SWTResourceManager.getColor(255, 255, 255));
		footer.setBounds(0, 560, clientArea.width, 100);
		footer.setLayout(null);
		// Footer Button
		final Button btnBack = new Button(footer, SWT.FLAT);
		// Initial bounds only; the final x positions are computed from the new client area at the
		// end of this method.
		btnBack.setBounds(10, 45, 150, 30);
		btnBack.setEnabled(true);
		btnBack.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		btnBack.setForeground(SWTResourceManager.getColor(255, 255, 255));
		btnBack.setBackground(SWTResourceManager.getColor(102, 102, 102));
		btnBack.setImage(SWTUtil.getImage("go-previous.png"));
		// Hover darkens the button and leaving restores the base grey; the save button uses the
		// same pair of colours.
		btnBack.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				btnBack.setBackground(SWTResourceManager.getColor(51, 51, 51));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				btnBack.setBackground(SWTResourceManager.getColor(102, 102, 102));
			}
		});
		// Going back disposes this dialog and then reopens the account assistant wizard on the
		// main GUI shell.
		btnBack.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				try {
					SWTUtil.disposeChildren(shell);
					shell.close();
					shell.dispose();
				} catch (Exception error) {
					Logger.error("Closing the createAccount-Shell failed:\n", error);
				}
				// Queued with asyncExec, so the wizard opens from the event loop after this
				// handler has returned; a cancel is logged as info, other failures as errors.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						AccountAssistantWizard accountWizardDialog = new AccountAssistantWizard(GUI.getShell(),
								SWT.PRIMARY_MODAL);
						try {
							accountWizardDialog.open();
						} catch (OperationCanceledException oce) {
							Logger.info(oce.getMessage());
						} catch (Exception er) {
							Logger.error("error while opening AccountAssistantWizard dialog", er);
						}
					}
				});
			}
		});
		btnBack.setText("zurück");
		// Created only now, after the input listeners that clear it; those listeners run on user
		// events after this method ends.
		lblError = new Label(footer, SWT.WRAP | SWT.CENTER);
		// The error font uses the system font name with the size picked per OS and screen width
		// above.
		lblError.setFont(SWTResourceManager.getFont(display.getSystemFont().getFontData()[0].getName(), errorFontSize, SWT.BOLD));
		lblError.setForeground(SWTResourceManager.getColor(204, 0, 0));
		lblError.setBounds(173, 10, 250, 80);
		Button btnCreateAccount = new Button(footer, SWT.FLAT);
		btnCreateAccount.setBounds(432, 45, 150, 30);
		btnCreateAccount.setEnabled(true);
		btnCreateAccount.setImage(SWTUtil.getImage("ok.png"));
		btnCreateAccount.setForeground(SWTResourceManager.getColor(255, 255, 255));
		btnCreateAccount.setBackground(SWTResourceManager.getColor(102, 102, 102));
		btnCreateAccount.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		// The save is bound to a mouse press, not to a selection event.
		btnCreateAccount.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				createHibiscusAccount();
			}
		});
		btnCreateAccount.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				btnCreateAccount.setBackground(SWTResourceManager.getColor(51, 51, 51));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				btnCreateAccount.setBackground(SWTResourceManager.getColor(102, 102, 102));
			}
		});
		btnCreateAccount.setText("Konto anlegen ...");

		// Listener fuer richtige BLZ Eingabe
		if (txtBLZ != null) {
			// These listeners exist only for the text variants, since the combos got their own
			// selection listeners.
			txtBLZ.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					lblError.setText("");
				}
			});
		}

		// Listener fuer richtige Kontonummer Eingabe
		if (txtKontonummer != null) {
			txtKontonummer.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					lblError.setText("");
				}
			});
		}

		// Shell entsprechend dem Inhalt packen
		comData.pack();
		// pack sets the data area to its preferred size, whose width decides the shell width.
		int comDataWithAfterCreate = comData.getBounds().width;
		Logger.debug("comData With after pack: " + comDataWithAfterCreate);
		// Example: a packed width of 520 gives 670; a packed width of 400 gives 550, which is
		// raised to the 600 minimum.
		int widthShell = comDataWithAfterCreate + 150; // padding
		if (widthShell < 600) { // Mindestbreite 600
			widthShell = 600;
		}
		Logger.debug("widthShell: " + String.valueOf(widthShell));
		// Height stays fixed at 680, matching the fixed header, data area and footer bands; only
		// the width adapts.
		shell.setSize(widthShell, 680);
		shell.setMinimumSize(600, 680);
		// Bestimme die Groesse der Shell,
		clientArea = shell.getClientArea();
		Logger.debug("clientArea.width: " + String.valueOf(clientArea.width));
		// Zentiere das Eingabefenster
		Rectangle shellBounds = shell.getBounds();
		x = bounds.x + (bounds.width - shellBounds.width) / 2;
		y = bounds.y + (bounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);
		// alle Elemente entsprechend positionieren, aber dafuer muss neue clientArea
		// ausgelesen werden
		// Header Bereich
		header.setBounds(0, 0, clientArea.width, 100);
		// Bank Logo
		logoHeader.setBounds(10, 10, 120, 40);
		// Header Text
		lblHeader.setBounds(0, 55, clientArea.width, 45);
		// Separator unter Header
		headerSeparator.setBounds(0, 100, clientArea.width, 2);
		// Konto Daten Bereich
		scrolledComposite.setBounds(0, 100, clientArea.width, 460);
		// The content is attached only after packing, so the scrolled composite knows the final
		// content size.
		scrolledComposite.setContent(comData);
		// The minimum size makes a vertical scrollbar appear once the content grows taller than
		// the 460-pixel band.
		scrolledComposite.setMinSize(comData.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Separator ueber Footer
		footerSeparator.setBounds(0, 560, clientArea.width, 2);
		// Footer Bereich
		footer.setBounds(0, 560, clientArea.width, 100);
		// Footer Buttons
		int btnWidths = 150;
		int defaultMargin = 10;
		btnBack.setBounds(defaultMargin, 45, btnWidths, 30);
		// The error label fills the space between the buttons: with a client width of 650 it
		// starts at x 170 and is 650 - 340 = 310 wide.
		lblError.setBounds(defaultMargin + btnWidths + defaultMargin, 10,
				clientArea.width - (defaultMargin + btnWidths + defaultMargin) * 2, 80);
		// Right-aligned with a 10-pixel margin: with a client width of 650 the button starts at
		// 650 - 10 - 150 = 490.
		btnCreateAccount.setBounds(clientArea.width - (defaultMargin) - btnWidths, 45, btnWidths, 30);

		// Fokus setzen
		scrolledComposite.setFocus();
	}

	/**
	 * Validates in the order IBAN, BIC, BLZ, BLZ against IBAN, account number, account number
	 * against IBAN, card number, login, sub-account. The first failure writes its message into
	 * lblError and returns, so nothing is stored and the shell stays open for correction. Only
	 * after all checks pass does it create, fill and store the Konto, write the extra attributes
	 * as meta data, notify the user and close the shell.
	 */
	private void createHibiscusAccount() {

		// Values zum uebergeben
		String toSetIBANvalue = "";
		String toSetBICvalue = "";
		String toSetBLZvalue = "";
		String toSetKontonummerValue = "";
		String toSetKundennummerValue = "";
		String toSetUnterkontoValue = "";

		// True only for an IBAN that parses and whose country defines a bank identifier length; it
		// enables both cross-checks below.
		boolean isGerIBAN = false;

		// IBAN
		try {
			if (toCheckGetSetIBAN) {
				// Whitespace is removed first, so an IBAN typed in groups of four is checked as
				// one string.
				String txtIBANvalue = txtIBAN.getText().replaceAll("\\s+", "");
				// A blank field or the placeholder counts as no IBAN, and the account is then
				// stored with an empty IBAN.
				if (!StringCharUtils.isNullOrEmptyOrNothing(txtIBANvalue) && !txtIBANvalue.contains("optional")) {
					// Validate IBAN
					IBANCheckDigit ibanChecker = new IBANCheckDigit();
					// The check-digit test rejects a mistyped IBAN and returns focus to the field
					// with a message.
					Boolean ibanIsValid = ibanChecker.isValid(txtIBANvalue);
					if (!ibanIsValid) {
						txtIBAN.setFocus();
						throw new Exception("Geben Sie bitte eine gültige IBAN an oder leeren Sie das Eingabefeld");
					}
					// IBAN ist valide, also Werte uebergeben
					toSetIBANvalue = txtIBANvalue;
					// Check for German IBAN (later)
					IBAN i = null;
					// A parse failure here only means the cross-checks are skipped; the IBAN
					// itself already passed the check-digit test.
					try {
						i = new IBAN(txtIBANvalue);
					} catch (SEPAException error) {
						Logger.info("keine verwertbare IBAN: " + error.getMessage());
					}
					if (i != null) {
						SEPALand land = i.getLand();
						if (land.getBankIdentifierLength() != null) { // wenn hinterlegtes Land das Trennen von
																		// Bankleitzahl und Konto unterstuetzt
							isGerIBAN = true;
						}
					}
				}
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// BIC
		try {
			// The BIC is taken unchanged from the institute options; the user never edits it.
			if (toCheckGetSetBICtxt) {
				toSetBICvalue = txtBIC;
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// BLZ (txt)
		try {
			if (toCheckGetSetBLZtxt) {
				// The locked BLZ text is trimmed; a marker text left from a failed read would fail
				// later when parsed as a number.
				toSetBLZvalue = txtBLZ.getText().trim();
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}
		// BLZ (combo)
		try {
			if (toCheckGetSetBLZcmb) {
				// Each combo entry is expected to begin with the BLZ, and a missing selection
				// stops the save with a message.
				if (cmbBLZ.getSelectionIndex() == -1) {
					throw new Exception("Sie müssen eine BLZ aus der Liste selektieren");
				}
				// The first eight characters are taken; an entry shorter than eight throws, and
				// the catch shows that exception's message.
				toSetBLZvalue = cmbBLZ.getItem(cmbBLZ.getSelectionIndex()).substring(0, 8);
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Kreuz-Check BLZ <-> IBAN (bei Deutscher IBAN)
		try {
			// Only German IBANs are checked, and only by substring: with BLZ 12345678 the IBAN
			// must contain "12345678" somewhere.
			if (isGerIBAN && !toSetIBANvalue.contains(toSetBLZvalue) && toSetIBANvalue.startsWith("DE")) {
				txtIBAN.setFocus();
				throw new Exception("Angebene BLZ und IBAN passen nicht zusammen");
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Kontonummer (txt)
		try {
			if (toCheckGetSetKontoNRtxt) {
				// Kontokorrentnummer: 10 Stellen
				int kontonrlaeng = txtKontonummer.getText().replaceAll("\\s+", "").length();
				// Example: "12 3456" becomes "123456" with length 6, so substring keeps all of it;
				// a 12-character entry is cut to 10 and then refused below.
				if (kontonrlaeng > 10) {
					kontonrlaeng = 10;
				}
				// At most the first 10 characters of the field are used as the account number; a longer
				// entry is refused below.
				String txtKontoNRvalue = txtKontonummer.getText().replaceAll("\\s+", "").substring(0, kontonrlaeng);
				Logger.trace("Now convert and set Kontonummer: " + txtKontoNRvalue);
				// The length test uses the untrimmed-length string again, so any entry over ten
				// characters is rejected even though the cut value was ready.
				if (txtKontonummer.getText().replaceAll("\\s+", "").length() > 10) {
					Logger.trace("length of this string is: " + txtKontonummer.getText().replaceAll("\\s+", "").length());
					throw new Exception("Die angegebene Kontonummer ist zu lang");
				}
				// Validate Kontonummer as formal correct
				LongValidator kontonummerChecker = new LongValidator();
				// Input that LongValidator does not accept as a number, such as letters, is
				// refused with focus back on the field.
				Boolean kontonummerIsValid = kontonummerChecker.isValid(txtKontoNRvalue);
				if (!kontonummerIsValid) {
					txtKontonummer.setFocus();
					throw new Exception("Geben Sie bitte eine gültige Kontonummer an");
				}
				// Padding to ten digits makes the stored form match the IBAN cross-check: "1234"
				// becomes "0000001234".
				toSetKontonummerValue = new DecimalFormat("0000000000").format(Long.parseLong(txtKontoNRvalue));
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}
		// Kontonummer (combo)
		try {
			if (toCheckGetSetKontoNRcmb) {
				// A missing selection stops the save; otherwise the first ten characters of the
				// entry become the number.
				if (cmbKontonummer.getSelectionIndex() == -1) {
					throw new Exception("Sie müssen eine Kontonummer aus der Liste selektieren");
				}
				// An entry shorter than ten characters throws, and the catch shows that
				// exception's message.
				toSetKontonummerValue = cmbKontonummer.getItem(cmbKontonummer.getSelectionIndex()).substring(0, 10);
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Kreuz-Check Kontonr <-> IBAN
		try {
			// Unlike the BLZ test, this applies to any IBAN whose country splits bank and account,
			// and again only by substring: account 0000001234 must occur in the IBAN.
			if (isGerIBAN && !toSetIBANvalue.contains(toSetKontonummerValue)) {
				txtIBAN.setFocus();
				throw new Exception("Angebene Kontonummer und IBAN passen nicht zusammen");
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Kreditkartennummer falls vorhanden
		try {
			if (toCheckGetSetCreditcardNr) {
				// String wo alle Leerzeichen entfernt werden
				String txtCreditcardNrvalue = txtKreditkartennummer.getText().replaceAll("\\s+", "");
				// Validate CreditCardNr as formal correct
				CreditCardValidator creditcardChecker = new CreditCardValidator(CreditCardValidator.MASTERCARD
						+ CreditCardValidator.VISA + CreditCardValidator.AMEX);
				// The validator accepts numbers of the three card types added together above that
				// also pass the Luhn checksum; anything else goes through the fallback below.
				Boolean creditcardIsValid = creditcardChecker.isValid(txtCreditcardNrvalue);
				if (creditcardIsValid == false) {
					Logger.warn("Kreditkartennummer konnte nicht validiert werden! Checke auf richtige Nummer ...");
					// Fallback accepts lengths 14 to 16, or 17 when the number ends with "-1",
					// "-2" or "-3".
					if (txtCreditcardNrvalue.length() >= 14 && txtCreditcardNrvalue.length() <= 16
							|| txtCreditcardNrvalue.length() == 17 && (txtCreditcardNrvalue.endsWith("-1")
									|| txtCreditcardNrvalue.endsWith("-2") || txtCreditcardNrvalue.endsWith("-3"))) {
						// Only Numbers pattern
						LongValidator digitsChecker = new LongValidator();
						// Masked example: "1234********5678" has 16 characters; the first four and
						// the part from index 12 on must both be numeric.
						if (txtCreditcardNrvalue.contains("********")) { // Masked Creditcard-Nr. checken
							boolean part1check = digitsChecker.isValid(txtCreditcardNrvalue.substring(0, 4));
							boolean part2check = digitsChecker.isValid(txtCreditcardNrvalue.substring(12));
							if (part1check && part2check == true) {
								creditcardIsValid = true;
							} else {
								creditcardIsValid = false;
							}
						} else { // normale Creditcard-Nr. prüfen
							if (txtCreditcardNrvalue.length() == 17) {
								// A 17-character number ends with a two-character suffix, so only
								// the first 15 characters must be numeric, as in a 15-digit number
								// followed by "-2".
								creditcardIsValid = digitsChecker.isValid(txtCreditcardNrvalue.substring(0, 15));
							} else {
								creditcardIsValid = digitsChecker.isValid(txtCreditcardNrvalue);
							}
						}
					} else { // zu kurz / zu lang throw exception
						// Example: 13 characters are too short; 18 characters ending in "-1" get
						// the message about the suffix; any other length over 16 gets the plain
						// too-long message.
						if (txtCreditcardNrvalue.length() < 14) {
							throw new Exception("Die angegebene Kreditkartennummer ist zu kurz");
						} else if (txtCreditcardNrvalue.length() > 17 && (txtCreditcardNrvalue.endsWith("-1")
								|| txtCreditcardNrvalue.endsWith("-2") || txtCreditcardNrvalue.endsWith("-3"))) {
							throw new Exception("Die angegebene Kreditkartennummer\n(ohne -X) ist zu lang");
						} else if (txtCreditcardNrvalue.length() > 16) {
							throw new Exception("Die angegebene Kreditkartennummer ist zu lang");
						}
					}
				}
				// Reached for a fallback number that is not numeric and for lengths the branches
				// above did not throw for.
				if (creditcardIsValid == false) {
					txtKreditkartennummer.setFocus();
					throw new Exception("Geben Sie bitte eine gültige Kreditkartennummer an");
				}

				// Setze die Kreditkartennummer, je nachdem ob Benutzername gefuellt werden muss
				// oder nicht
				if (!toCheckGetSetUsername) { // Kreditkarte ohne Benutzername: Nummer als Kundennummer
					// The stored number is the whitespace-free text, including any mask or suffix.
					toSetKundennummerValue = txtCreditcardNrvalue;
				} else { // Kreditkarte mit Benutzername und Unterkonto
					toSetUnterkontoValue = txtCreditcardNrvalue;
				}
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Benutzername falls vorhanden
		try {
			if (toCheckGetSetUsername) {
				// A blank login stops the save with focus on the field.
				if (StringCharUtils.isNullOrEmptyOrNothing(txtAnmeldekennung.getText())) {
					txtAnmeldekennung.setFocus();
					throw new Exception("Geben Sie bitte eine gültige Anmeldekennung (Benutzername) an");
				}
				// Reached only with the login flag set, in which case the card number went to the
				// sub-account, so no earlier value is overwritten.
				toSetKundennummerValue = txtAnmeldekennung.getText();
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}

		// Unterkonto / Kontoart
		try {
			// Unterkonto (txt)
			if (toCheckGetSetUnterkontoTxt) {
				// A blank sub-account entry stops the save with focus on the field.
				if (StringCharUtils.isNullOrEmptyOrNothing(txtUnterkonto.getText())) {
					txtUnterkonto.setFocus();
					throw new Exception("Geben Sie bitte ein gültiges Unterkonto an");
				}
				toSetUnterkontoValue = txtUnterkonto.getText();
			}
			// Unterkonto (combo)
			if (toCheckGetSetUnterkontoCmb) {
				// A missing selection stops the save; a single-entry list was already preselected
				// when built.
				if (cmbUnterkonto.getSelectionIndex() == -1) {
					throw new Exception("Sie müssen ein Unterkonto aus der Liste selektieren");
				}
				// The text "konto" is removed from the chosen entry: "Girokonto" becomes "Giro",
				// and this value may become the account art below.
				toSetUnterkontoValue = cmbUnterkonto.getItem(cmbUnterkonto.getSelectionIndex()).replace("konto", "");
			}
		} catch (Exception error) {
			Logger.error("Angegebene Daten im Kontoanlage-Assistenten fehlerhaft: ", error);
			lblError.setText(error.getMessage());
			return;
		}
		// Hibiscus Konto-Objekt erzeugen
		Konto konto = null;
		try {
			// The database service is resolved by class name. If the lookup fails, the error is
			// shown and nothing is stored.
			HBCIDBServiceImpl hibiscus_db = (HBCIDBServiceImpl) Application.getServiceFactory().lookup(Class.forName("de.willuhn.jameica.hbci.HBCI"), "database");
			// Passing null as the id creates a new account object, which reaches the database only
			// with store.
			konto = (Konto) hibiscus_db.createObject(Konto.class, null);
		} catch (Exception error) {
			Logger.error("Fehler: Datenbank-Objekt konnte nicht erzeugt werden!", error);
			lblError.setText("Fehler: Datenbank-Objekt konnte nicht erzeugt werden!");
			return;
		}
		// Konto mit Daten fuellen und speichern
		String bankName = null;
		try {
			// Bankname aus dem Interface holen...
			try {
				// The short name forms the first part of the account Bezeichnung.
				Field fieldDeclaration = INSTITUTE_OPTIONS.getDeclaredField("SHORT_NAME");
				fieldDeclaration.setAccessible(true);
				bankName = ((String) fieldDeclaration.get(new String())).replace("&&", "&"); // ...und Ersetze 'doppeltes
																								// &&' im Namen mit
																								// einem 'einfachem &'
			} catch (Exception error) {
				Logger.error("'SHORT_NAME' konnte nicht gelesen werden; Fehlermeldung:", error);
			}
			// Kontoart aus Unterkonto, Header oder Paypal/Kredit/Bezahlkarte setzen
			String accountArt = null;
			// The sub-account value names the account art unless the kind is 2 or the header
			// mentions Kreditkarte. Otherwise it is cut from the header: "Neues Tagesgeldkonto"
			// loses "Neues " and "konto" and becomes "Tagesgeld".
			if (!StringCharUtils.isNullOrEmptyOrNothing(toSetUnterkontoValue) && ACCOUNT_ART_IDENT != 2
					&& !lblHeader.getText().contains("Kreditkarte")) {
				accountArt = toSetUnterkontoValue;
			} else {
				accountArt = lblHeader.getText().replace("Neues ", "").replace("Neue ", "").replace("konto", "")
						.replace("Konto", "")
						.replace("karten", "karte").replace("-", "");
			}
			// Example: short name "Bank" and account art "Giro" give the Bezeichnung "Bank -
			// Giro".
			konto.setBezeichnung(bankName + " - " + accountArt); // Bezeichnung ist als Bank + Kontoart gesetzt!
			konto.setKommentar("non-HBCI Konto");
			konto.setName("Ihr voller Name");
			konto.setIban(toSetIBANvalue);
			konto.setBic(toSetBICvalue);
			// The BLZ is padded to eight digits, "1234567" becomes "01234567"; an empty or
			// non-numeric BLZ throws here and the catch shows the message.
			konto.setBLZ(new DecimalFormat("00000000").format(Long.parseLong(toSetBLZvalue)));
			// The account number is padded to ten digits again, which leaves an already padded
			// value unchanged.
			konto.setKontonummer(new DecimalFormat("0000000000").format(Long.parseLong(toSetKontonummerValue)));
			konto.setKundennummer(toSetKundennummerValue);
			konto.setUnterkonto(toSetUnterkontoValue);
			
			// Paypal & Kreditkarte anlegen
			if (lblHeader.getText().contains("Kreditkarte") ||  lblHeader.getText().contains("Bezahlkarte")) {
				// The header words are tested in this order and the first match wins, so a header
				// containing both "Tagesgeld" and "Giro" gets the Tagesgeld type.
				konto.setAccountType(50);
				
			// Tagesgeld anlegen
			} else if (lblHeader.getText().contains("Tagesgeld")) {
				konto.setAccountType(10);
				
			// vorgegebene Konto-Typen
			} else if (lblHeader.getText().contains("Giro") || lblHeader.getText().contains("SEPA")) {
				konto.setAccountType(1);
			} else if (lblHeader.getText().contains("Spar") || lblHeader.getText().contains("Privat")
					|| lblHeader.getText().contains("B2B") || lblHeader.getText().contains("Online")) {
				
				// Gesondert nach Festgeld, Tagesgeld, Kreditkarte und sonstigen unterscheiden
				if (toSetUnterkontoValue.contains("Festgeld")) {
					// Under the listed header words the sub-account value refines the type:
					// Festgeld, Tagesgeld and Kreditkarte have their own codes, and all other
					// values fall to the same code as an unmatched header.
					konto.setAccountType(20);
				} else if (toSetUnterkontoValue.contains("Tagesgeld")) {
					konto.setAccountType(10);
				} else if (toSetUnterkontoValue.contains("Kreditkarte")) {
					konto.setAccountType(50);
				} else {
					konto.setAccountType(90);
				}
			} else {
				konto.setAccountType(90); // sonstige Kontoart
			}
			// The class name is stored as text on the account; nothing in this method loads it.
			konto.setBackendClass("de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend");
			// Stored before the meta loop, so a failure while writing meta still leaves the
			// account saved while the error text is shown.
			konto.store();
			// extraAttributes als Konto-Meta speichern
			if (extraAttributes != null && extraAttributes.size() > 0) {
				Logger.debug("extraAttributes als Meta-Daten im Konto speichern");
				for (int extra = 0; extra < extraAttributes.size(); extra++) {
					if (extraAttributes.get(extra).contains("(true/false)")) {
						Logger.debug("Zusatz-Checkbox is selected: " + String.valueOf(cbxExtraAttributes[extra].getSelection()));
						// The meta key is the list entry without "(true/false)", as Hibiscus stores
						// it and the collectors read it; the value is always "true" or "false".
						// The checkbox and text arrays run parallel to extraAttributes, and for
						// each index only the matching element is non-null.
						konto.setMeta(extraAttributes.get(extra).replace("(true/false)", "").trim(), String.valueOf(cbxExtraAttributes[extra].getSelection()));
					} else {
						// Text attributes are written only when the field has a value other than
						// "optional", keyed by the unchanged list entry.
						if (!StringCharUtils.isNullOrEmptyOrNothing(txtExtraAttributes[extra].getText()) && !txtExtraAttributes[extra].getText().equals("optional")) {
							konto.setMeta(extraAttributes.get(extra), txtExtraAttributes[extra].getText());
						}
					}
				}
			}
		} catch (Exception error) {
			Logger.error("Fehler: Konto konnte nicht erzeugt werden!", error);
			lblError.setText("Fehler beim Anlegen des Kontos [" + error.getMessage() + "]");
			return;
		}
		// Success-Message
		try {
			// A failed notification is only logged; the account is already stored at this point.
			Application.getCallback().notifyUser("OK - Das neue Konto wurde erfolgreich angelegt\n\nIn der Konto-Detailansicht können Sie nach belieben die Bezeichnung des Kontos und den Namen des Kontoinhabers ändern");
		} catch (Exception error) {
			Logger.error("Succes Message for User failed:\n", error);
		}
		// Shell beenden
		try {
			// Reached only after a successful store; every earlier return leaves the shell open so
			// the user can correct the input.
			SWTUtil.disposeChildren(shell);
			shell.close();
			shell.dispose();
		} catch (Exception error) {
			Logger.error("Closing the createAccount-Shell failed:\n", error);
		}
	}
}
