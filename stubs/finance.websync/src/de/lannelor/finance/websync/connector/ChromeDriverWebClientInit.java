/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): builds a real Selenium
 * ChromeDriver (Chromium) from the callers' arguments. When the system property
 * finance.websync.standin is set, get(url) and navigate().to(url) send bank URLs to the stand-in
 * bank instead (see standin.Reroute).
 */
package de.lannelor.finance.websync.connector;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.UsernameAndPassword;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import de.lannelor.finance.websync.standin.Callbacks;
import de.lannelor.finance.websync.standin.Reroute;
import de.lannelor.finance.websync.standin.Versions;

public class ChromeDriverWebClientInit {

	/** As the long form, without device model and testing profile. */
	public static WebDriver connConfig(boolean acceptUntrustedHttpsCerts, boolean runBehindWebProxyMode, boolean pluginLogMode, Class<?> logger, Class<?> monitor,
			boolean absoluteProxyMode, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
			boolean noProxyForSharedHost, String proxyUsername, String proxyPassword, boolean headless) throws Exception {
		return connConfig(acceptUntrustedHttpsCerts, runBehindWebProxyMode, pluginLogMode, logger, monitor, absoluteProxyMode, httpProxyHost, httpProxyPort,
				httpsProxyHost, httpsProxyPort, noProxyForSharedHost, proxyUsername, proxyPassword, headless, "", "");
	}

	/**
	 * A ChromeDriver for Chromium (chromium.binary.path, else /usr/bin/chromium) driven by chromedriver
	 * (chromedriver.binary.path, else /usr/bin/chromedriver) with a fresh profile folder that quit()
	 * removes.
	 *
	 * @param acceptUntrustedHttpsCerts accept any certificate (needed behind the BrowserUp proxy)
	 * @param runBehindWebProxyMode     the proxy arguments are applied
	 * @param pluginLogMode             chromedriver writes a verbose log to chromedriver.logfile.path
	 * @param absoluteProxyMode         the system's proxy is used (Chromium's own default) instead of the hosts given
	 * @param noProxyForSharedHost      hosts without a dot go direct
	 * @param proxyUsername             answers proxy log-in requests together with proxyPassword
	 * @param deviceModel               Chrome device name for mobile emulation ("" none)
	 * @param testingProfile            profile folder name inside the fresh user data folder ("" default), passed as it is
	 */
	public static WebDriver connConfig(boolean acceptUntrustedHttpsCerts, boolean runBehindWebProxyMode, boolean pluginLogMode, Class<?> logger, Class<?> monitor,
			boolean absoluteProxyMode, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
			boolean noProxyForSharedHost, String proxyUsername, String proxyPassword, boolean headless, String deviceModel, String testingProfile) throws Exception {
		Callbacks.monitor(monitor, "Initialisiere ChromeDriver ...");
		Path profile = Files.createTempDirectory("websync-chrome-");
		ChromeOptions options = new ChromeOptions();
		options.setBinary(Versions.path("chromium.binary.path", "/usr/bin/chromium"));
		if (headless)
			options.addArguments("--headless=new");
		options.addArguments("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-background-networking", "--disable-component-update",
				"--disable-sync", "--no-first-run", "--window-size=1280,1024", "--user-data-dir=" + profile);
		if (testingProfile != null && !testingProfile.isEmpty())
			options.addArguments("--profile-directory=" + testingProfile);
		if (deviceModel != null && !deviceModel.isEmpty())
			options.setExperimentalOption("mobileEmulation", Map.of("deviceName", deviceModel));
		if (acceptUntrustedHttpsCerts) {
			options.setAcceptInsecureCerts(true);
			options.addArguments("--ignore-certificate-errors");
		}
		if (runBehindWebProxyMode && !absoluteProxyMode) {
			List<String> servers = new ArrayList<>();
			if (httpProxyHost != null && !httpProxyHost.trim().isEmpty() && httpProxyPort > 0)
				servers.add("http=" + loopback(httpProxyHost) + ":" + httpProxyPort);
			if (httpsProxyHost != null && !httpsProxyHost.trim().isEmpty() && httpsProxyPort > 0)
				servers.add("https=" + loopback(httpsProxyHost) + ":" + httpsProxyPort);
			if (!servers.isEmpty()) {
				options.addArguments("--proxy-server=" + String.join(";", servers));
				List<String> bypass = new ArrayList<>();
				// a proxy on this machine (BrowserUp) also sees the requests to the stand-in bank
				if (String.join(";", servers).contains("=127.0.0.1:"))
					bypass.add("<-loopback>");
				if (noProxyForSharedHost)
					bypass.add("<local>");
				if (!bypass.isEmpty())
					options.addArguments("--proxy-bypass-list=" + String.join(";", bypass));
				Callbacks.log(logger, "debug", "ChromeDriver Proxy: " + servers);
			}
		}

		ChromeDriverService.Builder service = new ChromeDriverService.Builder()
				.usingDriverExecutable(new File(Versions.path("chromedriver.binary.path", "/usr/bin/chromedriver"))).usingAnyFreePort();
		String logFile = System.getProperty("chromedriver.logfile.path");
		if (pluginLogMode && logFile != null)
			service.withLogFile(new File(logFile)).withVerbose(true);

		ReroutedChromeDriver driver;
		try {
			driver = new ReroutedChromeDriver(service.build(), options, profile);
		} catch (RuntimeException e) {
			FileUtils.deleteQuietly(profile.toFile());
			throw e;
		}
		if (proxyUsername != null && !proxyUsername.isEmpty())
			driver.register(UsernameAndPassword.of(proxyUsername, proxyPassword));
		Callbacks.log(logger, "info", "ChromeDriver gestartet: " + driver.getCapabilities().getBrowserName() + " " + driver.getCapabilities().getBrowserVersion()
				+ (headless ? " (headless)" : "") + (Reroute.active() ? ", Bank-Adressen gehen zur Stand-in-Bank " + Reroute.base() : ""));
		return driver;
	}

