/*
 * Shows, as read-only labels with a close button, the JDBC URL, driver class and user name of the
 * driver behind the plugin's "mashup_db" service. Nothing is entered, so getData returns null.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.info;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.rmi.DBSupport;
import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.willuhn.jameica.gui.input.LabelInput;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.util.Container;
import de.willuhn.jameica.gui.util.SimpleContainer;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import org.eclipse.swt.widgets.Composite;

/**
 * Zeigt die JDBC-Einstellungen des Datenbank-Treibers der Mashup-Datenbank. getData liefert null.
 */
public class DebugDialog extends AbstractDialog<Object> {

	/**
	 * Fetched once when the class loads, from the resources of the plugin registered for
	 * HibiscusMashup.
	 */
	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	public DebugDialog(final int position) {
		super(position);
		this.setTitle(i18n.tr("Datenbank-Informationen für Mashup"));
	}

	@Override
	protected void paint(final Composite parent) throws Exception {
		// The service is looked up anew on every paint. The cast requires that the name is bound
		// to a MashupDBService, and a lookup failure propagates out of paint.
		final MashupDBService service = (MashupDBService) Application.getServiceFactory().lookup(HibiscusMashup.class, "mashup_db");
		final DBSupport driver = service.getDriver();

		final Container container = new SimpleContainer(parent);
		container.addHeadline(i18n.tr("JDBC-Einstellungen"));
		container.addLabelPair(i18n.tr("JDBC-URL"), new LabelInput(driver.getJdbcUrl()));
		container.addLabelPair(i18n.tr("JDBC-Treiber"), new LabelInput(driver.getJdbcDriver()));
		// Only the user name is shown; no other credential getter is called here.
		container.addLabelPair(i18n.tr("JDBC-Benutzername"), new LabelInput(driver.getJdbcUsername()));

		final ButtonArea buttons = new ButtonArea();
		buttons.addButton(i18n.tr("Schließen"), new Action() {
			@Override
			public void handleAction(final Object context) throws ApplicationException {
				// DebugDialog.this is needed because a plain this would refer to the anonymous
				// Action.
				DebugDialog.this.close();
			}
		}, null, true, "window-close.png");
		container.addButtonArea(buttons);
	}

	@Override
	protected Object getData() throws Exception {
		return null;
	}
}
