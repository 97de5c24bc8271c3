/*
 * Builds a read-only form listing every .jar in the plugin's lib folder, with title, version and
 * licence from each jar's manifest. The markup is assembled as text for a FormTextPart, so every
 * value taken from files is XML-escaped through xml() before it is inserted.
 */
package de.lannelor.hibiscus.mashup.gui.controller;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.willuhn.jameica.gui.AbstractControl;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.Part;
import de.willuhn.jameica.gui.parts.FormTextPart;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Controller der Lizenzinformationen: listet die Bibliotheken im lib-Ordner des Plugins.
 */
public class LicenseControl extends AbstractControl {

	private Part libList = null;

	/**
	 * ct.
	 * @param view
	 */
	public LicenseControl(AbstractView view) {
		super(view);
	}

	/**
	 * Liefert die Liste der mitgelieferten Bibliotheken (Dateiname, Titel und Version aus dem
	 * Manifest des Jars, soweit vorhanden).
	 * @return Liste der Bibliotheken.
	 */
	public Part getLibList() {
		// The part is cached in libList, so the lib folder is scanned only on the first call; jars
		// added later appear only in a new controller.
		if (libList != null)
			return libList;

		File libDir = new File(Application.getPluginLoader().getManifest(HibiscusMashup.class).getPluginDir(), "lib");
		// listFiles returns null when the folder is missing or unreadable, and the code below
		// reports that case like an empty folder.
		File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));

		StringBuilder buffer = new StringBuilder("<form>");
		buffer.append("<p><b>Hibiscus Mashup</b> enthält die folgenden Bibliotheken (").append(xml(libDir.getAbsolutePath())).append("):</p>");
		if (jars == null || jars.length == 0) {
			buffer.append("<p>Keine Bibliotheken gefunden.</p>");
		} else {
			// Sorting uses File.compareTo, which orders by path name, so the list does not depend
			// on the order the file system returns.
			Arrays.sort(jars);
			for (File jar : jars) {
				buffer.append("<li><b>").append(xml(jar.getName())).append("</b>");
				// try-with-resources closes each jar. An unreadable jar or manifest is only
				// logged, and its entry keeps just the file name, because the closing li is
				// appended after the catch.
				try (JarFile jf = new JarFile(jar)) {
					Manifest mf = jf.getManifest();
					if (mf != null) {
						Attributes a = mf.getMainAttributes();
						// Implementation-* attributes take precedence over Bundle-* ones. A jar
						// with only Bundle-Name and Bundle-Version still shows both, and a jar
						// with neither shows no title or version.
						String title = a.getValue("Implementation-Title") != null ? a.getValue("Implementation-Title") : a.getValue("Bundle-Name");
						String version = a.getValue("Implementation-Version") != null ? a.getValue("Implementation-Version") : a.getValue("Bundle-Version");
						if (title != null)
							buffer.append(" - ").append(xml(title));
						if (version != null)
							buffer.append(", Version ").append(xml(version));
						if (a.getValue("Bundle-License") != null)
							buffer.append("<br/>Lizenz: ").append(xml(a.getValue("Bundle-License")));
					}
				} catch (Exception e) {
					Logger.warn("unable to read manifest of " + jar + ": " + e.getMessage());
				}
				buffer.append("</li>");
			}
		}
		buffer.append("</form>");

		libList = new FormTextPart(buffer.toString());
		return libList;
	}

	/**
	 * Escapes by XML 1.0 rules, so "a&b.jar" becomes "a&amp;b.jar", and names containing markup
	 * characters cannot break the form text.
	 */
	private static String xml(String s) {
		return StringEscapeUtils.escapeXml10(s);
	}
}