	private static String loopback(String host) {
		return host.trim().equalsIgnoreCase("localhost") ? "127.0.0.1" : host.trim();
	}

	/**
	 * Options whose addCookie drops the cookie's domain while rerouting, so a cookie meant for the
	 * bank's domain lands on the stand-in bank's page that is open instead.
	 */
	static WebDriver.Options reroutedOptions(WebDriver.Options options) {
		if (!Reroute.active())
			return options;
		return (WebDriver.Options) Proxy.newProxyInstance(WebDriver.Options.class.getClassLoader(), new Class<?>[] { WebDriver.Options.class }, (proxy, method, args) -> {
			if (method.getName().equals("addCookie") && args[0] instanceof Cookie && ((Cookie) args[0]).getDomain() != null) {
				Cookie c = (Cookie) args[0];
				args = new Object[] { new Cookie.Builder(c.getName(), c.getValue()).path(c.getPath()).expiresOn(c.getExpiry()).isSecure(c.isSecure())
						.isHttpOnly(c.isHttpOnly()).sameSite(c.getSameSite()).build() };
			}
			try {
				return method.invoke(options, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** ChromeDriver that reroutes get() (and so navigate().to()) and removes its profile folder on quit(). */
	private static class ReroutedChromeDriver extends ChromeDriver {

		private final Path profile;

		ReroutedChromeDriver(ChromeDriverService service, ChromeOptions options, Path profile) {
			super(service, options);
			this.profile = profile;
		}

		@Override
		public void get(String url) {
			super.get(Reroute.reroute(url));
		}

		@Override
		public Options manage() {
			return reroutedOptions(super.manage());
		}

		@Override
		public void quit() {
			try {
				super.quit();
			} finally {
				FileUtils.deleteQuietly(profile.toFile());
			}
		}
	}
}
