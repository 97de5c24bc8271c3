/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here). Shared helper of the
 * stand-in version checks in utils.check: it reads the installed version of a library or program
 * and compares it with the minimum the caller gives.
 */
package de.lannelor.finance.websync.standin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Versions {

	private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)+");

	private Versions() {
	}

	/**
	 * Version of the library that holds the class: the package's Implementation-Version, else the
	 * jar manifest (Implementation-Version, Bundle-Version, Selenium-Version), else the number in the
	 * jar file name. null when the class is not on the class path or no version is found.
	 */
	public static String ofLibrary(String className) {
		Class<?> c;
		try {
			c = Class.forName(className, false, Versions.class.getClassLoader());
		} catch (Throwable e) {
			return null;
		}
		if (c.getPackage() != null && c.getPackage().getImplementationVersion() != null)
			return c.getPackage().getImplementationVersion();
		File jar;
		try {
			jar = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
		if (jar.isFile()) {
			try (JarFile jf = new JarFile(jar)) {
				Manifest mf = jf.getManifest();
				if (mf != null) {
					for (String key : new String[] { "Implementation-Version", "Bundle-Version" }) {
						String v = mf.getMainAttributes().getValue(key);
						if (v != null && NUMBER.matcher(v).find())
							return v;
					}
					if (mf.getAttributes("Build-Info") != null && mf.getAttributes("Build-Info").getValue("Selenium-Version") != null)
						return mf.getAttributes("Build-Info").getValue("Selenium-Version");
				}
			} catch (Exception e) {
				// no manifest
			}
		}
		return number(jar.getName());
	}

	/** Version printed by "program --version", or null when the program is missing or says none. */
	public static String ofProgram(String path) {
		if (path == null || !new File(path).canExecute())
			return null;
		try {
			Process p = new ProcessBuilder(path, "--version").redirectErrorStream(true).start();
			String out;
			try (InputStream in = p.getInputStream()) {
				out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			p.waitFor(30, TimeUnit.SECONDS);
			return number(out);
		} catch (Exception e) {
			return null;
		}
	}

	/** The first dotted number in the text, or null. */
	public static String number(String text) {
		if (text == null)
			return null;
		Matcher m = NUMBER.matcher(text);
		return m.find() ? m.group() : null;
	}

	/** Compares dotted versions numerically part by part; missing parts count as 0. */
	public static int compare(String a, String b) {
		String[] x = number(a) == null ? new String[0] : number(a).split("\\.");
		String[] y = number(b) == null ? new String[0] : number(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0;
			long q = i < y.length ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return Long.compare(p, q);
		}
		return 0;
	}

	/**
	 * Logs the version found and throws when it is missing ("... ist nicht installiert") or below
	 * the minimum ("... ist veraltet").
	 */
	public static void check(String name, String installed, String minimum, Class<?> logger, Class<?> monitor) throws Exception {
		if (installed == null) {
			String msg = name + " ist nicht installiert! Benötigt wird mindestens Version " + minimum + ".";
			Callbacks.log(logger, "error", msg);
			Callbacks.monitor(monitor, "Fehler: " + msg);
			throw new Exception(msg);
		}
		if (compare(installed, minimum) < 0) {
			String msg = "Die installierte Version " + installed + " von " + name + " ist veraltet! Benötigt wird mindestens Version " + minimum + ".";
			Callbacks.log(logger, "error", msg);
			Callbacks.monitor(monitor, "Fehler: " + msg);
			throw new Exception(msg);
		}
		Callbacks.log(logger, "info", name + "-Version: " + installed + " (mindestens " + minimum + ") OK");
		Callbacks.monitor(monitor, name + "-Version: " + installed);
	}

	/** The path from the system property when that file exists, else the given default. */
	public static String path(String property, String fallback) {
		String p = System.getProperty(property);
		return p != null && new File(p).isFile() ? p : fallback;
	}
}
