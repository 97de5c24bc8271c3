/*
 * Shows an about dialog for the mashup plugin with a logo, a form text, and version details for
 * the plugin, its database schema and the finance.websync library. The library's version, build
 * number and build date come from the main attributes of its jar manifest. The jar is looked up
 * first under the user plugin directory and then under the system one. The database version comes
 * from the Version record named mashup_db. One button opens DebugDialog and the other closes this
 * dialog; getData returns null, so opening the dialog yields no value.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.info;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.MashupSettings;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.lannelor.hibiscus.mashup.rmi.Version;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.parts.ButtonArea;
import de.willuhn.jameica.gui.parts.FormTextPart;
import de.willuhn.jameica.gui.util.Container;
import de.willuhn.jameica.gui.util.LabelGroup;
import de.willuhn.jameica.gui.util.SWTUtil;
import de.willuhn.jameica.messaging.StatusBarMessage;
import de.willuhn.jameica.plugin.AbstractPlugin;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class InfoDialog extends AbstractDialog<Object> {

	/**
	 * The second AbstractDialog argument is false; the title is translated with the I18N resources
	 * of the HibiscusMashup plugin.
	 */
	public InfoDialog(final int position) {
		super(position, false);
		final AbstractPlugin plugin = Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		final I18N i18n = plugin.getResources().getI18N();

		this.setTitle(i18n.tr("Informationen zu Hibiscus Mashup"));
	}

	/**
	 * All content is built here when the dialog is painted, so the manifest lookup and the
	 * database query run at paint time, not in the constructor.
	 */
	@Override
	protected void paint(final Composite parent) throws Exception {
		final AbstractPlugin plugin = Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		final I18N i18n = plugin.getResources().getI18N();
		Version version;
		String financeWebsyncVersion;
		String financeWebsyncBuild;
		String financeWebsyncBuildDate;

		JarFile financeWebsyncJar;
		Manifest financeWebsyncManifest;
		try {
			// zuerst im Benutzer-Plugin-Verzeichnis suchen, danach im System-Plugin-Verzeichnis
			try {
				// The inner catch handles only NoSuchFileException from the user path; if the
				// system path also lacks the jar, that exception goes to the outer catch.
				financeWebsyncJar = new JarFile(Application.getConfig().getUserPluginDir().getAbsolutePath() + File.separator + "finance.websync" + File.separator + "finance.websync.jar");
				financeWebsyncManifest = financeWebsyncJar.getManifest();
			} catch (NoSuchFileException notFoundUser) {
				financeWebsyncJar = new JarFile(Application.getConfig().getSystemPluginDir().getAbsolutePath() + File.separator + "finance.websync" + File.separator + "finance.websync.jar");
				financeWebsyncManifest = financeWebsyncJar.getManifest();
			}
			// The manifest was read before closing, and its attributes are read from that
			// in-memory object afterwards.
			financeWebsyncJar.close();
			// getValue returns null for a missing attribute, and string concatenation then shows
			// it as the text null in the form.
			financeWebsyncVersion = financeWebsyncManifest.getMainAttributes().getValue("Implementation-Version");
			financeWebsyncBuild = financeWebsyncManifest.getMainAttributes().getValue("Implementation-Buildnumber");
			financeWebsyncBuildDate = financeWebsyncManifest.getMainAttributes().getValue("Built-Date");
		} catch (NoSuchFileException notFoundUserSystem) {
			// Fixed values are shown when the jar exists in neither directory; other I/O errors
			// are not caught here and leave paint as exceptions.
			financeWebsyncVersion = "0.9.99";
			financeWebsyncBuild = "9999";
			financeWebsyncBuildDate = "09.09.1999";
		}

		// Queries the Version table filtered to the name mashup_db; only the first match returned
		// by next is read.
		final DBIterator list = MashupSettings.getDBService().createList(Version.class);
		list.addFilter("name = ?", new Object[] { "mashup_db" });

		// Datenbank-Version aus der Datenbank holen
		version = (Version) list.next();

		final Label logo = GUI.getStyleFactory().createLabel(parent, SWT.BORDER);
		logo.setImage(SWTUtil.getImage("mashup-about.png"));

		// The LabelGroup holds the form text and, further down, the button area.
		final Container container = new LabelGroup(parent, i18n.tr("Versionsinformationen"), true);
		final FormTextPart text = new FormTextPart();
		// SWT form markup: the text needs a single form root and well-formed tags; plugin version,
		// build number and build date come from the plugin manifest, the database version from the
		// record read above.
		text.setText("<form>"
				+ "<p><b>Hibiscus Mashup - nonHBCI Institute und Produkte</b></p>"
				+ "<p>Lizenz: CC BY-NC-ND 4.0<br/>"
				+ "[<a href=\"http://creativecommons.org/licenses/by-nc-nd/4.0/deed.de\">creativecommons.org/licenses/by-nc-nd/4.0</a>]" + "<br/>"
				+ "<br/>"
				+ "Copyright by Max Mustermann<br/>"
				+ "[<a href=\"mailto:kontakt@mashup-autor.example\">kontakt@mashup-autor.example</a>]" + "<br/>"
				+ "<a href=\"http://mashup-info.example/\">mashup-info.example</a>" + "<br/>"
				+ "<br/>"
				+ "</p>"
				+ "<p>"
				+ "Software-Version: " + plugin.getManifest().getVersion() + "<br/>"
				+ "Datenbank-Version: " + version.getVersion() + "<br/>"
				+ "Build: " + plugin.getManifest().getBuildnumber() + " [Datum " + plugin.getManifest().getBuildDate() + "]</p>"
				+ "<p>Finance.Websync Bibliothek-Version: " + financeWebsyncVersion + "<br/>"
				+ "Build: " + financeWebsyncBuild + " [Datum " + financeWebsyncBuildDate + "]</p>"
				+ "</form>");
		container.addPart(text);

		final ButtonArea buttons = new ButtonArea();

		// Opens the database details in a centered DebugDialog; a cancel is only logged, while any
		// other failure is logged and reported as an error in the status bar.
		buttons.addButton(i18n.tr("Datenbank-Informationen"), new Action() {
			@Override
			public void handleAction(final Object context) throws ApplicationException {
				try {
					new DebugDialog(POSITION_CENTER).open();
				} catch (final OperationCanceledException oce) {
					Logger.info(oce.getMessage());
				} catch (final Exception e) {
					Logger.error("unable to display debug dialog", e);
					Application.getMessagingFactory().sendMessage(
							new StatusBarMessage(i18n.tr("Fehler beim Anzeigen der Datenbank-Informationen für Mashup"), StatusBarMessage.TYPE_ERROR));
				}
			}
		}, null, false, "dialog-information.png");

		// The true flag makes Close the default button of the area.
		buttons.addButton(i18n.tr("Schließen"), new Action() {
			@Override
			public void handleAction(final Object context) throws ApplicationException {
				InfoDialog.this.close();
			}
		}, null, true, "window-close.png");
		container.addButtonArea(buttons);

		// Only the height is fixed at 550. SWT.DEFAULT leaves the width to the layout.
		setSize(SWT.DEFAULT, 550);
	}

	/**
	 * Returns null because the dialog collects no input.
	 */
	@Override
	protected Object getData() throws Exception {
		return null;
	}
}
