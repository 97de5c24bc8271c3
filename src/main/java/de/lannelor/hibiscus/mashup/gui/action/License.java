/*
 * Switches the main window to the License view class in the views package, not to this action of
 * the same simple name, without a context object.
 */
package de.lannelor.hibiscus.mashup.gui.action;

import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.util.ApplicationException;

/**
 * Öffnet die Lizenzinformationen von Hibiscus Mashup.
 */
public class License implements Action {

	@Override
	public void handleAction(Object context) throws ApplicationException {
		GUI.startView(de.lannelor.hibiscus.mashup.gui.views.License.class, null);
	}
}
