package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.lannelor.hibiscus.mashup.gui.dialogs.ShowWebsite;
import de.lannelor.hibiscus.mashup.utils.Container;
import de.lannelor.hibiscus.mashup.utils.SWTUtil;
import de.lannelor.hibiscus.mashup.utils.SimpleContainer;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.input.LabelInput;
import de.willuhn.jameica.gui.input.PasswordInput;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.util.Color;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PinTanTransactionDialog extends AbstractDialog<Object> {

	/**
	 * Scaled for display DPI. paint uses the same width to compute the shell's minimum size.
	 */
	private static final int WINDOW_WIDTH = SWTUtil.scaledPxWidthDPI(600);

	public final static int MAX_RETRIES = 3;

	/**
	 * Static, so setMinMaxLenght changes the limits for every instance of this class. The default
	 * of 6 and 6 accepts exactly six characters.
	 */
	private static int minLength = 6;

	private static int maxLength = 6;

	private String checkSource = "";

	/**
	 * Raised on every press of "Ausführen" before the check, so the remaining count in the error
	 * text already includes the current attempt.
	 */
	private int retries = 0;

	private boolean showPinTan = true;

	private String text = null;

	// Beschriftung des Passwort-Eingabefeldes
	private String labelText = i18n.tr("PIN/mTAN");

	// Fehlertext, der unter dem Passwort-Eingabefeld angezeigt wird.
	private String errorText = null;

	// Das vom User eingegebene Passwort
	private String enteredPassword = null;

	private LabelInput error = null;

	private Image logoImage = null;

	private Label logoLabel = null;

	/**
	 * Sets the min and max length of the input.
	 * @param minL min length
	 * @param maxL max length
	 */
	public void setMinMaxLenght(int minL, int maxL) {
		// Both bounds are inclusive and take effect at the next checkPassword call. If minL is
		// greater than maxL, every input is rejected.
		minLength = minL;
		maxLength = maxL;
	}

	/**
	 * ct.
	 *
	 * @param position the position.
	 */
	public PinTanTransactionDialog(int position) {
		super(position, false);
		this.setSize(WINDOW_WIDTH, SWT.DEFAULT);
		this.setLabelText("PIN: ");
		this.setSideImage(SWTUtil.getImage("dialog-password.png"));
		
		// The title comes from the account of the current synchronize session. With no session or
		// no account, the title stays unset.
		BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		WebSynchronizeBackend backend = service.get(WebSynchronizeBackend.class);	
		SynchronizeSession session=backend.getCurrentSession();
		Konto konto = (session != null ? session.getKonto() : null);
		if (konto != null)
			try {
				this.setTitle(i18n.tr(konto.getBezeichnung()+" ["+konto.getBLZ()+"]"));
			}
			catch (Exception ex){
				// If an account getter throws, the dialog still opens, just without the account
				// title.
				Logger.error("unable to determine account data",ex);
			}
	}

	/**
	 * Escape neither closes nor cancels. The dialog is left only through the buttons or the close
	 * box.
	 */
	@Override
	protected void onEscape() {
		// do nothing
	}

	/**
	 * Legt den Text fest, der ueber dem Eingabefeld angezeigt wird.
	 * @param t der Anzuzeigende Text.
	 */
	public void setText(final String t) {
		// null is ignored, so earlier text stays. An empty string is stored, but paint skips it.
		if (t == null) {
			return;
		}
		this.text = t;
	}

	/**
	 * Legt den Text fest, der links neben dem Eingabefeld steht.
	 * @param t der Anzuzeigende Text.
	 */
	public void setLabelText(final String t) {
		// null or empty keeps the current label.
		if (t == null || t.length() == 0) {
			return;
		}
		this.labelText = t;
	}

	/**
	 * Sets the logo image painted on the left side of the dialog.
	 *
	 * @param image the logo image.
	 */
	public final void setLogoImage(final Image image) {
		// image must not be null, because the trace below dereferences it. Before paint the label
		// does not exist yet, so the image is only stored and paint applies it.
		this.logoImage = image;
		Logger.trace("logoImage: " + this.logoImage);
		Logger.trace("logoImage (isDisposed?): " + this.logoImage.isDisposed());
		if (this.logoLabel == null
			|| this.logoLabel.isDisposed()) {
			return;
		}
		this.logoLabel.setImage(image);
	}

	/**
	 * Legt fest, welcher Text als Fehlermeldung angezeigt werden soll.
	 * @param t der anzuzeigende Fehlertext.
	 */
	protected final void setErrorText(final String t) {
		// null or empty text is ignored, so this cannot clear a message. Once paint has created
		// the error label, new text shows at once.
		if (t == null || t.length() == 0) {
			return;
		}
		this.errorText = t;
		if (this.error != null) {
			error.setValue(this.errorText);
		}
	}

	/**
	 * Legt fest, ob das Passwort im Klartext angezeigt werden soll.
	 * Default ist <code>true</code>.
	 * @param b <code>true</code>, wenn das Passwort angezeigt werden soll.
	 */
	public void setShowPassword(final boolean b) {
		this.showPinTan = b;
	}

	/**
	 * @see de.willuhn.jameica.gui.dialogs.AbstractDialog#paint(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void paint(Composite parent) throws Exception {

		Container container = new SimpleContainer(parent);

		if (this.logoImage != null) {
			// The logo is added to the grandparent of the content area and moved above
			// parent.getParent(), so it sits left of the form.
			Composite cplogo = new Composite(parent.getParent().getParent(),SWT.NONE);
			cplogo.moveAbove(parent.getParent()); // picture left not right
			GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			cplogo.setLayoutData(gridData);
			GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);
			logoLabel = new Label(cplogo,SWT.NONE);
			gridData = new GridData(GridData.FILL_BOTH);
			logoLabel.setLayoutData(gridData);
			setLogoImage(this.logoImage);
		}
		container.addText("Für diesen Auftrag wird keinerlei Haftung übernommen.\nSie haben hier unten die Möglichkeit der Sichtkontrolle und sind in der Sorgfaltspflicht!" + System.getProperty("line.separator"), true, Color.ERROR);

		if (this.text != null && this.text.length() > 0) {
			container.addText(this.text, true);
		}

		// Da wir das Password im Nachgang nochmal auswerten muessen,
		// brauchen wir stets einen Handle dafuer.
		final PasswordInput pintanInput = new PasswordInput(this.enteredPassword);
		pintanInput.setName(this.labelText);
		pintanInput.setShowPassword(this.showPinTan);
		container.addInput(pintanInput);

		this.error = new LabelInput(this.errorText);
		this.error.setName("");
		this.error.setColor(Color.ERROR);
		this.error.setValue(this.errorText);
		container.addInput(this.error);

		extend(container);

		((Text) pintanInput.getControl()).addModifyListener(new ModifyListener()
		{
			// Every edit of the field is passed to the passwordModified hook.
			public void modifyText(ModifyEvent e)
			{
				passwordModified((String) pintanInput.getValue());
			}
		});

		// Button-Area anhaengen
		ButtonArea buttons = new ButtonArea();
		buttons.addButton("    " + i18n.tr("Ausführen") + "    ", new Action() {
			public void handleAction(Object context) throws ApplicationException {
				// With MAX_RETRIES 3, the first failure shows "Noch 2 Versuche.", the second "Noch
				// 1 Versuch.", and the third throws OperationCanceledException.
				retries++;

				String password = (String) pintanInput.getValue();
				if (!checkPassword(password)) {
					pintanInput.setValue("");
					pintanInput.focus();
					// drei falsche Eingaben - abbrechen
					if (retries >= MAX_RETRIES) {
						throw new OperationCanceledException(i18n.tr("{0} falsche Passwort-Eingaben", Integer.toString(MAX_RETRIES)));
					}
					return;
				}
				// passt
				enteredPassword = password;
				// The password is stored only after checkPassword accepted it, so getData returns
				// null unless a valid entry was confirmed.
				close();
			}
		},null, false, "ok.png");
		
		buttons.addButton("    " + i18n.tr("Sichtkontrolle") + "    ", new Action() {
			public void handleAction(Object context) throws ApplicationException {
				ShowWebsite websiteDialog;
				try {
					websiteDialog = new ShowWebsite(GUI.getShell(), 16908288);
					ShowWebsite.setWebsiteURL(checkSource);
					websiteDialog.open();
				} catch (OperationCanceledException oce) {
					// Cancelling the preview returns to this dialog. It does not cancel the
					// transaction.
					Logger.info(oce.getMessage());
					return;
				} catch (Exception e) {
					Logger.error("error while opening checkview-website dialog", e);
				}
			}
		},null, true, "inspect.png");

		buttons.addButton(i18n.tr("Abbrechen"), new Action() {
			public void handleAction(Object context) throws ApplicationException {
				throw new OperationCanceledException("Dialog abgebrochen");
			}
		},null, false, "process-stop.png");
		container.addButtonArea(buttons);

		// Listener, um bei Abbruch auch wirklich abzubrechen
		this.addShellListener(new ShellListener() {
			// Closing with the window's close box cancels the whole operation, the same as
			// "Abbrechen".
			public void shellClosed(ShellEvent e) {
				// User hat x geklickt. Dann breche komplett ab.
				throw new OperationCanceledException("dialog cancelled via close button");
			}
			public void shellActivated(ShellEvent e) {}
			public void shellDeactivated(ShellEvent e) {}
			public void shellDeiconified(ShellEvent e) {}
			public void shellIconified(ShellEvent e) {}
		});
		
		// Fenstergroesse setzen (SWT-Layouter setzt es sonst ggf zu klein)
		this.getShell().setMinimumSize(this.getShell().computeSize(WINDOW_WIDTH, SWT.DEFAULT));
	}

	/**
	 * Prueft das Passwort.
	 * @param password Kennwort, das geprueft werden soll.
	 * @return true wenn das Passwort gueltig ist.
	 */
	protected boolean checkPassword(String password) {
		// Both bounds are inclusive and null counts as invalid. The message ends with the
		// remaining attempts.
		if (password == null || password.length() < minLength || password.length() > maxLength) {
			this.setErrorText(i18n.tr("Länge der Eingabe ungültig ({0}-{1} Zeichen)",
					new String[]{String.valueOf(minLength),String.valueOf(maxLength)}) + " " + getRetryString());
			return false;
		}
		return true;
	}

	/**
	 * Mit dieser Funktion koennen Ableitungen des Dialogs den Container
	 * theoretisch um weitere Felder erweitern.
	 * @param container Container, an den die Felder angefuegt werden sollen.
	 * @throws Exception
	 */
	protected void extend(Container container) throws Exception
	{}

	/**
	 * Liefert den Hinweis-Text fuer den Rest
	 * @return Hinweistext mit den noch verbleibenden Retries.
	 */
	private String getRetryString()
	{
		// The plural form is used only for more than one remaining attempt; 1 and 0 use the
		// singular.
		String retries = this.getRemainingRetries() > 1 ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + this.getRemainingRetries() + " " + retries + ".";
	}

	/**
	 * Tu mal was, wenn der User was eingegeben hat.
	 */
	protected void passwordModified(String password)
	{}

	/**
	 * Liefert ab, wieviele Eingabeversuche noch verbleiben.
	 * @return Anzahl Eingabeversuche.
	 */
	protected int getRemainingRetries()
	{
		return (MAX_RETRIES - this.retries);
	}

	/**
	 * Liefert das eingegebene Passwort zurueck.
	 * @see de.willuhn.jameica.gui.dialogs.AbstractDialog#getData()
	 */
	protected Object getData() throws Exception
	{
		// null until a valid entry was confirmed with "Ausführen".
		return this.enteredPassword;
	}

	
	
	public void setCheckViewSource(String checkViewSource) {
		// Read when "Sichtkontrolle" is pressed, not during paint, so it may be set after the
		// dialog is shown.
		this.checkSource = checkViewSource;
		
	}

}
