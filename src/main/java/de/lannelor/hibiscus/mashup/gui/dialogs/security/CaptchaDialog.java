/*
 * Extends the plugin's PasswordDialog to show a captcha image below the input, with an optional
 * bank logo to the left of the form. The input is shown in plain text. Blank input is rejected
 * with an error and counts toward the base class's retry limit. open() returns the accepted text
 * exactly as typed.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.utils.Container;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.I18N;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Zeigt ein Captcha-Bild und fragt die Zeichen darauf ab. open() liefert die Eingabe.
 */
public class CaptchaDialog extends PasswordDialog {

	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Created eagerly in the constructor and disposed by a listener on the label built in extend,
	 * so the image lives as long as that label.
	 */
	private final Image captchaImage;
	private Image logoImage = null;
	private Label logoLabel = null;

	/**
	 * @param imageStream das Captcha-Bild; der Stream wird gelesen, aber nicht geschlossen.
	 * @param position Position des Dialogs.
	 */
	public CaptchaDialog(InputStream imageStream, int position) {
		super(position);
		setTitle(i18n.tr("Captcha-Abfrage non-HBCI"));
		setText(i18n.tr("Bitte geben Sie die Zeichen aus dem Bild ein."));
		setLabelText(i18n.tr("Captcha: "));
		setShowPassword(true);
		// Builds an SWT image on the display from the stream's bytes, so an unreadable image fails
		// here, before the dialog opens.
		this.captchaImage = new Image(GUI.getDisplay(), imageStream);
	}

	/**
	 * Can be called before or after paint. paint builds the logo area only when an image is
	 * already set, so a logo first given after paint is not shown.
	 */
	public final void setLogoImage(Image image) {
		this.logoImage = image;
		Logger.trace("logoImage: " + logoImage);
		// The label exists only after paint; an earlier call just stores the image.
		if (this.logoLabel != null && !this.logoLabel.isDisposed())
			this.logoLabel.setImage(image);
	}

	@Override
	protected void paint(Composite parent) throws Exception {
		super.paint(parent);

		if (logoImage != null) {
			// The logo sits in the grandparent of the dialog content and is placed before the
			// content's parent, so it renders to the left of the form.
			Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			cplogo.moveAbove(parent.getParent()); // picture left not right
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);
			this.logoLabel = new Label(cplogo, SWT.NONE);
			this.logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Calling the setter again applies the stored image now that the label exists.
			setLogoImage(this.logoImage);
		}

		// The minimum size is set to the preferred size, so the shell cannot be shrunk below what
		// the captcha and the logo need.
		getShell().setMinimumSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
		getShell().pack();
	}

	@Override
	protected void extend(Container container) {
		Label image = new Label(container.getComposite(), SWT.BORDER);
		image.setImage(captchaImage);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		// Spans two grid columns so that the image is centred under the whole form rather than
		// under one column.
		gd.horizontalSpan = 2;
		image.setLayoutData(gd);
		image.addDisposeListener(e -> captchaImage.dispose());
	}

	@Override
	protected boolean checkPassword(String password) {
		// Whitespace-only input such as "  " counts as empty. The error text appears at once
		// because the dialog is already open, and the base class then clears the field.
		if (password == null || password.trim().length() == 0) {
			setErrorText(i18n.tr("Bitte geben Sie die Zeichen aus dem Bild ein."));
			return false;
		}
		return true;
	}
}
