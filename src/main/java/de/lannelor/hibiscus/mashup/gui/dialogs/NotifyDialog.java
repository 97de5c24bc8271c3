/*
 * Shows a text message in a dialog with an OK button, turning the first URL found in the text into
 * a clickable link that opens it via BrowseURL. paint builds the content: an optional logo row
 * above the dialog's content area, the text before the URL, a bold coloured link, then the text
 * after it. setLogoImage may be called before or after paint: before, it only stores the image,
 * which paint then applies to the label it creates.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.gui.action.BrowseURL;
import de.lannelor.hibiscus.mashup.utils.Container;
import de.lannelor.hibiscus.mashup.utils.SimpleContainer;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.dialogs.SimpleDialog;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This dialog is for displaying a message to the user with an option to
 * hyperlink on it.
 *
 */
public class NotifyDialog extends SimpleDialog
{
	private static final int WINDOW_WIDTH = 500;

	private Image logoImage;
	private Label logoLabel;

	/**
	 * The image must not be null, since isDisposed is called on it. The label is updated only if
	 * paint has already created it and it is still alive.
	 */
	public final void setLogoImage(Image image) {
		logoImage = image;
		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());
		if (logoLabel != null && !logoLabel.isDisposed())
			logoLabel.setImage(image);
	}

	/**
	 * ct.
	 * @param position
	 */
	public NotifyDialog(int position)
	{
		super(position);
		setSize(WINDOW_WIDTH, SWT.DEFAULT);
		setSideImage(SWTUtil.getImage("dialog-question-large.png"));
	}

	/**
	 * This method displays the given message with an option to hyperlink on.
	 * @param parent The parent composite.
	 * @throws Exception
	 */
	@Override
	protected void paint(Composite parent) throws Exception
	{
		// Without text there is nothing to show, so painting is cancelled through
		// OperationCanceledException.
		if (this.getText() == null)
			throw new OperationCanceledException("no text specified to be displayed");

		if (logoImage != null) {
			// The logo row goes into the composite two levels above parent and is moved before
			// parent's parent, so it is laid out ahead of the message area, aligned to the end.
			Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);

			logoLabel = new Label(cplogo, SWT.NONE);
			logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Applies the stored image now that the label exists.
			setLogoImage(logoImage);
		}

		final Container con = new SimpleContainer(parent, true);

		String endSeparator = "";
		// On Windows the plain-text branch gets an extra line separator at the end.
		if (System.getProperty("os.name").contains("Win")) {
			endSeparator = System.lineSeparator();
		}

		String labelLink = StringCharUtils.extractUrl(this.getText());

		if (!StringCharUtils.isNullOrEmptyOrNothing(labelLink)) {
			Logger.debug("Found URL in thisText (set Label to Link): " + labelLink);
			con.addText(this.getText().substring(0, Math.max(0, this.getText().indexOf(labelLink) - 1)), true);

			final StyledText styledText = new StyledText(con.getComposite(), SWT.WRAP);
			final GridData gd_styledText = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd_styledText.widthHint = 350;
			gd_styledText.minimumWidth = 350;
			styledText.setLayoutData(gd_styledText);

			styledText.setText(labelLink);
			styledText.setEditable(false);
			styledText.setEnabled(true);
			styledText.setBackground(con.getComposite().getBackground());

			final StyleRange styleRange = new StyleRange();
			// The styled text holds only the link, so start is 0 and the whole text is styled.
			styleRange.start = styledText.getText().indexOf(labelLink);
			styleRange.length = labelLink.length();
			styleRange.fontStyle = SWT.BOLD;
			styleRange.foreground = SWTResourceManager.getColor(0, 150, 100);

			styledText.setStyleRange(styleRange);
			styledText.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));

			styledText.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseDown(MouseEvent e)
				{
					try
					{
						// Failures such as a malformed URI are logged, not shown to the user.
						BrowseURL.browse(new URI(labelLink));
					}
					catch (Exception ex)
					{
						Logger.error("Open URI for Link-Event of lblInfoExtraAtt failed: ", ex);
					}
				}
			});

			// The suffix starts one character after the URL; in the example, 4 + 11 + 1 = 16 gives
			// "now". Math.min clamps the index to the text length when the URL ends the text.
			con.addText(this.getText().substring(Math.min(this.getText().length(), this.getText().indexOf(labelLink) + labelLink.length() + 1)), true);
		}
		else {
			con.addText(this.getText() + System.lineSeparator() + endSeparator, true);
		}

		ButtonArea buttons = new ButtonArea();

		buttons.addButton("   " + Application.getI18n().tr("OK") + "   ", new Action()
		{
			@Override
			public void handleAction(Object context) throws ApplicationException
			{
				close();
			}
		}, null, /* default = */ true, "ok.png");
		con.addButtonArea(buttons);

		// Keeps the shell from shrinking below the size computed for the fixed width.
		getShell().setMinimumSize(getShell().computeSize(WINDOW_WIDTH, SWT.DEFAULT));

	}
}
