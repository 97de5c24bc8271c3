/*
 * Asks for a PIN or password for the account of the current WebSynchronizeBackend session, as a
 * PasswordDialog whose wording follows the static aliasText. The constructor builds a label, title
 * and text from the account's name, bank code, account number, optional sub-account and customer
 * number. Without an account it falls back to generic wording. The title is kept in a private
 * field and applied only in paint, which also inserts an optional logo above the content and
 * repacks the shell. checkPassword accepts input whose length lies within static bounds, 3 to 99
 * by default.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.willuhn.jameica.hbci.HBCI;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.I18N;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AuthDialog extends PasswordDialog {

	private final static I18N i18n = Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();

	/**
	 * Static like aliasText, so setMinMaxLenght applies to all AuthDialog instances.
	 */
	private static int minLength = 3; // Minimum AuthDialog length
	private static int maxLength = 99; // Maximum AuthDialog length

	private Image logoImage = null;
	private Label logoLabel = null;
	private String text;
	private String labelText;
	/**
	 * Read while a dialog is constructed, so setAliasText has to run before the constructor to
	 * affect that dialog's wording.
	 */
	public static String aliasText = "PIN/Passwort";
	private String titleText;

	public void setMinMaxLenght(final int minL, final int maxL) {
		minLength = minL;
		maxLength = maxL;
	}

	public final void setLogoImage(final Image image) {
		logoImage = image;

		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());
		if ((logoLabel != null) && !logoLabel.isDisposed()) {
			logoLabel.setImage(image);
		}
	}

	/**
	 * Null or empty input is ignored and the previous alias stays.
	 */
	public static final void setAliasText(final String text) {
		if ((text == null) || (text.length() == 0)) {
			return;
		}

		aliasText = text;
	}

	/**
	 * ct.
	 */
	public AuthDialog() {
		super(POSITION_CENTER);

		// The alias is concatenated into the key handed to tr, so with the default the lookup key
		// is "PIN/Passwort: ".
		this.setLabelText(i18n.tr(aliasText + ": "));

		// Konto ermitteln
		final BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		final SynchronizeSession session = service.get(WebSynchronizeBackend.class).getCurrentSession();
		final Konto konto = session != null ? session.getKonto() : null;

		if (konto != null) {
			try {
				String subAccountText = "";

				if (!StringCharUtils.isNullOrEmptyOrNothing(konto.getUnterkonto())) {
					subAccountText = "<br>Unterkonto: <b>" + konto.getUnterkonto() + "</b>";
				}
				// These fields belong to this class; titleText built here is handed to setTitle
				// only in paint.
				this.titleText = konto.getBezeichnung() + " [" + konto.getBLZ() + "]";
				this.text = "<b>" + konto.getBezeichnung() + "</b><br>Kontonummer: <b>" + konto.getKontonummer() + "</b>" + subAccountText
						+ "</b><br>zur Anmeldekennung: <b>" + konto.getKundennummer() + "</b>";
			} catch (final Exception e) {
				Logger.error("unable to determine account data", e);
			}
		}

		// Text setzen
		if (this.labelText != null) {
			this.setLabelText(i18n.tr(aliasText + ": "));
		}

		// Dialog-Text/Titel setzen
		if (this.text != null) {
			// With the default alias and a known account, the key is "PIN/Passwort-Eingabe zu
			// Konto: {0}" and {0} becomes the name and bank code.
			this.titleText = i18n.tr(aliasText + "-Eingabe zu Konto: {0}", this.titleText);
			this.text = i18n.tr("Bitte geben Sie Ihr(e) " + aliasText + " zum Konto ein:<br><br>{0}", this.text);
		} else {
			// Reached when no account was found or reading it failed before text was assigned.
			this.titleText = i18n.tr(aliasText + "-Eingabe non-HBCI");
			this.text = i18n.tr("Bitte geben Sie Ihr(e) " + aliasText + " zum Konto ein.<br><br>");
		}
	}

	@Override
	protected void paint(final Composite parent) throws Exception {
		// The stored title is set before super.paint builds the content and goes through tr a
		// second time here.
		this.setTitle(i18n.tr(this.getTitle()));

		super.paint(parent);

		if (logoImage != null) {
			// Logo-Bereich vor dem eigentlichen Dialog-Inhalt einfuegen
			final Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			// Same placement as in ApiPINDialog: a composite on the grandparent, moved above the
			// parent's parent.
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			final GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);

			this.logoLabel = new Label(cplogo, SWT.NONE);
			this.logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

			this.setLogoImage(logoImage);
		}

		// Dialog neu packen
		getShell().pack();
	}

	/**
	 * Private and returns this class's titleText field, the value built in the constructor.
	 */
	private String getTitle() {
		return this.titleText;
	}

	@Override
	protected boolean checkPassword(final String password) {
		// Inclusive bounds: with 3 and 99, a 2-character input fails and a 3-character one passes.
		if ((password == null) || (password.length() < minLength) || (password.length() > maxLength)) {
			// Message
			this.setErrorText(i18n.tr("Länge der Eingabe ungültig ({0}-{1} Zeichen)", new String[] { String.valueOf(minLength), String.valueOf(maxLength) })
					+ " " + this.getRetryString());

			// invalid
			return false;
		}

		// valid
		return true;
	}

	/**
	 * Liefert den String mit Anzahl der Versuche.
	 *
	 * @return der String mit Anzahl der Versuche.
	 */
	private String getRetryString() {
		// The plural is used only above one retry; 0 or 1 remaining both give the singular word.
		final String retries = (this.getRemainingRetries() > 1) ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + this.getRemainingRetries() + " " + retries + ".";
	}

	/**
	 * Instance accessor for the static alias, so every instance returns the same value.
	 */
	public String getAliasText() {
		return aliasText;
	}
}
