/*
 * Asks for the API password of the account that the current WebSynchronizeBackend session works
 * on, building on PasswordDialog. The constructor puts the account's name, bank code, account
 * number, optional sub-account and stored API user name (meta property API-Benutzername) into the
 * title and text. If there is no session or account, or reading one fails, generic texts are used.
 * paint adds an optional logo above the content and repacks the shell, and checkPassword accepts
 * only input whose length lies within the static limits.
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

public class ApiPINDialog extends PasswordDialog {

	private final static I18N i18n = Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();

	/**
	 * Static, so setMinMaxLenght changes the limits for every ApiPINDialog, not just the instance
	 * it is called on.
	 */
	private static int minLength = 5; // Minimum API PIN length
	private static int maxLength = 25; // Maximum API PIN length

	static final String PROP_ApiUser = "API-Benutzername";

	private Image logoImage = null;
	private Label logoLabel = null;

	/**
	 * Neither bound is checked here; with minL 10 and maxL 5, checkPassword rejects every input.
	 */
	public void setMinMaxLenght(final int minL, final int maxL) {
		minLength = minL;
		maxLength = maxL;
	}

	/**
	 * Works before or after paint: before, only the field is stored and paint applies it later;
	 * after, the existing label is updated at once. The image must not be null, since isDisposed
	 * is called on it.
	 */
	public final void setLogoImage(final Image image) {
		logoImage = image;

		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());
		if (logoLabel != null && !logoLabel.isDisposed()) {
			logoLabel.setImage(image);
		}
	}

	/**
	 * ct.
	 */
	public ApiPINDialog() {
		super(POSITION_CENTER);

		this.setLabelText(i18n.tr("Api-Passwort: "));

		String titleText = null;
		String dialogText = null;

		// Konto ermitteln
		final BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		// With no current session, konto stays null and the generic title and text below are used.
		final SynchronizeSession session = service.get(WebSynchronizeBackend.class).getCurrentSession();
		final Konto konto = session != null ? session.getKonto() : null;

		if (konto != null) {
			try {
				String subAccountText = "";

				// A sub-account line is added only when that field has content.
				if (!StringCharUtils.isNullOrEmptyOrNothing(konto.getUnterkonto())) {
					subAccountText = "<br>Unterkonto: <b>" + konto.getUnterkonto() + "</b>";
				}
				titleText = konto.getBezeichnung() + " [" + konto.getBLZ() + "]";
				dialogText = "<b>" + konto.getBezeichnung() + "</b><br>Kontonummer: <b>" + konto.getKontonummer() + "</b>"
						+ subAccountText
						+ "</b><br>zur API-Anmeldekennung: <b>" + konto.getMeta(PROP_ApiUser, "") + "</b>";
			} catch (final Exception e) {
				// dialogText is assigned last, so any failure in this block leaves it null and the
				// generic texts are chosen below.
				Logger.error("unable to determine account data", e);
			}
		}

		// Dialog-Text/Titel setzen
		if (dialogText != null) {
			// I18N.tr fills the {0} placeholder with the title or text built above.
			setTitle(i18n.tr("Api-Passwort Eingabe zu Konto: {0}", titleText));
			setText(i18n.tr("Bitte geben Sie Ihr Api-Passwort zum Konto ein:<br><br>{0}", dialogText));
		} else {
			setTitle(i18n.tr("Api-Passwort Eingabe"));
			setText(i18n.tr("Bitte geben Sie Ihr Api-Passwort zum Konto ein.<br><br>"));
		}
	}

	@Override
	protected void paint(final Composite parent) throws Exception {
		super.paint(parent);

		if (logoImage != null) {
			// Logo-Bereich vor dem eigentlichen Dialog-Inhalt einfuegen
			final Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			// The logo composite is created on the grandparent and moved above the parent's own
			// parent, so it sits before the password content instead of inside it.
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			final GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);

			logoLabel = new Label(cplogo, SWT.NONE);
			logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Routed through setLogoImage so the freshly created label receives the image.
			setLogoImage(logoImage);
		}

		// Dialog neu packen
		getShell().pack();
	}

	@Override
	protected boolean checkPassword(final String password) {
		// Bounds are inclusive: with the defaults 5 and 25, a 5-character PIN passes and a 4- or
		// 26-character one fails. On failure the error text joins the allowed range with the
		// remaining retries.
		if (password == null || password.length() < minLength || password.length() > maxLength) {
			// Message
			setErrorText(i18n.tr("Länge der PIN ungültig ({0}-{1} Zeichen)", new String[] { String.valueOf(minLength), String.valueOf(maxLength) })
					+ " " + getRetryString());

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
		// Picks singular or plural; untranslated, 1 retry left gives "Noch 1 Versuch." and 3 give
		// "Noch 3 Versuche.", while 0 also uses the singular.
		final String retries = (this.getRemainingRetries() > 1) ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + this.getRemainingRetries() + " " + retries + ".";
	}
}
