/*
 * Opens the info dialog centred: a user cancel is only logged, while any other failure is logged
 * with its stack trace and turned into an ApplicationException with a fixed message for the user.
 */
package de.lannelor.hibiscus.mashup.gui.action;

import de.lannelor.hibiscus.mashup.gui.dialogs.info.InfoDialog;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.dialogs.AbstractDialog;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

/**
 * Zeigt den Info-Dialog zu Hibiscus Mashup.
 */
public class Info implements Action {

	@Override
	public void handleAction(Object context) throws ApplicationException {
		try {
			new InfoDialog(AbstractDialog.POSITION_CENTER).open();
		} catch (OperationCanceledException oce) {
			Logger.info(oce.getMessage());
		} catch (Exception e) {
			Logger.error("unable to display info dialog", e);
			throw new ApplicationException("Fehler beim Anzeigen der Informationen zu Hibiscus Mashup");
		}
	}
}
