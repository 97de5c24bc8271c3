/*
 * Builds a modal SWT dialog where the user either enters an IBAN or picks an institute from a
 * scrolling list to start creating a new account. createContents lays out every widget with
 * absolute bounds, then fills a four-column grid with one row per institute parameter class,
 * reading static fields such as LONG_NAME, ACCOUNTTYPE1, ACCOUNTTYPE2, NEED_CREDITCARDNR and
 * FIXSUBACCOUNT_LIST by reflection. It then widens the shell to fit the packed grid and places
 * everything again. checkIBAN matches the bank code inside a German IBAN against each institute's
 * BLZ or BLZ2 field. On a hit it closes this dialog and queues an AccountCreator dialog, which is
 * configured through static setters before it opens.
 */
package de.lannelor.hibiscus.mashup.gui.wizards;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.lannelor.hibiscus.mashup.gui.controller.AccountAssistantControls;
import de.jost_net.OBanToo.SEPA.IBAN;
import de.jost_net.OBanToo.SEPA.Land.SEPALand;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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
 * Grafisches Programmteil zur Prüfung der IBAN & automatischen Anlage des Kontos
 */
public class AccountAssistantWizard extends Dialog {

	/**
	 * open returns whatever this field holds once the event loop ends.
	 */
	protected Object result;
	/**
	 * Created in createContents and disposed either by the close listener or by checkIBAN on a
	 * match; its disposal ends the event loop in open.
	 */
	protected Shell shell;

