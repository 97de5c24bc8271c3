/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): starts a real BrowserUp
 * proxy (bound to the loopback address) from the callers' arguments. The browser is then pointed at
 * it (host localhost, port getPort()).
 */
package de.lannelor.finance.websync.connector;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.BrowserUpProxyServer;
import com.browserup.bup.proxy.CaptureType;
import com.browserup.bup.proxy.auth.AuthType;

import de.lannelor.finance.websync.standin.Callbacks;

public class BrowserUpProxyInit {

	/**
	 * A started proxy that trusts every server and records the traffic (headers, cookies, text
	 * content) in a HAR that is already begun, so the caller can read it with getHar().
	 *
	 * @param debugHarLog     every HAR entry is also logged (debug)
	 * @param newHarEntries   a new HAR page is begun for each entry logged
	 * @param sysProxy        the upstream proxy is the system's
	 * @param customAuth      the upstream proxy wants login/password (basic)
	 */
	public static BrowserUpProxy connConfig(boolean debugHarLog, boolean newHarEntries, Class<?> logger, Class<?> monitor, boolean sysProxy,
			String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort, boolean customAuth, String login, String password) throws Exception {
		Callbacks.monitor(monitor, "Starte BrowserUp-Proxy ...");
		BrowserUpProxyServer proxy = new BrowserUpProxyServer();
		proxy.setTrustAllServers(true);
		InetSocketAddress upstream = upstream(sysProxy, httpProxyHost, httpProxyPort, httpsProxyHost, httpsProxyPort);
		if (upstream != null) {
			proxy.setChainedProxy(upstream);
			proxy.setChainedProxyNonProxyHosts(Arrays.asList("localhost", "127.0.0.1"));
			if (customAuth)
				proxy.chainedProxyAuthorization(login, password, AuthType.BASIC);
			Callbacks.log(logger, "debug", "BrowserUp-Proxy nutzt den Proxy " + upstream);
		}
		proxy.enableHarCaptureTypes(CaptureType.REQUEST_HEADERS, CaptureType.REQUEST_COOKIES, CaptureType.REQUEST_CONTENT, CaptureType.RESPONSE_HEADERS,
				CaptureType.RESPONSE_COOKIES, CaptureType.RESPONSE_CONTENT);
		if (debugHarLog) {
			proxy.addResponseFilter((response, contents, messageInfo) -> {
				Callbacks.log(logger, "debug", "BrowserUp-Proxy: " + response.status() + " " + messageInfo.getOriginalUrl());
				if (newHarEntries)
					proxy.newPage(messageInfo.getOriginalUrl());
			});
		}
		proxy.newHar();
		proxy.start(0, InetAddress.getLoopbackAddress());
		Callbacks.log(logger, "info", "BrowserUp-Proxy gestartet auf Port " + proxy.getPort());
		return proxy;
	}

	private static InetSocketAddress upstream(boolean sysProxy, String httpHost, int httpPort, String httpsHost, int httpsPort) {
		if (sysProxy) {
			for (Proxy p : ProxySelector.getDefault().select(URI.create("https://bank.invalid/"))) {
				if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress)
					return (InetSocketAddress) p.address();
			}
			return null;
		}
		if (httpsHost != null && !httpsHost.trim().isEmpty() && httpsPort > 0)
			return new InetSocketAddress(httpsHost.trim(), httpsPort);
		if (httpHost != null && !httpHost.trim().isEmpty() && httpPort > 0)
			return new InetSocketAddress(httpHost.trim(), httpPort);
		return null;
	}
}
