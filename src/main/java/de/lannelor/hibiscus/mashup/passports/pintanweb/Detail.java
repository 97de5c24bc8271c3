/*
 * Shows an edit form for the PinTanWebConfig that was handed to the view, with six text fields
 * filled from the config and a checkable table of every Konto in the database. Only the accounts
 * that are already assigned to the config start checked. All inputs and the table are final locals
 * captured by the save action, so their values are read only when "Speichern" is pressed. The
 * action then copies each field and the checked accounts into the config and finally calls
 * saveChanges on its passport. Any failure ends up in the log and the status bar instead of
 * propagating.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.input.TextInput;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.parts.TablePart;
import de.willuhn.jameica.gui.util.Container;
import de.willuhn.jameica.gui.util.SimpleContainer;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.util.List;

/**
 * Bearbeitet eine PIN/TAN Web-Konfiguration: Bezeichnung, Zugangsdaten und fest zugeordnete
 * Konten. "Speichern" schreibt die Passport-Datei.
 */
public class Detail extends AbstractView {

	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * @see de.willuhn.jameica.gui.AbstractView#bind()
	 */
	@Override
	public void bind() throws Exception {
		GUI.getView().setTitle(i18n.tr("Details der PIN/TAN Web-Konfiguration"));

		// The cast is unchecked; if the view is started with any other object, bind fails with a
		// ClassCastException before anything is painted.
		final PinTanWebConfig config = (PinTanWebConfig) getCurrentObject();

		final TextInput bezeichnung = input(i18n.tr("Bezeichnung"), config.getBezeichnung());
		final TextInput blz = input(i18n.tr("Bankleitzahl"), config.getBLZ());
		final TextInput bic = input(i18n.tr("BIC"), config.getBIC());
		final TextInput url = input(i18n.tr("URL der Login-Seite"), config.getURL());
		final TextInput user = input(i18n.tr("Benutzerkennung"), config.getUserId());
		final TextInput customer = input(i18n.tr("Kundenkennung"), config.getCustomerId());

		Container container = new SimpleContainer(getParent());
		container.addHeadline(i18n.tr("Verbindungsdaten zur Bank"));
		container.addInput(bezeichnung);
		container.addInput(blz);
		container.addInput(bic);
		container.addInput(url);
		container.addHeadline(i18n.tr("Benutzerdaten"));
		container.addInput(user);
		container.addInput(customer);

		Container kontoContainer = new SimpleContainer(getParent(), true);
		kontoContainer.addHeadline(i18n.tr("Fest zugeordnete Konten"));
		kontoContainer.addText(i18n.tr("Aktivieren Sie die Konten, die diesem Bank-Zugang fest zugeordnet werden, und klicken Sie anschließend \"Speichern\"."), true);
		// Lists all accounts known to Hibiscus, not only those of this config. No row action is
		// attached, so the table is used only for checking.
		final TablePart konten = new TablePart(Settings.getDBService().createList(Konto.class), null);
		konten.addColumn(i18n.tr("Kontonummer"), "kontonummer");
		konten.addColumn(i18n.tr("Bankleitzahl"), "blz");
		konten.addColumn(i18n.tr("Bezeichnung"), "bezeichnung");
		konten.setCheckable(true);
		kontoContainer.addPart(konten);
		// TablePart paints every item checked: only the assigned accounts stay checked
		konten.setChecked(konten.getItems().toArray(), false);
		// getKonten may return null; in that case every row stays unchecked.
		if (config.getKonten() != null) {
			konten.setChecked(config.getKonten(), true);
		}

		ButtonArea buttons = new ButtonArea();
		buttons.addButton(i18n.tr("Speichern"), new Action() {
			public void handleAction(Object context) throws ApplicationException {
				try {
					config.setBezeichnung((String) bezeichnung.getValue());
					config.setBLZ((String) blz.getValue());
					config.setBIC((String) bic.getValue());
					config.setURL((String) url.getValue());
					config.setUserId((String) user.getValue());
					config.setCustomerId((String) customer.getValue());
					// Only the checked rows are taken. With nothing checked, an empty array is
					// stored rather than null.
					List<?> checked = konten.getItems(true);
					config.setKonten(checked.toArray(new Konto[checked.size()]));
					// Runs after all setters, so the passport is written once with every field and
					// the account list already updated.
					config.getPassport().saveChanges();
					GUI.getStatusBar().setSuccessText(i18n.tr("Konfiguration gespeichert"));
				} catch (Exception e) {
					Logger.error("error while storing config", e);
					GUI.getStatusBar().setErrorText(i18n.tr("Fehler beim Speichern der Konfiguration"));
				}
			}
		}, null, true, "document-save.png");
		buttons.paint(getParent());
	}

	/**
	 * Creates a text input with the given value and sets its label, so the six fields above need
	 * one call each.
	 */
	private static TextInput input(String name, String value) {
		TextInput input = new TextInput(value);
		input.setName(name);
		return input;
	}
}
