/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): Selenium helpers
 * (screenshots, snapshots, waits, quit), written from the project's callers.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

import de.lannelor.finance.websync.standin.Callbacks;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.SysUtils;

public class SeleniumUtils {

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/** Ends the browser and its driver; a missing driver is no error. */
	public static void quitBrowserDriver(WebDriver webDriver, Class<?> logger) {
		if (webDriver == null)
			return;
		webDriver.quit();
		Callbacks.log(logger, "debug", "Browser und WebDriver beendet");
	}

	/** Saves a PNG screenshot of the browser window on the desktop (".png" is added when missing). */
	public static void takeErrorScreenshotOnDesktop(WebDriver webDriver, Class<?> logger, Class<?> monitor, Class<?> dialogs, String logoPath, String name, String fileName) throws Exception {
		File target = new File(FileSysUtils.getUsersDesktop() + withSuffix(fileName, ".png"));
		screenshot(webDriver, target);
		Callbacks.log(logger, "info", "Screenshot des " + name + "-Fehlers abgelegt: " + target.getAbsolutePath());
		Callbacks.monitor(monitor, "Screenshot des Fehlers auf dem Desktop abgelegt: " + target.getName());
	}

	/**
	 * Saves a screenshot (fileName.png) and the page source (fileName.html) of the current page into
	 * the support pack folder SysUtils.SUPPORT_TEMP_PATH.
	 */
	public static void takeSeleniumSnapshot(WebDriver webDriver, Class<?> logger, Class<?> monitor, Class<?> dialogs, String fileName) throws Exception {
		File png = new File(SysUtils.SUPPORT_TEMP_PATH + withSuffix(fileName, ".png"));
		screenshot(webDriver, png);
		File html = new File(SysUtils.SUPPORT_TEMP_PATH + fileName.replaceAll("\\.png$", "") + ".html");
		String source = "<!-- " + webDriver.getCurrentUrl() + " -->\n" + webDriver.getPageSource();
		Files.write(html.toPath(), source.getBytes(StandardCharsets.UTF_8));
		Callbacks.log(logger, "info", "Selenium-Snapshot abgelegt: " + png.getAbsolutePath() + ", " + html.getName());
		Callbacks.monitor(monitor, "Selenium-Snapshot für das Support-Paket erstellt");
	}

	/**
	 * Waits (at most 30 s) until the document is loaded, then until the URL contains urlPart and the
	 * page source contains text, where these are not empty. With printWaiting each step is logged.
	 */
	public static void waitForPageLoading(WebDriver webDriver, String urlPart, String text, boolean printWaiting, Class<?> logger) {
		WebDriverWait wait = new WebDriverWait(webDriver, TIMEOUT);
		if (printWaiting)
			Callbacks.log(logger, "debug", "Warte auf das Laden der Seite " + webDriver.getCurrentUrl());
		wait.until(d -> "complete".equals(((JavascriptExecutor) d).executeScript("return document.readyState")));
		if (urlPart != null && !urlPart.isEmpty()) {
			wait.until(d -> d.getCurrentUrl().contains(urlPart));
			if (printWaiting)
				Callbacks.log(logger, "debug", "Adresse enthält " + urlPart);
		}
		if (text != null && !text.isEmpty()) {
			wait.until(d -> d.getPageSource().contains(text));
			if (printWaiting)
				Callbacks.log(logger, "debug", "Seite enthält " + text);
		}
		if (printWaiting)
			Callbacks.log(logger, "debug", "Seite geladen: " + webDriver.getCurrentUrl());
	}

	/** Waits (at most 30 s) until the document is loaded and jQuery, where present, has no open requests. */
	public static boolean waitForJSandJQueryToLoad(WebDriver webDriver) {
		WebDriverWait wait = new WebDriverWait(webDriver, TIMEOUT);
		return wait.until(d -> {
			JavascriptExecutor js = (JavascriptExecutor) d;
			return "complete".equals(js.executeScript("return document.readyState"))
					&& Boolean.TRUE.equals(js.executeScript("return (typeof jQuery === 'undefined') || jQuery.active == 0"));
		});
	}

	private static void screenshot(WebDriver webDriver, File target) throws Exception {
		byte[] png = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.BYTES);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), png);
	}

	private static String withSuffix(String fileName, String suffix) {
		return fileName.toLowerCase().endsWith(suffix) ? fileName : fileName + suffix;
	}
}
