/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): builds a real HtmlUnit
 * WebClient from the callers' arguments. When the system property finance.websync.standin is set,
 * every request for a bank URL goes to the stand-in bank instead (see standin.Reroute).
 */
package de.lannelor.finance.websync.connector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;

import org.htmlunit.AjaxController;
import org.htmlunit.BrowserVersion;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.ProxyConfig;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;

import de.lannelor.finance.websync.standin.Callbacks;
import de.lannelor.finance.websync.standin.Reroute;

public class HtmlUnitWebClientInit {

	/**
	 * A WebClient with the given options. ActiveX emulation does not exist in HtmlUnit 4 and the
	 * base64 script options are not part of the stand-in: both are only logged.
	 *
	 * @param printDebug        each request URL is printed to System.out
	 * @param javaScript        JavaScript enabled
	 * @param cookies           cookies enabled
	 * @param activeX           ActiveXObject emulation (not in HtmlUnit 4)
	 * @param css               CSS enabled
	 * @param ajaxBlocking      the page waits for Ajax calls started from its own thread (NicelyResynchronizingAjaxController)
	 * @param ajaxSynchron      every Ajax call is made synchronous
	 * @param geolocation       geolocation enabled
	 * @param sysProxy          use the system's proxy
	 * @param httpProxyHost     http proxy host ("" or null: none)
	 * @param httpsProxyHost    https proxy host (taken before the http proxy; HtmlUnit has one proxy)
	 * @param base64Encode      base64 encoded advanced web sync data (not in the stand-in)
	 */
	public static WebClient connConfig(boolean printDebug, boolean javaScript, boolean cookies, boolean activeX, boolean css, boolean ajaxBlocking, boolean ajaxSynchron, boolean geolocation,
			Class<?> logger, Class<?> monitor, boolean sysProxy, String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort,
			boolean base64Encode, String base64Package, String base64Engine) throws Exception {
		Callbacks.monitor(monitor, "Initialisiere HtmlUnit WebClient ...");
		WebClient webClient = new WebClient(BrowserVersion.BEST_SUPPORTED);
		webClient.getOptions().setJavaScriptEnabled(javaScript);
		webClient.getCookieManager().setCookiesEnabled(cookies);
		webClient.getOptions().setCssEnabled(css);
		webClient.getOptions().setGeolocationEnabled(geolocation);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		webClient.getOptions().setRedirectEnabled(true);
		webClient.getOptions().setTimeout(60000);
		if (ajaxSynchron) {
			webClient.setAjaxController(new AjaxController() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean processSynchron(HtmlPage page, WebRequest request, boolean async) {
					return true;
				}
			});
		} else if (ajaxBlocking) {
			webClient.setAjaxController(new NicelyResynchronizingAjaxController());
		}
		if (activeX)
			Callbacks.log(logger, "debug", "ActiveXObject-Emulation gibt es in HtmlUnit 4 nicht mehr");
		if (base64Encode)
			Callbacks.log(logger, "warn", "Base64-Optionen werden vom Stand-in nicht unterstützt");

		ProxyConfig proxy = proxyConfig(sysProxy, httpProxyHost, httpProxyPort, httpsProxyHost, httpsProxyPort);
		if (proxy != null) {
			proxy.addHostsToProxyBypass("^(localhost|127\\..*|\\[::1\\])$");
			webClient.getOptions().setProxyConfig(proxy);
			Callbacks.log(logger, "debug", "HtmlUnit Proxy: " + proxy.getProxyHost() + ":" + proxy.getProxyPort());
		}

		if (printDebug || Reroute.active()) {
			new WebConnectionWrapper(webClient) {
				@Override
				public WebResponse getResponse(WebRequest request) throws IOException {
					String url = request.getUrl().toExternalForm();
					String target = Reroute.reroute(url);
					if (!target.equals(url))
						request.setUrl(new URL(target));
					if (printDebug)
						System.out.println("HtmlUnit " + request.getHttpMethod() + " " + target);
					return super.getResponse(request);
				}
			};
			if (Reroute.active())
				Callbacks.log(logger, "info", "HtmlUnit: Bank-Adressen werden zur Stand-in-Bank " + Reroute.base() + " umgeleitet");
		}
		return webClient;
	}

	private static ProxyConfig proxyConfig(boolean sysProxy, String httpHost, int httpPort, String httpsHost, int httpsPort) {
		if (sysProxy) {
			for (Proxy p : ProxySelector.getDefault().select(URI.create("https://bank.invalid/"))) {
				if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					InetSocketAddress a = (InetSocketAddress) p.address();
					return new ProxyConfig(a.getHostString(), a.getPort(), "http");
				}
			}
			return null;
		}
		if (httpsHost != null && !httpsHost.trim().isEmpty() && httpsPort > 0)
			return new ProxyConfig(httpsHost.trim(), httpsPort, "http");
		if (httpHost != null && !httpHost.trim().isEmpty() && httpPort > 0)
			return new ProxyConfig(httpHost.trim(), httpPort, "http");
		return null;
	}
}
