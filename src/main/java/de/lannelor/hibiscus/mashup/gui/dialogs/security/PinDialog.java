/*
 * Shows a PIN prompt, built on PasswordDialog, whose title and text describe the account of the
 * current web synchronization session, with generic text when no account data is available. paint
 * adds an optional logo column beside the content. checkPassword rejects input whose length lies
 * outside bounds that all instances share, and reports the remaining retries. A logo set before
 * painting is applied when paint creates its label; one set afterwards updates that label
 * directly.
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

public class PinDialog extends PasswordDialog {
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();
	/**
	 * The bounds are static, so they apply to every PinDialog; the defaults accept 3 to 99
	 * characters inclusive.
	 */
	private static int minLength = 3;
	private static int maxLength = 99;
	private Image logoImage = null;
	private Label logoLabel = null;

	/**
	 * Changes the bounds for all instances at once, including dialogs already shown.
	 */
	public void setMinMaxLenght(int minL, int maxL) {
		minLength = minL;
		maxLength = maxL;
	}

	/**
	 * Stores the image for a later paint, and only pushes it to the label once paint has created
	 * it and it is still undisposed.
	 */
	public final void setLogoImage(Image image) {
		logoImage = image;
		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());
		if(logoLabel != null && !logoLabel.isDisposed()){
			logoLabel.setImage(image);
		}
	}

	/**
	 * ct.
	 */
	public PinDialog() {
		super(POSITION_CENTER);
		setLabelText(i18n.tr("PIN/Passwort: "));

		// Dialogtext
		String titleText = null;
		String dialogText = null;
		BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		SynchronizeSession session = service.get(WebSynchronizeBackend.class).getCurrentSession();
		// Without a session or account, konto stays null and the generic text is used.
		Konto konto = (session != null ? session.getKonto() : null);

		if (konto != null) {
			// If any account getter throws here, dialogText stays null, so the generic title and
			// text are used even when titleText was already set.
			try {
				String subAccountText = "";
				if (!StringCharUtils.isNullOrEmptyOrNothing(konto.getUnterkonto()))
					subAccountText = "<br>Unterkonto: <b>" + konto.getUnterkonto() + "</b>";
				titleText = konto.getBezeichnung() + " [" + konto.getBLZ() + "]";
				dialogText = "<b>" + konto.getBezeichnung() + "</b>"
						+ "<br>Kontonummer: <b>" + konto.getKontonummer() + "</b>" + subAccountText + "</b>"
						+ "<br>zur Anmeldekennung: <b>" + konto.getKundennummer() + "</b>";
			} catch (Exception e) {
				Logger.error("unable to determine account data", e);
			}
		}
		if (dialogText != null) {
			this.setTitle(i18n.tr("PIN-Eingabe zu Konto: {0}", titleText));
			this.setText(i18n.tr("Bitte geben Sie Ihr Passwort / Ihre PIN zum Konto ein:<br><br>{0}", dialogText));
		} else {
			this.setTitle(i18n.tr("PIN-Eingabe non-HBCI"));
			this.setText(i18n.tr("Bitte geben Sie Ihr Passwort / Ihre PIN zum Konto ein.<br><br>"));
		}
	}

	/**
	 * Adds the optional logo area next to the dialog content.
	 */
	@Override
	protected void paint(Composite parent) throws Exception {
		super.paint(parent);
		if (logoImage != null) {
			Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			// The logo composite sits in the grandparent and is moved ahead of the content
			// container in child order, so the grid lays it out first.
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);
			logoLabel = new Label(cplogo, SWT.NONE);
			logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Applies the stored image now that logoLabel exists.
			setLogoImage(logoImage);
		}
		// Repacks the shell so its size includes the added logo area.
		getShell().pack();
	}

	/**
	 * Accepts the PIN only if its length lies within the configured bounds.
	 */
	@Override
	protected boolean checkPassword(String password) {
		// With the defaults, "12" fails, "1234" passes, and null always fails.
		if (password == null || password.length() < minLength || password.length() > maxLength) {
			setErrorText(i18n.tr("Länge der PIN ungültig ({0}-{1} Zeichen)",
					new String[] { String.valueOf(minLength), String.valueOf(maxLength) })
							+ " " + getRetryString());
			return false;
		}
		return true;
	}

	private String getRetryString() {
		// Picks the singular form only for one remaining retry; with three, the text reads "Noch 3
		// Versuche.".
		String retries = (getRemainingRetries() > 1) ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + getRemainingRetries() + " " + retries + ".";
	}
}
