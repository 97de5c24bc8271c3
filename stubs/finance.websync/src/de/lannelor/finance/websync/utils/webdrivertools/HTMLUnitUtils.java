/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): saves the page open in
 * an HtmlUnit WebClient, written from the project's callers.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import de.lannelor.finance.websync.standin.Callbacks;

public class HTMLUnitUtils {

	/**
	 * Saves the current page with its images and style sheets (HtmlPage.save: the file plus a folder
	 * of the same name) to savePath, e.g. in a folder on the desktop, and tells the user where.
	 */
	public static void saveCurrentPageAsScreenshotArchiv(WebClient webClient, File savePath, String logoPath, String name, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		save(webClient, savePath, name, logger);
		Callbacks.monitor(monitor, "Abbild der aktuellen " + name + "-Seite abgelegt: " + savePath.getParentFile().getAbsolutePath());
	}

	/** Saves the current page like saveCurrentPageAsScreenshotArchiv, e.g. into the support pack folder. */
	public static void saveCurrentPageAsScreenshot(WebClient webClient, File savePath, String logoPath, String name, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		save(webClient, savePath, name, logger);
	}

	private static void save(WebClient webClient, File savePath, String name, Class<?> logger) throws Exception {
		Page page = webClient.getCurrentWindow() == null ? null : webClient.getCurrentWindow().getEnclosedPage();
		if (page == null)
			throw new Exception("Keine " + name + "-Seite geöffnet, die gespeichert werden kann");
		if (savePath.getParentFile() != null)
			savePath.getParentFile().mkdirs();
		if (page instanceof HtmlPage) {
			((HtmlPage) page).save(savePath);
		} else {
			try (InputStream in = page.getWebResponse().getContentAsStream()) {
				Files.copy(in, savePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Callbacks.log(logger, "info", "Seite " + page.getUrl() + " gespeichert: " + savePath.getAbsolutePath());
	}
}
