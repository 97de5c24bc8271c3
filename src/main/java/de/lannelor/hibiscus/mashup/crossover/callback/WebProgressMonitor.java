/*
 * Every call looks up the current session's ProgressMonitor afresh through the
 * WebSynchronizeBackend bean, so it reaches whichever synchronisation is running at that moment
 * and holds no state of its own. Text calls fall back to Logger.info when there is no monitor.
 * Percentage setters then do nothing, and the getter reports 0.
 */
package de.lannelor.hibiscus.mashup.crossover.callback;

import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

/**
 * Monitor delegation class: Finance.Websync is handed this class and calls its static methods. They
 * reach the monitor of the running synchronisation, or the log when none runs.
 */
public class WebProgressMonitor {

	/**
	 * Any failure during the lookup, such as an unavailable bean service, is swallowed and treated
	 * like having no session, so callers never see an exception from here.
	 */
	private static ProgressMonitor getMonitor() {
		try {
			BeanService service = Application.getBootLoader().getBootable(BeanService.class);
			SynchronizeSession session = service.get(WebSynchronizeBackend.class).getCurrentSession();
			return session == null ? null : session.getProgressMonitor();
		} catch (Exception e) {
			return null;
		}
	}

	public static void log(String message) {
		ProgressMonitor monitor = getMonitor();
		if (monitor != null)
			monitor.log(message);
		else
			Logger.info(message);
	}

	public static void setStatusText(String text) {
		ProgressMonitor monitor = getMonitor();
		if (monitor != null)
			monitor.setStatusText(text);
		else
			Logger.info(text);
	}

	public static void setPercentComplete(int percent) {
		ProgressMonitor monitor = getMonitor();
		if (monitor != null)
			monitor.setPercentComplete(percent);
	}

	public static void addPercentComplete(int percent) {
		ProgressMonitor monitor = getMonitor();
		if (monitor != null)
			monitor.addPercentComplete(percent);
	}

	public static int getPercentComplete() {
		ProgressMonitor monitor = getMonitor();
		return monitor == null ? 0 : monitor.getPercentComplete();
	}
}
