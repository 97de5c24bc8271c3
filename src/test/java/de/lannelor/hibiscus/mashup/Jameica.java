package de.lannelor.hibiscus.mashup;

import de.willuhn.jameica.gui.GUI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Starts Jameica with Hibiscus and the packed plug-ins (target/plugins) once per test run, as the
 * README's start command does: the plug-ins sit in the user plugin dir of a fresh work dir.
 */
public final class Jameica {

	private static Path workDir;

	private Jameica() {
	}

	/** Boots Jameica (once) and returns its work dir. */
	public static synchronized Path start() throws Exception {
		if (workDir != null)
			return workDir;
		Path base = Path.of(System.getProperty("basedir", "."));
		Path work = Files.createTempDirectory("mashup-test");
		FileUtils.copyDirectory(base.resolve("target/plugins").toFile(), work.resolve("plugins").toFile());
		Thread t = new Thread(() -> {
			try {
				de.willuhn.jameica.Main.main(new String[] { "-f", work.toString(), "-p", "test" });
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "jameica");
		t.setDaemon(true);
		t.start();
		long until = System.currentTimeMillis() + 180_000;
		// Jameica's boot is not thread-safe: touch Application only after the GUI opened its shell.
		Path log = work.resolve("jameica.log");
		while (!(Files.exists(log) && Files.readString(log, StandardCharsets.ISO_8859_1).contains("open shell"))) {
			if (System.currentTimeMillis() > until)
				throw new IllegalStateException("Jameica did not start, see " + work + File.separator + "jameica.log");
			Thread.sleep(250);
		}
		Thread.sleep(2000);
		workDir = work;
		return work;
	}

	/** Runs the code on the UI thread and waits for it. */
	public static void sync(Runnable r) {
		GUI.getDisplay().syncExec(r);
	}
}
