/*
 * Lists the existing PIN/TAN Web configurations and offers a button to create a new one. Creating
 * goes through PinTanWebConfigFactory.create and then opens Detail with the result. A cancel
 * anywhere inside that call is logged and otherwise ignored. Clicking a row opens Detail for that
 * config. The table is filled from getConfigs once, when bind runs.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.parts.Column;
import de.willuhn.jameica.gui.parts.TablePart;
import de.willuhn.jameica.gui.util.Container;
import de.willuhn.jameica.gui.util.SimpleContainer;
import de.willuhn.jameica.hbci.HBCIProperties;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

/**
 * View des Passports "PIN/TAN Web": listet die Konfigurationen und legt neue an.
 */
public class View extends AbstractView {

	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * @see de.willuhn.jameica.gui.AbstractView#bind()
	 */
	@Override
	public void bind() throws Exception {
		GUI.getView().setTitle(i18n.tr("PIN/TAN Web-Konfigurationen"));

		Container container = new SimpleContainer(getParent());
		container.addText(i18n.tr("Klicken Sie auf \"PIN/TAN Web-Zugang anlegen\", um einen neuen Bank-Zugang (non-HBCI) einzurichten."), true);

		ButtonArea buttons = new ButtonArea();
		buttons.addButton(i18n.tr("PIN/TAN Web-Zugang anlegen"), new Action() {
			public void handleAction(Object context) throws ApplicationException {
				try {
					// If create throws, no view is opened and no success text is shown, because
					// startView is never reached.
					GUI.startView(Detail.class, PinTanWebConfigFactory.create());
					GUI.getStatusBar().setSuccessText(i18n.tr("Konfiguration erstellt."));
				} catch (Exception e) {
					// Checks the whole cause chain for an OperationCanceledException, so a cancel
					// wrapped in other exceptions is still silent and shows no error.
					if (HBCIProperties.getCause(e, OperationCanceledException.class) != null) {
						Logger.info("operation cancelled");
						return;
					}
					Logger.error("error while creating config", e);
					GUI.getStatusBar().setErrorText(i18n.tr("Fehler beim Erstellen der Konfiguration"));
				}
			}
		}, null, true, "document-new.png");
		buttons.paint(getParent());

		// getConfigs is evaluated once here, so it loads any files not yet cached. The table does
		// not refresh by itself after later changes.
		TablePart configs = new TablePart(PinTanWebConfigFactory.getConfigs(), new Action() {
			public void handleAction(Object context) throws ApplicationException {
				GUI.startView(Detail.class, context);
			}
		});
		configs.addColumn(new Column("bezeichnung", i18n.tr("Alias-Name")) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getFormattedValue(Object value, Object context) {
				try {
					// Reads the name from the row's config object rather than from the value the
					// column passes in. Any error leaves the cell empty.
					return ((PinTanWebConfig) context).getBezeichnung();
				} catch (Exception e) {
					return null;
				}
			}
		});
		configs.addColumn(i18n.tr("Bankleitzahl"), "blz");
		configs.addColumn(new Column("url", i18n.tr("URL")) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getFormattedValue(Object value, Object context) {
				try {
					// Same pattern as the name column: the URL comes straight from the config, and
					// an exception yields an empty cell.
					return ((PinTanWebConfig) context).getURL();
				} catch (Exception e) {
					return null;
				}
			}
		});
		// Only one row can be selected, so the row action always receives a single config.
		configs.setMulti(false);
		configs.paint(getParent());
	}
}
