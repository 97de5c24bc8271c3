/*
 * Builds the TAN prompt shown during a web synchronization. The constructor composes the title and
 * an HTML-style body from the current session's account and the given security text, and bolds any
 * start code. paint lets the superclass build the dialog, then optionally adds a logo column on
 * the left and sizes the shell. checkPassword accepts only input whose length falls within the
 * shared static bounds, and reports the remaining attempts otherwise.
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

public class TANAuthDialog extends PasswordDialog {
	private final static I18N i18n = Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();

	/**
	 * The bounds are static, so setMinMaxLenght on any instance changes the check for every
	 * TANAuthDialog. The defaults accept 3 to 99 characters.
	 */
	private static int minLength = 3;
	
	private static int maxLength = 99;
	
	private Image logoImage = null;

	private Label logoLabel = null;
	
	
	public void setMinMaxLenght(int minL, int maxL) {
		minLength = minL;
		maxLength = maxL;

	}
	
	/**
	 * Sets the logo image painted on the left side of the dialog.
	 *
	 * @param image the logo image.
	 */
	public final void setLogoImage(final Image image) {
		this.logoImage = image;
		Logger.trace("logoImage: " + this.logoImage);
		Logger.trace("logoImage (isDisposed?): " + this.logoImage.isDisposed());
		// Before paint has created the label, the image is only stored, and paint applies it
		// later. After that, the live label is updated directly.
		if (this.logoLabel == null
			|| this.logoLabel.isDisposed()) {
			return;
		}
		this.logoLabel.setImage(image);
	}

	
	
	public TANAuthDialog(String tanArt, String secText)
	{
		super(POSITION_CENTER);
		// Labelbeschriftung aendern
		this.setLabelText(i18n.tr("TAN: "));

		this.setShowPassword(true);
		String titleText = null;
		String dialogText = null;

		if (secText.contains("Startcode ")) {
			// Adding 10 skips "Startcode ", so the next space marks the end of the code itself.
			int restOfStringIdx = secText.indexOf("Startcode ") + 10;
			restOfStringIdx = secText.indexOf(" ",restOfStringIdx);
			// Startcode steht ggf. am Ende des Textes
			if (restOfStringIdx < 0)
				restOfStringIdx = secText.length();
			// Example: "Startcode 12345 bitte" first becomes "Startcode 12345</b><br><br> bitte".
			// The replace below then yields "<br><br><u>Startcode</u> <b>12345</b><br><br> bitte".
			secText = secText.substring(0,restOfStringIdx)+"</b><br><br>"+secText.substring(restOfStringIdx); // Startcode fett schreiben
			secText = secText.replace("Startcode ","<br><br><u>Startcode</u> <b>");
		}
		BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		final WebSynchronizeBackend backend = service.get(WebSynchronizeBackend.class);	
		SynchronizeSession session=backend.getCurrentSession();
		Konto konto = (session != null ? session.getKonto() : null);
		if (konto != null)
			try
			{
			String subAccountText="";
			if (!StringCharUtils.isNullOrEmptyOrNothing(konto.getUnterkonto()))
				subAccountText="<br>Unterkonto: <b>"+konto.getUnterkonto()+"</b>";
			titleText = konto.getBezeichnung()+" ["+konto.getBLZ()+"]";
			dialogText = "<b>"+konto.getBezeichnung()+"</b><br>"+
						 "Kontonummer: <b>"+konto.getKontonummer()+"</b>"+subAccountText+"</b><br>" +
						 "zur Anmeldekennung: <b>"+konto.getKundennummer()+"</b><br><br>"+
						 secText;
			}
			catch (Exception ex){
			}
		// A non-null dialogText means the account was read fully, so titleText is set as well.
		if (dialogText!= null) {
			setTitle(i18n.tr(tanArt+"-Abfrage zu Konto: {0}",titleText));
			setText(i18n.tr("Authentifizierungsanfrage mit TAN zu Konto:<br><br>{0}",dialogText));
		}
		else {
			setTitle(i18n.tr(tanArt+"-Abfrage non-HBCI"));
			setText(i18n.tr("Bitte geben Sie die generierte TAN zum Konto ein.<br><br>"));
		}
	}

	@Override
	protected void paint(Composite parent) throws Exception
	{
		super.paint(parent);
		super.setText("");

		if (this.logoImage != null) {
			// The logo composite is created in the grandparent and moved before the content's
			// parent, so it appears to the left of the form.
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


		// Fenstergroesse setzen (SWT-Layouter setzt es sonst ggf zu klein)
		this.getShell().setMinimumSize(this.getShell().computeSize(SWT.DEFAULT,SWT.DEFAULT));
		// The minimum size comes from the preferred size of the finished content, and pack then
		// shrinks or grows the shell to fit it.
		getShell().pack();
	}

	/**
	 * Prueft das Passwort.
	 * @param password Das Passwort, das geprueft werden soll.
	 * @return true wenn das Passwort OK ist.
	 */
	protected boolean checkPassword(String password)
	{
		// With the defaults, "12" fails because 2 < 3, and "123456" passes. A null input always
		// fails.
		if (password == null || password.length() < minLength || password.length() > maxLength) {
			this.setErrorText(i18n.tr("Länge der TAN ungültig ({0}-{1} Zeichen)",
					new String[]{String.valueOf(minLength),String.valueOf(maxLength)}) + " " + getRetryString());
			return false;
		}
		return true;
	}

	/**
	 * Liefert den Hinweis-Text fuer den Rest
	 * @return Hinweistext mit den noch verbleibenden Retries.
	 */
	private String getRetryString()
	{
		// The plural is used only when more than one attempt remains; 1 and 0 use the singular.
		String retries = this.getRemainingRetries() > 1 ? i18n.tr("Versuche") : i18n.tr("Versuch");
		return i18n.tr("Noch") + " " + this.getRemainingRetries() + " " + retries + ".";
	}
}
