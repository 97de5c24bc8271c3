/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): builds a real Selenium
 * FirefoxDriver from the callers' arguments (used on 32-bit Linux only). When the system property
 * finance.websync.standin is set, get(url) and navigate().to(url) send bank URLs to the stand-in
 * bank instead (see standin.Reroute).
 */
package de.lannelor.finance.websync.connector;

import java.io.File;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.firefox.ProfilesIni;

import de.lannelor.finance.websync.standin.Callbacks;
import de.lannelor.finance.websync.standin.Reroute;
import de.lannelor.finance.websync.standin.Versions;

public class GeckoDriverWebClientInit {

	/** As the long form, without device model and testing profile. */
	public static WebDriver connConfig(boolean acceptUntrustedHttpsCerts, boolean runBehindWebProxyMode, boolean pluginLogMode, Class<?> logger, Class<?> monitor,
			boolean absoluteProxyMode, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
			boolean noProxyForSharedHost, String proxyUsername, String proxyPassword, boolean headless) throws Exception {
		return connConfig(acceptUntrustedHttpsCerts, runBehindWebProxyMode, pluginLogMode, logger, monitor, absoluteProxyMode, httpProxyHost, httpProxyPort,
				httpsProxyHost, httpsProxyPort, noProxyForSharedHost, proxyUsername, proxyPassword, headless, "", "");
	}

	/**
	 * A FirefoxDriver for Firefox (firefox.binary.path, else /usr/bin/firefox-esr or /usr/bin/firefox)
	 * driven by geckodriver (webdriver.gecko.driver, else /usr/bin/geckodriver). The arguments mean the
	 * same as in ChromeDriverWebClientInit; testingProfile names a Firefox profile of the user (passed
	 * as it is), deviceModel has no Firefox counterpart and proxy credentials cannot be handed to
	 * Firefox: both are only logged.
	 */
	public static WebDriver connConfig(boolean acceptUntrustedHttpsCerts, boolean runBehindWebProxyMode, boolean pluginLogMode, Class<?> logger, Class<?> monitor,
			boolean absoluteProxyMode, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
			boolean noProxyForSharedHost, String proxyUsername, String proxyPassword, boolean headless, String deviceModel, String testingProfile) throws Exception {
		Callbacks.monitor(monitor, "Initialisiere GeckoDriver ...");
		FirefoxOptions options = new FirefoxOptions();
		String binary = Versions.path("firefox.binary.path", new File("/usr/bin/firefox-esr").isFile() ? "/usr/bin/firefox-esr" : "/usr/bin/firefox");
		if (new File(binary).isFile())
			options.setBinary(binary);
		if (testingProfile != null && !testingProfile.isEmpty()) {
			FirefoxProfile profile = new ProfilesIni().getProfile(testingProfile);
			if (profile != null)
				options.setProfile(profile);
			else
				Callbacks.log(logger, "warn", "Firefox-Profil nicht gefunden: " + testingProfile);
		}
		if (headless)
			options.addArguments("-headless");
		options.addArguments("-width=1280", "-height=1024");
		options.setAcceptInsecureCerts(acceptUntrustedHttpsCerts);
		if (deviceModel != null && !deviceModel.isEmpty())
			Callbacks.log(logger, "debug", "Firefox kennt keine Geräte-Emulation: " + deviceModel);
		if (runBehindWebProxyMode) {
			if (absoluteProxyMode) {
				options.addPreference("network.proxy.type", 5);
			} else if ((httpProxyHost != null && !httpProxyHost.trim().isEmpty()) || (httpsProxyHost != null && !httpsProxyHost.trim().isEmpty())) {
				options.addPreference("network.proxy.type", 1);
				if (httpProxyHost != null && !httpProxyHost.trim().isEmpty()) {
					options.addPreference("network.proxy.http", httpProxyHost.trim());
					options.addPreference("network.proxy.http_port", httpProxyPort);
				}
				if (httpsProxyHost != null && !httpsProxyHost.trim().isEmpty()) {
					options.addPreference("network.proxy.ssl", httpsProxyHost.trim());
					options.addPreference("network.proxy.ssl_port", httpsProxyPort);
				}
				// a proxy on this machine (BrowserUp) also sees the requests to the stand-in bank
				if ("localhost".equalsIgnoreCase(String.valueOf(httpProxyHost).trim()) || String.valueOf(httpProxyHost).trim().startsWith("127."))
					options.addPreference("network.proxy.allow_hijacking_localhost", true);
				if (noProxyForSharedHost)
					options.addPreference("network.proxy.no_proxies_on", "<local>");
				if (proxyUsername != null && !proxyUsername.isEmpty())
					Callbacks.log(logger, "warn", "Proxy-Anmeldedaten können Firefox nicht übergeben werden");
			} else {
				options.addPreference("network.proxy.type", 0);
			}
		}

		GeckoDriverService.Builder service = new GeckoDriverService.Builder()
				.usingDriverExecutable(new File(Versions.path("webdriver.gecko.driver", "/usr/bin/geckodriver"))).usingAnyFreePort();
		String logFile = System.getProperty("geckodriver.logfile.path");
		if (pluginLogMode && logFile != null)
			service.withLogFile(new File(logFile));

		WebDriver driver = new ReroutedFirefoxDriver(service.build(), options);
		Callbacks.log(logger, "info", "GeckoDriver gestartet" + (headless ? " (headless)" : "")
				+ (Reroute.active() ? ", Bank-Adressen gehen zur Stand-in-Bank " + Reroute.base() : ""));
		return driver;
	}

	/** FirefoxDriver that reroutes get() (and so navigate().to()). */
	private static class ReroutedFirefoxDriver extends FirefoxDriver {

		ReroutedFirefoxDriver(GeckoDriverService service, FirefoxOptions options) {
			super(service, options);
		}

		@Override
		public void get(String url) {
			super.get(Reroute.reroute(url));
		}

		@Override
		public Options manage() {
			return ChromeDriverWebClientInit.reroutedOptions(super.manage());
		}
	}
}
