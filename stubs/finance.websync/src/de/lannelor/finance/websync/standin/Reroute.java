/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here). Shared helper of the
 * stand-in engines: when the system property "finance.websync.standin" names the stand-in bank
 * (e.g. http://127.0.0.1:8099), a bank URL is sent there instead, keeping the bank's host as the
 * first path segment: https://service.barclays.de/x?y -> http://127.0.0.1:8099/service.barclays.de/x?y
 */
package de.lannelor.finance.websync.standin;

import java.net.URI;

public final class Reroute {

	/** Name of the system property that holds the base URL of the stand-in bank. */
	public static final String PROPERTY = "finance.websync.standin";

	private Reroute() {
	}

	/** Base URL of the stand-in bank without trailing slash, or null when rerouting is off. */
	public static String base() {
		String base = System.getProperty(PROPERTY);
		if (base == null || base.trim().isEmpty())
			return null;
		base = base.trim();
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/** true when the system property is set. */
	public static boolean active() {
		return base() != null;
	}

	/**
	 * The URL the engine must load instead of the given one. Returned unchanged: null, anything when
	 * rerouting is off, URLs that are not http(s), URLs already going to the stand-in base and URLs
	 * of a loopback host (those are not bank URLs).
	 */
	public static String reroute(String url) {
		String base = base();
		if (url == null || base == null)
			return url;
		String u = url.trim();
		if (u.startsWith(base + "/") || u.equals(base))
			return url;
		String lower = u.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
			return url;
		URI uri;
		try {
			uri = URI.create(u);
		} catch (IllegalArgumentException e) {
			return url;
		}
		String host = uri.getHost();
		if (host == null || isLoopback(host))
			return url;
		StringBuilder target = new StringBuilder(base).append('/').append(host.toLowerCase());
		String path = uri.getRawPath();
		target.append(path == null || path.isEmpty() ? "/" : path);
		if (uri.getRawQuery() != null)
			target.append('?').append(uri.getRawQuery());
		if (uri.getRawFragment() != null)
			target.append('#').append(uri.getRawFragment());
		return target.toString();
	}

	private static boolean isLoopback(String host) {
		String h = host.toLowerCase();
		return h.equals("localhost") || h.startsWith("127.") || h.equals("[::1]") || h.equals("::1");
	}
}