	// Alle Instituts-Parameterklassen in eine Liste sammeln
	private static final List<Class<?>> INSTITUTS_PARAMETERS = MashupChecker.getWebSyncInstituteParameter();
	/**
	 * Taken once when the class loads; the per-institute arrays, both institute loops and the
	 * minimum scroll height all depend on it.
	 */
	private static final int INSTITUT_COUNT = INSTITUTS_PARAMETERS.size();
	/**
	 * Doubles as a status line: checkIBAN writes its error messages here in light red, and any
	 * edit of the IBAN field restores a white hint text.
	 */
	private Label ibanLabel;
	/**
	 * Only checkIBAN reads its text, after stripping all whitespace.
	 */
	private Text ibanInput;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public AccountAssistantWizard(Shell parent, int style) {
		super(parent, style);
		// The title is kept by the Dialog base class; createContents copies it to the shell
		// through getText.
		setText("Neues non-HBCI Konto anlegen");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Main-Shell erzeugen
		createContents();
		// open must run after createContents, because shell is still null until then.
		shell.open();
		shell.layout();
		// Runs a local SWT event loop that blocks the caller until the shell is disposed, sleeping
		// whenever no event is pending.
		Display display = Display.getCurrent();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Must run on the UI thread, since Display.getCurrent returns null on any other thread.
		final Display display = Display.getCurrent();
		final Monitor primary = display.getPrimaryMonitor();
		final Rectangle bounds = primary.getBounds();
		Logger.info("Create AccountWizard on System with: " + String.valueOf(bounds.width) + " x "
				+ String.valueOf(bounds.height) + " Default Font: (" + display.getSystemFont().getFontData()[0].getName()
				+ ")");

		// Every branch below sets these values, so the nulls and zeros never reach a widget.
		String searchFont = null;
		int searchTextSize = 0;
		String labelFont = null;
		int labelTextSize = 0;
		int buttonTextSize = 0;
		// os.name is checked in this order. On Windows, screens wider than 1920 px get smaller
		// fonts. Any other system gets the fonts of Linux.
		if (System.getProperty("os.name").contains("Mac")) {
			searchFont = display.getSystemFont().getFontData()[0].getName();
			searchTextSize = 24;
			labelFont = "Open Sans";
			labelTextSize = 14;
			buttonTextSize = 12;
		} else if (System.getProperty("os.name").contains("Win") && bounds.width <= 1920) {
			searchFont = "Lucida Sans";
			searchTextSize = 20;
			labelFont = "Open Sans";
			labelTextSize = 12;
			buttonTextSize = 12;
		} else if (System.getProperty("os.name").contains("Win") && bounds.width > 1920) {
			searchFont = "Lucida Sans";
			searchTextSize = 14;
			labelFont = "Open Sans";
			labelTextSize = 10;
			buttonTextSize = 12;
		} else if (System.getProperty("os.name").contains("Linux") && bounds.width <= 1920) {
			searchFont = display.getSystemFont().getFontData()[0].getName();
			searchTextSize = 24;
			labelFont = "Open Sans";
			labelTextSize = 14;
			buttonTextSize = 12;
		} else {
			searchFont = display.getSystemFont().getFontData()[0].getName();
			searchTextSize = 24;
			labelFont = "Open Sans";
			labelTextSize = 14;
			buttonTextSize = 12;
		}

		// The shell has a title and a close box but no resize style, and it blocks input to its
		// parent while open.
		shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL);
		// Closing disposes the children and the shell, which ends the loop in open, and then
		// brings the display's first shell to the front.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				SWTUtil.disposeChildren(shell);
				shell.dispose();
				// Das Fenster vorziehen
				Display.getCurrent().getShells()[0].forceActive();
			}
		});
		shell.setImage(SWTResourceManager.getImage(AccountAssistantWizard.class, "/img/mashup.ico"));
		// Children that set no background of their own draw the shell's grey instead.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setBackground(SWTResourceManager.getColor(102, 102, 102));
		/**
		 * Halbe Breite bzw. fix 680 Höhe
		 */
		shell.setSize(bounds.width / 2, 680);
		Rectangle clientArea = shell.getClientArea();
		shell.setText(getText());
		shell.setLayout(null);
		// These bounds serve only this first layout pass; after the institute rows are built the
		// shell is resized and every control is placed again.
		Rectangle shellBounds = shell.getBounds();

		// Centers the shell on the primary monitor; for example, a monitor at x 0 and 1920 px wide
		// with a 960 px shell gives x = (1920 - 960) / 2 = 480.
		int x = bounds.x + (bounds.width - shellBounds.width) / 2;
		int y = bounds.y + (bounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);

		// Erzeugt das Label des IBAN-Eingabefeldes
		ibanLabel = new Label(shell, SWT.CENTER);
		ibanLabel.setBackground(SWTResourceManager.getColor(102, 102, 102));
		ibanLabel.setForeground(SWTResourceManager.getColor(255, 255, 255));
		ibanLabel.setFont(SWTResourceManager.getFont(labelFont, labelTextSize, SWT.NORMAL));
		// Spans the shell width less a 10 px margin on each side.
		ibanLabel.setBounds(10, 15, shellBounds.width - 20, 35);
		ibanLabel.setText("Mit IBAN prüfen und automatisch ausfüllen");

		// Erzeugt das IBAN-Eingabefeld
		ibanInput = new Text(shell, SWT.CENTER);
		ibanInput.setToolTipText("Geben Sie oder kopieren Sie Ihre IBAN hier ein");
		ibanInput.setFont(SWTResourceManager.getFont(searchFont, searchTextSize, SWT.NORMAL));
		// Centers the 530 px input together with the 5 px gap and the 105 px button (640 px in
		// total); for a 960 px shell x = (960 - 640) / 2 = 160, and the button then starts at 695.
		ibanInput.setBounds((shellBounds.width - 530 - 110) / 2, 50, 530, 30);
		// Any edit resets the status label, so an earlier red error message disappears as soon as
		// the user types.
		ibanInput.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				ibanLabel.setText("Geben Sie oder kopieren Sie Ihre IBAN hier ein");
				ibanLabel.setForeground(SWTResourceManager.getColor(255, 255, 255));
			}
		});

		// Button um IBAN-Check auszuüben anlegen
		final Button btnPruefen = new Button(shell, SWT.FLAT);
		btnPruefen.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		btnPruefen.setForeground(SWTResourceManager.getColor(255, 255, 255));
		btnPruefen.setBackground(SWTResourceManager.getColor(102, 102, 102));
		// This mouse-down handler is the only place in the class that runs checkIBAN.
		btnPruefen.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				checkIBAN();
			}
		});
		// Einstellung: Mouse-Cursor wie bei einem Link
		btnPruefen.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		btnPruefen.setBounds(ibanInput.getBounds().x + 530 + 5, 50, 105, 30);
		btnPruefen.setText("Prüfen");

		// Darkens the button while the pointer is over it and restores the grey on exit, as a
		// hover effect.
		btnPruefen.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				btnPruefen.setBackground(SWTResourceManager.getColor(51, 51, 51));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				btnPruefen.setBackground(SWTResourceManager.getColor(102, 102, 102));
			}
		});

		// Erzeugt eine Horizontale Trennlinie unter Suche + Button
		Label searchSeparator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
		// Placed at y 104, below the input row that ends at 50 + 30 = 80.
		searchSeparator.setBounds(10, 104, shellBounds.width - 20, 2);
		searchSeparator.setForeground(SWTResourceManager.getColor(255, 255, 255));
		searchSeparator.setBackground(SWTResourceManager.getColor(255, 255, 255));

		// BEGIN ScrolledComposite mit dem eigentlichen Dialog
		final ScrolledComposite scrolledBanksComposite = new ScrolledComposite(shell, SWT.V_SCROLL);
		// Moves focus to the scrolled container whenever it is activated.
		scrolledBanksComposite.addListener(SWT.Activate, new Listener() {
			@Override
			public void handleEvent(Event e) {
				scrolledBanksComposite.setFocus();
			}
		});
		// Automatische Anpassungen bei Fensterverkleinerung etc.
		GridData scrollGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledBanksComposite.setLayoutData(scrollGridData);
		// Each institute row is reserved 72 px; with 10 institutes the content is at least 720 px
		// high, so the scroll bar appears once the viewport is shorter.
		scrolledBanksComposite.setMinHeight(72 * INSTITUT_COUNT);
		scrolledBanksComposite.setExpandVertical(true);
		scrolledBanksComposite.setExpandHorizontal(true);
		// Provisional bounds from the first pass; they are replaced after the shell width has been
		// recalculated.
		scrolledBanksComposite.setBounds(10, 112, shellBounds.width - 20, shellBounds.height - 112 - 35);
		scrolledBanksComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));

		// Erzeugt den Bereich für die Anzeige der Treffer
		final Composite banksComposite = new Composite(scrolledBanksComposite, SWT.NONE);
		banksComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// Hovering over or entering the grid also moves focus to the scrolled container.
		banksComposite.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				scrolledBanksComposite.setFocus();
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				scrolledBanksComposite.setFocus();
			}
		});
		// The four columns are logo, description, first button and second button; every row must
		// add exactly four children, or all later rows shift by one cell, which is why failures
		// dispose cells and placeholders fill the gaps.
		final GridLayout gl_banksComposite = new GridLayout(4, false);
		gl_banksComposite.marginLeft = 20;
		gl_banksComposite.horizontalSpacing = 25;
		gl_banksComposite.verticalSpacing = 30;
		gl_banksComposite.marginWidth = 0;
		gl_banksComposite.marginHeight = 20;
		banksComposite.setLayout(gl_banksComposite);

		// Indexed by position in INSTITUTS_PARAMETERS; entries of skipped institutes stay null.
		Label acountLogo[] = new Label[INSTITUT_COUNT];
		Label accountDescription[] = new Label[INSTITUT_COUNT];
		Composite acountCreateButton[] = new Composite[INSTITUT_COUNT];
		Composite acountCreateButton2[] = new Composite[INSTITUT_COUNT];
		// Stays 0 if no row gets a second button, which makes the shell fall back to its minimum
		// width.
		int banksCompositeWithAfterButton = 0;
		Object options = null;
		String bankDescription = null;
		// Liste die getestet werden soll:
		for (int i = 0; i < INSTITUT_COUNT; i++) {
			// Logo und Beschreibung sind abhängig von der Verfügbarkeit...
			try {
				// Needs a public or accessible no-argument constructor; a failure here skips the
				// institute before any cell is added, so there is nothing to clean up.
				options = INSTITUTS_PARAMETERS.get(i).getDeclaredConstructor().newInstance();
			} catch (Exception error1) {
				Logger.error("Parameter dieses Instituts konnten nicht initalisiert werden; Institut wird ausgelassen; Fehlermeldung: ", error1);
				continue;
			}
			try {
				// The argument to Field.get is ignored when the field is static; an instance field
				// would make get throw, and the institute would be skipped.
				Field fieldDeclaration = options.getClass().getDeclaredField("LONG_NAME");
				fieldDeclaration.setAccessible(true);
				bankDescription = (String) fieldDeclaration.get(new String());
			} catch (Exception error) {
				Logger.error("Institut-Bezeichnung 'LONG_NAME' konnte nicht gelesen werden; Institut wird ausgelassen; Fehlermeldung: ", error);
				continue;
			}
			Logger.debug(">>> Institut das nun zu der Liste hinzugefügt wird: " + bankDescription + " <<<");

			// Akzeptiert das STatische Object und nicht die vorher erzeugte Instanz...
			acountLogo[i] = AccountAssistantControls.getAccountLogoLabel(banksComposite, INSTITUTS_PARAMETERS.get(i));
			// The description label also receives the monitor width, used inside
			// AccountAssistantControls.
			accountDescription[i] = AccountAssistantControls.getAccountDescriptionLabel(banksComposite,
					INSTITUTS_PARAMETERS.get(i), bounds.width);
			// 1. Button für automatisches Anlegen des 1. Kontos erstellen
			// wenn vorhanden...
			String accountType1 = null;
			// From here on the logo and description cells already exist, so every failure below
			// must dispose them before skipping the institute.
			try {
				Field fieldDeclaration = options.getClass().getDeclaredField("ACCOUNTTYPE1");
				fieldDeclaration.setAccessible(true);
				accountType1 = (String) fieldDeclaration.get(new String());
			} catch (Exception error) {
				Logger.error("Erste Account-Art 'ACCOUNTTYPE1' konnte nicht gelesen werden; Institut wird ausgelassen; Fehlermeldung: ", error);
				// die schon angelegten Zellen entfernen, sonst verrutschen die folgenden Zeilen
				acountLogo[i].dispose();
				accountDescription[i].dispose();
				continue;
			}
			Logger.debug("Die Hauptkontoart die abgerufen werden kann: " + accountType1);

			// Sind Kreditkartenkonten vorhanden, die man abrufen kann?
			boolean haveCreditCardSync = false;
			try {
				Field fieldDeclaration = options.getClass().getDeclaredField("NEED_CREDITCARDNR");
				fieldDeclaration.setAccessible(true);
				// The cast unboxes the value; a field that is not boolean or Boolean throws here,
				// the exception is caught and the institute is skipped.
				haveCreditCardSync = (boolean) fieldDeclaration.get(boolean.class);
			} catch (Exception error) {
				Logger.error("'NEED_CREDITCARDNR' konnte nicht gelesen werden; Institut wird ausgelassen; Fehlermeldung: ", error);
				// die schon angelegten Zellen entfernen, sonst verrutschen die folgenden Zeilen
				acountLogo[i].dispose();
				accountDescription[i].dispose();
				continue;
			}
			Logger.debug("Bei dieser Bank kann eine Kreditkarte abgerufen werden: " + haveCreditCardSync);

			// Wenn Kreditkarte vorhanden, muss Kartennummer gesondert
			// abgefragt werden
			if (!StringCharUtils.isNullOrEmptyOrNothing(accountType1)) // Wenn
																						// erste
																						// Kontoart
																						// vorhanden
																						// ist
				acountCreateButton[i] = AccountAssistantControls.getCreateAccountButton(shell, banksComposite,
						INSTITUTS_PARAMETERS.get(i), 1, display);
			else if (StringCharUtils.isNullOrEmptyOrNothing(accountType1) && haveCreditCardSync) // Wenn
																													// nur
																													// Kreditkartenkonto
																													// vorhanden
																													// ist
				acountCreateButton[i] = AccountAssistantControls.getCreateAccountButton(shell, banksComposite,
						INSTITUTS_PARAMETERS.get(i), 2, display);
			else {
				// wenn nichts vorhanden ist, Platzhalter mit Fehlertext anzeigen...
				final Label lblPlatzhalter = new Label(banksComposite, SWT.NONE);
				// Even in this error case a label is added, so the row still has its third cell.
				lblPlatzhalter.setBackground(SWTResourceManager.getColor(255, 255, 255));
				lblPlatzhalter.setText("#Error ACCOUNTTYPE1");
			}

			// 2. Button ist je nach Konstellation
			String accountType2 = null;
			// A third cell now exists, either a button or a placeholder, so failures from here on
			// also dispose the newest child of banksComposite along with the logo and description.
			try {
				Field fieldDeclaration = options.getClass().getDeclaredField("ACCOUNTTYPE2");
				fieldDeclaration.setAccessible(true);
				accountType2 = (String) fieldDeclaration.get(new String());
			} catch (Exception error) {
				Logger.error("Zweite Account-Art 'ACCOUNTTYPE2' konnte nicht gelesen werden; Institut wird ausgelassen; Fehlermeldung: ", error);
				// die schon angelegten Zellen entfernen, sonst verrutschen die folgenden Zeilen
				banksComposite.getChildren()[banksComposite.getChildren().length - 1].dispose();
				acountLogo[i].dispose();
				accountDescription[i].dispose();
				continue;
			}
			Logger.debug("Die Zusatz-Kontoart die abgerufen werden kann: " + accountType2);

			// Wenn zwei Kontoarten aber nur ein Konto vorhanden ist, dann
			// Button ist für das Laden der Zusatzkontoart
			ArrayList<String> fixSubAccount = null;
			try {
				Field fieldDeclaration = options.getClass().getDeclaredField("FIXSUBACCOUNT_LIST");
				fieldDeclaration.setAccessible(true);
				// The field must hold a non-null list, because size() below is called outside any
				// try block.
				fixSubAccount = (ArrayList<String>) fieldDeclaration.get(new ArrayList<String>());
			} catch (Exception error) {
				Logger.error("Anzahl fester Unterkonten 'FIXSUBACCOUNT_LIST' konnte nicht gelesen werden; Institut wird ausgelassen; Fehlermeldung: ", error);
				// die schon angelegten Zellen entfernen, sonst verrutschen die folgenden Zeilen
				banksComposite.getChildren()[banksComposite.getChildren().length - 1].dispose();
				acountLogo[i].dispose();
				accountDescription[i].dispose();
				continue;
			}
			Logger.debug("Anzahl der festen Unterkonto-Angaben: " + fixSubAccount.size());
			// Picks the second cell; for example ACCOUNTTYPE1 "Girokonto", a blank ACCOUNTTYPE2
			// and NEED_CREDITCARDNR true give mode 1 for the first button and mode 2 here, while a
			// non-blank ACCOUNTTYPE2 with a non-empty FIXSUBACCOUNT_LIST gives mode 3.
			if (!StringCharUtils.isNullOrEmptyOrNothing(accountType2) && fixSubAccount.size() == 0) {
				acountCreateButton2[i] = AccountAssistantControls.getCreateAccountButton(shell, banksComposite,
						INSTITUTS_PARAMETERS.get(i), 1, display);
				// Sobald ein Institut NEED_CREDITCARDNR = true hat und eine
				// erste Kontoart vorhanden ist, muss ein
				// Button für Kreditkartenmodus um die Kreditkartenummern
				// abzufragen angezeigt werden
			} else if (!StringCharUtils.isNullOrEmptyOrNothing(accountType1) && haveCreditCardSync
					&& StringCharUtils.isNullOrEmptyOrNothing(accountType2))
				acountCreateButton2[i] = AccountAssistantControls.getCreateAccountButton(shell, banksComposite,
						INSTITUTS_PARAMETERS.get(i), 2, display);
			// Sobald Konstellation Konto + feste Unterkonten
			else if (!StringCharUtils.isNullOrEmptyOrNothing(accountType2) && fixSubAccount.size() > 0)
				acountCreateButton2[i] = AccountAssistantControls.getCreateAccountButton(shell, banksComposite,
						INSTITUTS_PARAMETERS.get(i), 3, display);
			// Nur erste Kontoart, keine Kreditkarte und keine zweite Kontoart
			else if (!StringCharUtils.isNullOrEmptyOrNothing(accountType1) && !haveCreditCardSync
					&& StringCharUtils.isNullOrEmptyOrNothing(accountType2)) {
				// An empty label fills the fourth column for rows that offer only one button.
				final Label lblPlatzhalter = new Label(banksComposite, SWT.NONE);
				lblPlatzhalter.setBackground(SWTResourceManager.getColor(255, 255, 255));
			} else if (StringCharUtils.isNullOrEmptyOrNothing(accountType1)
					&& StringCharUtils.isNullOrEmptyOrNothing(accountType2) && haveCreditCardSync) {
				final Label lblPlatzhalter = new Label(banksComposite, SWT.NONE);
				lblPlatzhalter.setBackground(SWTResourceManager.getColor(255, 255, 255));
			} else {
				// wenn nichts vorhanden ist, Platzhalter mit Fehlertext anzeigen...
				final Label lblPlatzhalter = new Label(banksComposite, SWT.NONE);
				lblPlatzhalter.setBackground(SWTResourceManager.getColor(255, 255, 255));
				lblPlatzhalter.setText("#Error KontoType2");
			}

			// Breite nach dem Packen zwischenspeichern
			if (acountCreateButton2[i] != null) { // Nur wenn ein zweiter
																// Button erzeugt wurde
				banksComposite.pack();
				// pack sizes the whole grid, so the width recorded here covers every row built so
				// far; the value from the last row with a second button is the one used.
				banksCompositeWithAfterButton = banksComposite.getBounds().width;
				Logger.debug("banksComposite With after pack: " + banksCompositeWithAfterButton);
			}
		}

		// Fenster ist (bis zu) 2 Buttons + Zwischenraum breiter
		int widthShell = banksCompositeWithAfterButton + 70;
		// The shell gets 70 px beyond the grid width but never less than 700 px; a packed width of
		// 820 gives 890, and 500 gives 570, raised to 700.
		if (widthShell < 700)
			widthShell = 700;
		Logger.debug("widthShell: " + String.valueOf(widthShell));
		// Only the width changes; the height stays fixed at 680.
		shell.setSize(widthShell, 680);

		// ab hier werden alle fixen Längen wieder erneut ausgeführt:
		clientArea = shell.getClientArea();
		// The second pass uses the new size; the label and separator now follow the client area
		// instead of the outer shell bounds.
		shellBounds = shell.getBounds();

		x = bounds.x + (bounds.width - shellBounds.width) / 2;
		y = bounds.y + (bounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);

		// Label des IBAN-Eingabefeldes neu positionieren
		ibanLabel.setBounds(10, 15, clientArea.width - 20, 35);

		// IBAN-Eingabefeld neu positionieren
		ibanInput.setBounds((shellBounds.width - 530 - 110) / 2, 50, 530, 30);

		// Button um IBAN-Check auszuüben neu positionieren
		btnPruefen.setBounds(ibanInput.getBounds().x + 530 + 5, 50, 105, 30);

		// Horizontale Trennlinie unter Suche + Button neu positionieren
		searchSeparator.setBounds(10, 104, clientArea.width - 20, 2);

		// Und die abschließende ScrolledComposite Definition
		scrolledBanksComposite.setBounds(10, 112, clientArea.width - 20, (clientArea.height - 112) - 10);
		// The content is set only after the grid is fully built and packed.
		scrolledBanksComposite.setContent(banksComposite);
		// ENDE ScrolledComposite mit dem eigentlichen Dialog

	}

	/**
	 * Parses the IBAN from the input, finds the first institute whose BLZ or BLZ2 field equals the
	 * bank code, and hands that institute to a new AccountCreator dialog; all failures end up as
	 * messages in ibanLabel.
	 */
	private void checkIBAN() {
		boolean thisBankIsOK = false;
		try {
			// Removes all whitespace, so an IBAN pasted in space-separated groups of four becomes
			// one block.
			String iban = ibanInput.getText().replaceAll("\\s+","");
			// Blank input does nothing at all, and the status label stays unchanged.
			if(!StringCharUtils.isNullOrEmptyOrNothing(iban)) {
				// Any exception from parsing the IBAN is caught by the outer catch, which shows
				// the message in red.
				IBAN i = new IBAN(iban);
				SEPALand land = i.getLand();
				Logger.debug("search for iban: bank identifier is: " + land.getBezeichnung() + " with length: "
						+ String.valueOf(land.getBankIdentifierLength()));
				// Only IBANs beginning with an uppercase "DE" and having a known bank identifier
				// length are searched; any other IBAN gets the German-only message.
				if (iban.startsWith("DE") && land.getBankIdentifierLength() != null) {
					String kontonr = i.getKonto();
					Logger.debug("Kontonummer aus IBAN: " + kontonr);
					String blz = i.getBLZ();
					Logger.debug("BLZ aus IBAN: " + blz);
					for (int x = 0; x < INSTITUT_COUNT; x++) {
						// This instantiation sits outside the inner try, so a failure here aborts
						// the whole search through the outer catch instead of skipping one
						// institute.
						Object options = INSTITUTS_PARAMETERS.get(x).getDeclaredConstructor().newInstance();
						try {
							Field blzFieldDeclaration = null;
							try {
								// An institute without a BLZ field is logged and skipped.
								blzFieldDeclaration = options.getClass().getDeclaredField("BLZ");
							} catch (Exception error) {
								Logger.error("Keine BLZ in Parameterdatei bei Institut vorhanden: " + options.getClass().getCanonicalName() + " (Error: " + error + ")");
								continue;
							}
							blzFieldDeclaration.setAccessible(true);
							final Class<?> blzFieldDeclarationType = blzFieldDeclaration.getType();
							// The declared type must be exactly ArrayList or String; a field
							// declared with any other type, even List, takes the else branch and
							// the institute is skipped.
							if (blzFieldDeclarationType.equals(ArrayList.class)) {
								final ArrayList<String> blzArray = (ArrayList<String>) blzFieldDeclaration.get(new ArrayList<String>());
								for (int blzCheck = 0; blzCheck < blzArray.size(); blzCheck++) {
									if (blzArray.get(blzCheck).equals(blz))
										thisBankIsOK = true;
								}
							} else if (blzFieldDeclarationType.equals(String.class)) {
								final String blzToCheck = (String) blzFieldDeclaration.get(new String());
								if (blzToCheck.equals(blz))
									thisBankIsOK = true;
							} else {
								Logger.error("Field 'BLZ' hat keine erwartete Klassenart; Institut wird ausgelassen");
								continue;
							}
							// Alternativ-BLZ (BLZ2) prüfen
							if (!thisBankIsOK) {
								// BLZ2 is checked only when BLZ did not match; a missing BLZ2
								// field is normal and simply moves on to the next institute.
								Field blz2FieldDeclaration = null;
								try {
									blz2FieldDeclaration = options.getClass().getDeclaredField("BLZ2");
								} catch (Exception error) {
									// ab hier kann davon ausgegangen werden, dass keine BLZ2 vorhanden ist
									 continue;
								}
								blz2FieldDeclaration.setAccessible(true);
								final Class<?> blz2FieldDeclarationType = blz2FieldDeclaration.getType();
								if (blz2FieldDeclarationType.equals(ArrayList.class)) {
									final ArrayList<String> blz2Array = (ArrayList<String>) blz2FieldDeclaration.get(new ArrayList<String>());
									for (int blz2Check = 0; blz2Check < blz2Array.size(); blz2Check++) {
										if (blz2Array.get(blz2Check).equals(blz))
											thisBankIsOK = true;
									}
								} else if (blz2FieldDeclarationType.equals(String.class)) {
									final String blz2ToCheck = (String) blz2FieldDeclaration.get(new String());
									if (blz2ToCheck.equals(blz))
										thisBankIsOK = true;
								} else {
									Logger.error("Field 'BLZ2' hat keine erwartete Klassenart; Institut wird ausgelassen");
									continue;
								}
							}
						} catch (Exception error) {
							// Any other error while reading BLZ or BLZ2 skips just this institute;
							// the search goes on with the next one.
							Logger.error("Check auf BLZ fehlerhaft: ", error);
							continue;
						}
						// Abbruch der Schleife, wenn Treffer!
						if (thisBankIsOK) {
							// Wizard-Fenster schließen
							try {
								// The wizard is closed before the follow-up dialog is queued; a
								// failure while closing is only logged and does not stop the
								// handover.
								SWTUtil.disposeChildren(shell);
								shell.close();
								shell.dispose();
							} catch (Exception error) {
								Logger.error("Closing the newAccountWizard-Shell failed:\n", error);
							}
							// Bezeichnung und Kontoarten erneut auslesen
							Field longNameFieldDeclaration = options.getClass().getDeclaredField("LONG_NAME");
							// Name and account types are read again from the matched instance so
							// the Runnable can capture them as final values; a missing field here
							// falls through to the outer catch.
							longNameFieldDeclaration.setAccessible(true);
							String bankDescription = (String) longNameFieldDeclaration.get(new String());
							Field accountType1FieldDeclaration = options.getClass().getDeclaredField("ACCOUNTTYPE1");
							accountType1FieldDeclaration.setAccessible(true);
							String accountType1 = (String) accountType1FieldDeclaration.get(new String());
							Field accountType2FieldDeclaration = options.getClass().getDeclaredField("ACCOUNTTYPE2");
							accountType2FieldDeclaration.setAccessible(true);
							String accountType2 = (String) accountType2FieldDeclaration.get(new String());

							// The Runnable is queued on the UI thread and runs on a later pass of
							// an event loop, after this handler has returned and the wizard shell
							// is gone.
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									// Kontoart definieren:
									int accountArt = 1;
									String accountType = null;
									if (!StringCharUtils.isNullOrEmptyOrNothing(accountType1)) {
										if (accountType1.contains("Kreditkarte"))
											accountArt = 2;
										accountType = accountType1;
									} else if (!StringCharUtils.isNullOrEmptyOrNothing(accountType2)) {
										accountType = accountType2;
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(accountType1) && StringCharUtils.isNullOrEmptyOrNothing(accountType2)) {
										accountArt = 2;
										accountType = "Kreditkartenkonto";
									}
									Logger.debug(">>> Unterstützung die durch die IBAN gefunden wurde: " + bankDescription + " <<<");
									// The new dialog is parented to the application's main shell,
									// since the wizard shell has already been disposed.
									AccountCreator createAccountDialog = new AccountCreator(GUI.getShell(), SWT.PRIMARY_MODAL);
									try {
										// AccountCreator is configured through static setters, so
										// all of them must run before open.
										AccountCreator.setIBAN(iban);
										AccountCreator.setKontonummer(kontonr);
										AccountCreator.setBLZ(blz);
										AccountCreator.setInstitutOptionsClass(options.getClass());
										AccountCreator.setAccountArtIdent(accountArt);
										// für Kreditkarte spezifischen Text in Überschrift integrieren
										String vorWort = "Neues ";
										// "Kreditkarte" yields "Neue Kreditkarte";
										// "Kreditkartenkonto" also contains "kartenkonto" and
										// keeps "Neues".
										if (accountType.contains("karte") && !accountType.contains("kartenkonto"))
											vorWort = "Neue ";
										AccountCreator.setAccountArtHeader(vorWort + accountType);
										createAccountDialog.open();
									} catch (OperationCanceledException oce) {
										Logger.info(oce.getMessage());
										return;
									} catch (Exception er) {
										Logger.error("error while opening createAccount-Dialog after IBAN-Check", er);
										return;
									}
								}
							});
							// The first matching institute wins, so the order of
							// INSTITUTS_PARAMETERS decides between institutes that share a bank
							// code.
							break;
						}
					}
					// On a match the dialog is already closed, so the label must not be touched;
					// otherwise a red "not supported" message is shown.
					if (thisBankIsOK) {
						return;
					} else {
						Logger.warn("Keine Unterstützung für diese BLZ aus der IBAN gefunden");
						ibanLabel.setText("Keine Unterstützung für diese BLZ aus der IBAN gefunden");
						ibanLabel.setForeground(SWTResourceManager.getColor(255, 153, 153));
					}
				} else {
					Logger.error("Es werden nur deutsche IBAN bei der Suche unterstützt. Bitte wählen Sie ein Institut aus der Liste");
					ibanLabel.setText(
							"Es werden nur deutsche IBAN bei der Suche unterstützt. Bitte wählen Sie ein Institut aus der Liste");
					ibanLabel.setForeground(SWTResourceManager.getColor(255, 153, 153));
				}
			}
		} catch (Exception ibanError) {
			// Parsing errors and any reflection error not caught inside the loop end up here and
			// are shown in the status label together with the exception message.
			Logger.error("IBAN-Daten ungültig oder allgemeiner Fehler: ", ibanError);
			ibanLabel.setText("IBAN-Daten ungültig oder allgemeiner Fehler: " + ibanError.getMessage());
			ibanLabel.setForeground(SWTResourceManager.getColor(255, 153, 153));
		}
	}

}
