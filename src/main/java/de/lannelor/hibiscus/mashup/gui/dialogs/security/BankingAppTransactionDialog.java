/*
 * Shows a confirmation dialog for a banking-app transaction, which the user can execute, inspect
 * or cancel. The constructor fixes a DPI-scaled width and a side image. If the current
 * WebSynchronizeBackend session has an account, it also sets a title from that account's name and
 * bank code. Callers set the text, an optional logo and the inspection URL before opening. paint
 * lays out a fixed liability notice, the text, an error label, content from extend and three
 * buttons; Execute just closes the dialog, while Cancel and the window close event throw
 * OperationCanceledException instead.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.lannelor.hibiscus.mashup.gui.dialogs.ShowWebsite;
import de.lannelor.hibiscus.mashup.utils.Container;
import de.lannelor.hibiscus.mashup.utils.SWTUtil;
import de.lannelor.hibiscus.mashup.utils.SimpleContainer;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.dialogs.SimpleDialog;
import de.willuhn.jameica.gui.input.LabelInput;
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
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BankingAppTransactionDialog extends SimpleDialog {

	/**
	 * 600 pixels scaled by screen DPI, used as the initial width and again for the minimum size
	 * computed in paint.
	 */
	private static final int WINDOW_WIDTH = SWTUtil.scaledPxWidthDPI(600);

	/**
	 * Empty until setCheckViewSource is called; the inspection button hands it to ShowWebsite as
	 * it stands.
	 */
	private String checkSource = "";
	private String text = null;
	private String errorText = null;
	/**
	 * Replaced with a new label on each paint.
	 */
	private LabelInput error = null;

	private Image logoImage = null;

	private Label logoLabel = null;

	/**
	 * Erzeugt einen neuen Dialog.
	 * @param position legt die Position fest.
	 */
	public BankingAppTransactionDialog(final int position) {
		super(position);
		// The width is fixed, and SWT.DEFAULT leaves the height to the layout.
		setSize(WINDOW_WIDTH, SWT.DEFAULT);
		setSideImage(SWTUtil.getImage("dialog-password.png"));
		setPanelText("");

		// Konto ermitteln
		final BeanService service = Application.getBootLoader().getBootable(BeanService.class);
		final SynchronizeSession session = service.get(WebSynchronizeBackend.class).getCurrentSession();
		final Konto konto = session != null ? session.getKonto() : null;

		if (konto != null) {
			try {
				// Account name and bank code are concatenated into the key before translation.
				setTitle(i18n.tr(konto.getBezeichnung() + " [" + konto.getBLZ() + "]"));
			} catch (final Exception e) {
				Logger.error("unable to determine account data", e);
			}
		}
	}

	/**
	 * Verhindert, dass der User den Dialog mit ESC schliesst.
	 */
	@Override
	protected void onEscape() {
		// nichts. Mit ESC geht der Dialog nie zu
	}

	/**
	 * Legt den anzuzeigenden Text fest.
	 * @param text der Text.
	 */
	public void setText(final String text) {
		// Null is ignored and an earlier text is kept; an empty string is stored, but paint skips
		// it.
		if (text == null) {
			return;
		}
		this.text = text;
	}

	/**
	 * Setzt das Bild bzw das Logo.
	 *
	 * @param image
	 *          das anzuzeigende Bild
	 */
	public final void setLogoImage(final Image image) {
		// Works before or after paint; the image must not be null, since isDisposed is called on
		// it.
		logoImage = image;

		Logger.trace("logoImage: " + logoImage);
		Logger.trace("logoImage (isDisposed?): " + logoImage.isDisposed());
		if (logoLabel != null && !logoLabel.isDisposed()) {
			logoLabel.setImage(image);
		}
	}

	/**
	 * @see de.willuhn.jameica.gui.dialogs.SimpleDialog#paint(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void paint(final Composite parent) throws Exception {
		final Container container = new SimpleContainer(parent);

		if (logoImage != null) {
			// Created on the grandparent and moved above the parent's parent, so the logo appears
			// before the dialog content, aligned to the end.
			final Composite cplogo = new Composite(parent.getParent().getParent(), SWT.NONE);
			cplogo.moveAbove(parent.getParent());
			cplogo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			final GridLayout logogrid = new GridLayout();
			logogrid.marginHeight = 10;
			logogrid.marginWidth = 10;
			cplogo.setLayout(logogrid);

			logoLabel = new Label(cplogo, SWT.NONE);
			logoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

			setLogoImage(logoImage);
		}

		// This notice is always shown first, in the error color, ahead of any caller text.
		container.addText("Für diesen Auftrag wird keinerlei Haftung übernommen." + "\n" + "Sie haben hier unten die Möglichkeit der Sichtkontrolle und sind in der Sorgfaltspflicht!" + System.getProperty("line.separator"), true, Color.ERROR);

		if (this.text != null && this.text.length() > 0) {
			container.addText(this.text, true);
		}

		// The error label is always added, with an empty name, between the text and any subclass
		// content.
		this.error = new LabelInput(this.errorText);
		this.error.setName("");
		this.error.setColor(Color.ERROR);
		this.error.setValue(this.errorText);
		container.addInput(error);

		// Subclass content appears after the error label and before the buttons.
		this.extend(container);

		final ButtonArea buttons = new ButtonArea();

		buttons.addButton("    " + i18n.tr("Ausführen") + "    ", new Action() {
			@Override
			public void handleAction(final Object context)
					throws ApplicationException {
				// Execute does nothing but close the dialog.
				BankingAppTransactionDialog.this.close();
			}
		}, null, false, "ok.png");

		buttons.addButton("    " + i18n.tr("Sichtkontrolle") + "    ", new Action() {
			@Override
			public void handleAction(final Object context)
					throws ApplicationException {
				try {
					// The style value is passed to ShowWebsite as is; the URL goes through a
					// static setter on the class, called just before open.
					final ShowWebsite website = new ShowWebsite(GUI.getShell(), 16908288);
					ShowWebsite.setWebsiteURL(checkSource);
					website.open();
				} catch (final OperationCanceledException oce) {
					Logger.info(oce.getMessage());
				} catch (final Exception e) {
					Logger.error("error while opening checkview-website dialog", e);
				}
			}
		}, null, true, "inspect.png");

		buttons.addButton(i18n.tr("Abbrechen"), new Action() {
			@Override
			public void handleAction(final Object context)
					throws ApplicationException {
				// Cancel is signalled by throwing instead of a normal close.
				throw new OperationCanceledException("Dialog abgebrochen");
			}
		}, null, false, "process-stop.png");

		container.addButtonArea(buttons);
		// Every shellClosed event throws OperationCanceledException, the same signal Cancel uses.
		this.addShellListener(new ShellListener() {
			@Override
			public void shellActivated(final ShellEvent e) {
			}
			@Override
			public void shellClosed(final ShellEvent e) {
				throw new OperationCanceledException("dialog cancelled via close button");
			}
			@Override
			public void shellDeactivated(final ShellEvent e) {
			}
			@Override
			public void shellDeiconified(final ShellEvent e) {
			}
			@Override
			public void shellIconified(final ShellEvent e) {
			}
		});

		// set min size
		getShell().setMinimumSize(getShell().computeSize(WINDOW_WIDTH, SWT.DEFAULT));
	}

	/**
	 * Kann ueberschrieben werden, um zusaetzliche Inhalte anzuzeigen.
	 * @param c der Container, an den die Inhalte gehaengt werden muessen.
	 * @throws Exception bei Fehlern beim Erweitern.
	 */
	protected void extend(final Container c) throws Exception {
	}

	/**
	 * Setzt die URL, die bei der Sichtkontrolle angezeigt wird.
	 * @param checkViewSource die anzuzeigende URL.
	 */
	public void setCheckViewSource(final String checkViewSource) {
		// Stored as given; null is accepted and later passed on to ShowWebsite.
		this.checkSource = checkViewSource;
	}
}
