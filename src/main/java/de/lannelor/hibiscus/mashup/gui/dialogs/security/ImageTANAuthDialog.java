/*
 * A TAN entry dialog that shows an image decoded from a stream, scaled to 200 by 200 pixels,
 * beside the TAN field, optionally with a logo, and accepts only input of a set length. The
 * constructor reads the account of the current web synchronize session to build an HTML title and
 * text, and decodes the image at once. paint builds the base dialog and inserts the logo above it.
 * extend swaps the decoded image for a scaled copy that is freed with its canvas.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.lannelor.hibiscus.mashup.utils.Container;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.hbci.HBCI;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.I18N;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ImageTANAuthDialog extends PasswordDialog
{
	private final static I18N	i18n				= Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();

	/**
	 * Static, so setMinMaxLenght changes the accepted range for every instance of this dialog. The
	 * default range is 4 to 12 characters.
	 */
	private static int			minLength			= 4;
	private static int			maxLength			= 12;

	private Image				logoImage			= null;
	private Label				logoLabel			= null;
	private Image				image				= null;
	private InputStream			imageToScan			= null;

	public void setMinMaxLenght(int minL, int maxL)
	{
		minLength = minL;
		maxLength = maxL;
	}

	/**
	 * Works before or after paint: a live label gets the image at once, otherwise paint creates
	 * the label and calls this method again.
	 */
	public final void setLogoImage(Image image)
	{
		this.logoImage = image;

		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());

		if ((this.logoLabel != null) && (!this.logoLabel.isDisposed()))
			this.logoLabel.setImage(image);
	}

	public ImageTANAuthDialog(String tanArt, InputStream imageStream, String secText)
	{
		super(POSITION_CENTER);

		setLabelText(i18n.tr("TAN: "));
		setShowPassword(true);

		String titleText = null;
		String dialogText = null;

		BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		WebSynchronizeBackend backend = service.get(WebSynchronizeBackend.class);
		SynchronizeSession session = backend.getCurrentSession();
		// With no active session the account stays null, which selects the generic texts below.
		Konto konto = (session != null) ? session.getKonto() : null;

		if (konto != null)
		{
			try
			{
				String subAccountText = "";

				if (!StringCharUtils.isNullOrEmptyOrNothing(konto.getUnterkonto()))
					subAccountText = "<br>Unterkonto: <b>" + konto.getUnterkonto() + "</b>";

				titleText = konto.getBezeichnung() + " [" + konto.getBLZ() + "]";

				dialogText = "<b>" +
						konto.getBezeichnung() +
						"</b>" +
						"<br>Kontonummer: <b>" +
						konto.getKontonummer() +
						"</b>" +
						subAccountText +
						"</b>" +
						"<br>zur Anmeldekennung: <b>" +
						konto.getKundennummer() +
						"</b><br><br>" + secText;
			}
			catch (Exception e)
			{
				Logger.error("unable to determine account data", e);
			}
		}

		// dialogText is set only if every account getter succeeded. An exception while building it
		// leaves it null, so the generic non-HBCI title and text are used instead.
		if (dialogText != null)
		{
			setTitle(i18n.tr(tanArt + "-Abfrage zu Konto: {0}", titleText));
			setText(i18n.tr("Authentifizierungsanfrage mit TAN zu Konto:<br><br>{0}", dialogText));
		}
		else
		{
			setTitle(i18n.tr(tanArt + "-Abfrage non-HBCI"));
			setText(i18n.tr("Bitte geben Sie die generierte TAN zum Konto ein.<br><br>"));
		}

		this.imageToScan = imageStream;
		// The SWT Image constructor reads and decodes the whole stream here, so bad image data
		// makes dialog creation fail.
		this.image = new Image(GUI.getDisplay(), imageToScan);
	}

	@Override
	protected void paint(Composite parent) throws Exception
	{
		super.paint(parent);

		if (logoImage != null)
		{
			// The logo sits in the grandparent of parent and is moved before parent's parent, so
			// it is laid out ahead of the dialog content.
			Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);
			this.logoLabel = new Label(cplogo, SWT.NONE);
			this.logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
			setLogoImage(this.logoImage);
		}

		// Setting the minimum to the preferred size after the logo is added keeps the shell from
		// shrinking below its content. pack then applies that size.
		getShell().setMinimumSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
		getShell().pack();
	}

	@Override
	protected void extend(Container container)
	{
		ImageData imgData = image.getImageData();
		// scaledTo ignores the aspect ratio, so a 300x150 image is stretched to 200x200.
		imgData = imgData.scaledTo(200, 200);

		final Image scaledImage = new Image(container.getComposite().getDisplay(), imgData);
		// The original is freed once the copy exists. The copy is freed by the canvas dispose
		// listener below.
		image.dispose();
		final Rectangle size = scaledImage.getBounds();

		Composite cpimage = new Composite(container.getComposite(), SWT.BORDER);
		cpimage.setBackground(GUI.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The extra 5 pixels cover the 2-pixel layout margins on each side of the image.
		gd.widthHint = size.width + 5;
		gd.heightHint = size.height + 5;
		gd.horizontalAlignment = SWT.CENTER;
		cpimage.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 2;
		gl.marginWidth = 2;
		cpimage.setLayout(gl);

		final Canvas scanImage = new Canvas(cpimage, SWT.NONE);
		scanImage.addDisposeListener(e -> scaledImage.dispose());
		scanImage.setBackground(GUI.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		scanImage.setLayoutData(new GridData(GridData.FILL_BOTH));
		scanImage.addPaintListener(new PaintListener()
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				Point area = scanImage.getSize();
				// Centers the image in the canvas. For example, a 210x206 canvas with a 200x200
				// image draws it at (5,3).
				e.gc.drawImage(scaledImage, (area.x - size.width) / 2, (area.y - size.height) / 2);
			}
		});
	}

	@Override
	protected boolean checkPassword(String password)
	{
		// Both bounds are inclusive, so with the defaults, lengths 4 and 12 pass and null fails.
		if (password == null || password.length() < minLength || password.length() > maxLength)
		{
			setErrorText(i18n.tr("L\u00e4nge der TAN ung\u00fcltig ({0}-{1} Zeichen)", new String[] { String.valueOf(minLength), String.valueOf(maxLength) }) + " " + getRetryString());
			return false;
		}
		return true;
	}

	private String getRetryString()
	{
		// The plural is used only for more than one remaining try. One or zero tries gives
		// "Versuch".
		String retries = getRemainingRetries() > 1 ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + getRemainingRetries() + " " + retries + ".";
	}
}
