/*
 * A modal text-input dialog whose paint lays out an optional plain-text message, the input, an
 * error line, a subclass hook and the OK and Cancel buttons. OK counts an attempt and asks
 * checkPassword; it then either stores the value and closes or clears the field. MAX_RETRIES
 * rejected attempts, Cancel or the window close button end the dialog with an
 * OperationCanceledException. getData returns the stored value. Subclasses customise the dialog
 * through checkPassword, extend and setErrorText, which also works while the dialog is open.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.hibiscus.mashup.utils.Container;
import de.lannelor.hibiscus.mashup.utils.SimpleContainer;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.willuhn.jameica.gui.input.LabelInput;
import de.willuhn.jameica.gui.input.PasswordInput;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.util.Color;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.util.ApplicationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Mashup's own password dialog, shaped like Jameica's PasswordDialog, but built on the
 * project's Container: a masked input gets the 'eye' button to show the value for a while.
 * The texts may carry simple HTML (&lt;br&gt;, &lt;b&gt;); it is shown as plain text.
 */
public class PasswordDialog extends AbstractDialog<String> {

	private static final int WINDOW_WIDTH = 420;

	/**
	 * The number of rejected OK clicks allowed: the third rejection cancels the dialog.
	 */
	public final static int MAX_RETRIES = 3;

	/**
	 * Counts every OK click over the dialog's life and is never reset.
	 */
	private int retries = 0;
	private boolean showPassword = false;
	private String text = null;
	private String labelText = i18n.tr("Passwort");
	private String errorText = null;
	/**
	 * Also used as the input's initial value in paint; it stays null until a value is accepted.
	 */
	private String enteredPassword = null;
	private LabelInput error = null;

	/**
	 * ct.
	 * @param position Position des Dialogs (POSITION_CENTER oder POSITION_MOUSE).
	 */
	public PasswordDialog(int position) {
		super(position);
		setSize(WINDOW_WIDTH, SWT.DEFAULT);
		setTitle(i18n.tr("Passwort"));
		setSideImage(SWTUtil.getImage("dialog-password.png"));
	}

	/**
	 * Text oberhalb der Eingabe; wird erst beim Zeichnen angezeigt.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Beschriftung des Eingabefeldes.
	 */
	public void setLabelText(String text) {
		// Null or empty keeps the previous label, which is initially the translated "Passwort".
		if (text != null && text.length() > 0)
			this.labelText = text;
	}

	/**
	 * true zeigt die Eingabe im Klartext, sonst maskiert mit 'Auge'-Button.
	 */
	public void setShowPassword(boolean b) {
		this.showPassword = b;
	}

	/**
	 * Fehlertext unter der Eingabe; wird sofort angezeigt, wenn der Dialog schon offen ist.
	 */
	protected final void setErrorText(String text) {
		// Null or empty text is ignored, so an existing error text cannot be cleared through this
		// method.
		if (text == null || text.length() == 0)
			return;
		this.errorText = text;
		// The error label exists only after paint; before that the text is kept and shown once the
		// label is built.
		if (this.error != null)
			this.error.setValue(this.errorText);
	}

	@Override
	protected void paint(Composite parent) throws Exception {
		Container container = new SimpleContainer(parent);

		// Empty text adds no line; otherwise toPlainText turns br tags into line breaks and drops
		// all other tags.
		if (this.text != null && this.text.length() > 0)
			container.addText(toPlainText(this.text), true);

		final PasswordInput passwordInput = new PasswordInput(this.enteredPassword);
		passwordInput.setName(this.labelText);
		passwordInput.setShowPassword(this.showPassword);
		passwordInput.focus();
		// A visible value is added as a normal input; a masked value uses the container's password
		// input with the 'eye' button.
		if (this.showPassword)
			container.addInput(passwordInput);
		else {
			container.addPasswordInput(passwordInput);
		}

		// The error line is always added, even without text, so that setErrorText can fill it
		// later.
		this.error = new LabelInput(this.errorText);
		this.error.setName("");
		this.error.setColor(Color.ERROR);
		container.addInput(this.error);

		// The hook runs after the error line, so subclass widgets appear below it and above the
		// buttons.
		extend(container);

		ButtonArea buttons = new ButtonArea();
		buttons.addButton("    " + i18n.tr("OK") + "    ", new Action() {
			@Override
			public void handleAction(Object context) throws ApplicationException {
				// With MAX_RETRIES at 3, the first and second rejected clicks return with a
				// cleared field and the third throws; a value accepted on any click closes the
				// dialog.
				retries++;
				String password = (String) passwordInput.getValue();
				if (!checkPassword(password)) {
					passwordInput.setValue("");
					passwordInput.focus();
					// drei falsche Eingaben - abbrechen
					if (retries >= MAX_RETRIES)
						throw new OperationCanceledException(i18n.tr("{0} falsche Passwort-Eingaben", Integer.toString(MAX_RETRIES)));
					return;
				}
				enteredPassword = password;
				close();
			}
		}, null, true, "ok.png");
		buttons.addButton(i18n.tr("Abbrechen"), new Action() {
			@Override
			public void handleAction(Object context) throws ApplicationException {
				// Cancel is signalled by an exception rather than by a null value from getData.
				throw new OperationCanceledException("Dialog abgebrochen");
			}
		}, null, false, "process-stop.png");
		container.addButtonArea(buttons);

		// User hat x geklickt: komplett abbrechen
		addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				throw new OperationCanceledException("dialog cancelled via close button");
			}
		});

		// Keeps the shell at least WINDOW_WIDTH wide, with the height computed for the content at
		// that width.
		getShell().setMinimumSize(getShell().computeSize(WINDOW_WIDTH, SWT.DEFAULT));
	}

	/**
	 * Prueft die Eingabe; ohne Ueberschreiben ist jede Eingabe gueltig.
	 * @param password die Eingabe.
	 * @return true, wenn die Eingabe gueltig ist.
	 */
	protected boolean checkPassword(String password) {
		return true;
	}

	/**
	 * Erweitert den Dialog unterhalb des Fehlertextes; hier leer.
	 * @param container der Container des Dialogs.
	 * @throws Exception
	 */
	protected void extend(Container container) throws Exception {
	}

	/**
	 * @return Anzahl der noch verbleibenden Versuche.
	 */
	protected int getRemainingRetries() {
		// After one rejected click this gives 3 - 1 = 2.
		return MAX_RETRIES - retries;
	}

	@Override
	protected String getData() throws Exception {
		return this.enteredPassword;
	}

	/**
	 * &lt;br&gt; wird zum Zeilenumbruch, alle anderen Tags entfallen.
	 */
	private static String toPlainText(String html) {
		// "Hallo<BR/><b>Welt</b>" becomes "Hallo\nWelt": the first pass matches br in any case
		// with optional space and slash, and the second pass drops every remaining tag.
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
	}
}
