/*
 * Opens the wizard for creating a non-HBCI account. The wizard starts later on the display thread,
 * so handleAction returns at once and no failure reaches its caller: a user cancel is only logged
 * at info level, and any other error is logged with its stack trace.
 */
package de.lannelor.hibiscus.mashup.gui.action;

import de.lannelor.hibiscus.mashup.gui.wizards.AccountAssistantWizard;
import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;

import org.eclipse.swt.SWT;

/**
 * Öffnet den Assistenten zum Anlegen eines neuen non-HBCI Kontos.
 */
public class AccountAssistant implements Action {

	@Override
	public void handleAction(Object context) throws ApplicationException {
		// Like the "zurück" button of AccountCreator: the wizard runs its own event loop on the UI
		// thread, after the menu handler has returned.
		GUI.getDisplay().asyncExec(() -> {
			try {
				new AccountAssistantWizard(GUI.getShell(), SWT.PRIMARY_MODAL).open();
			} catch (OperationCanceledException oce) {
				Logger.info(oce.getMessage());
			} catch (Exception e) {
				Logger.error("error while opening AccountAssistantWizard dialog", e);
			}
		});
	}
}
