/*
 * Hands a URI to the system's default program through SWT's Program.launch, queued on the display
 * thread so it can be called from any thread. The call only logs and never reports a launch
 * failure back.
 */
package de.lannelor.hibiscus.mashup.gui.action;

import de.willuhn.jameica.gui.GUI;
import de.willuhn.logging.Logger;

import java.net.URI;

import org.eclipse.swt.program.Program;

/**
 * Öffnet eine Adresse im Browser des Systems.
 */
public class BrowseURL {

	/**
	 * Öffnet die Adresse im Browser des Systems.
	 * 
	 * @param uri die Adresse.
	 */
	public static void browse(URI uri) {
		Logger.info("open in system browser: " + uri);
		GUI.getDisplay().asyncExec(() -> Program.launch(uri.toString()));
	}
}
