/*
 * Opens a modal shell with an embedded browser that shows the page or image named by the static
 * websiteURL, which must be set before open. Image URLs (png, gif, jpg) and values containing
 * "base64" are wrapped in an img tag; any other value is loaded as a page with the browser
 * disabled. open blocks in the event loop until the shell is disposed.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ShowWebsite extends Dialog
{

	protected Object result;
	protected Shell shell;
	/**
	 * Static, so the value is shared by all instances and holds until set again.
	 */
	private static String websiteURL = "";

	public static void setWebsiteURL(String url)
	{
		websiteURL = url;
	}

	/**
	 * ct.
	 *
	 * @param parent
	 * @param style
	 */
	public ShowWebsite(Shell parent, int style)
	{
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 *
	 * @return the result
	 */
	public Object open()
	{
		createContents();
		shell.open();
		shell.layout();
		final Display display = Display.getCurrent();
		// Runs the SWT event loop, sleeping when no events are pending, which makes open block
		// until the shell closes.
		while (!this.shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		this.shell = new Shell(this.getParent(), SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.SYSTEM_MODAL);
		this.shell.setSize(950, 750);
		this.shell.setText("Sichtkontrolle aktuelle WebClient-Seite");

		final Rectangle clientArea = shell.getClientArea();

		final Browser browser = new Browser(shell, SWT.NONE);
		// Only images and base64 values leave the browser enabled; loaded pages are shown for
		// viewing only.
		if (!(websiteURL.contains("base64") || websiteURL.endsWith(".png") || websiteURL.endsWith(".gif") || websiteURL.endsWith(".jpg"))) {
			browser.setEnabled(false);
		}

		if (websiteURL.contains("base64")) {
			browser.setText("<html><body><img src='" + websiteURL + "' width='920'/></body></html>");
		}
		else {
			if (websiteURL.endsWith(".png") || websiteURL.endsWith(".gif") || websiteURL.endsWith(".jpg")) {
				browser.setText("<html><body><img src='" + websiteURL + "' width='920'/></body></html>");
			}
			else {
				browser.setUrl(websiteURL);
			}
		}
		// Fills the client area, leaving a 10-pixel margin on each side.
		browser.setBounds(10, 10, clientArea.width - 20, clientArea.height - 20);

		if (!websiteURL.contains("base64")) {
			browser.addListener(SWT.MouseDown, new Listener() {
				@Override
				public void handleEvent(Event event)
				{
					System.out.println(">> MouseDown on Browser: " + event);
					// Setting doit to false vetoes mouse-down handling on the browser for every
					// value without "base64".
					event.doit = false;
				}
			});
		}
	}
}
