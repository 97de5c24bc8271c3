/*
 * Test helper that boots a real Jameica with the packed plugins once per JVM and then lets tests
 * drive its dialogs. start copies target/plugins into a temporary work directory and starts the
 * bank process from stubs. It then runs Jameica's main in a daemon thread and polls jameica.log
 * until the shell is open, caching the work directory for later calls. answer runs a background
 * thread that finds each new dialog on the UI thread, fills in its first editable text field, and
 * presses the first matching button. It waits until that dialog closes before handling the next
 * answer.
 */
package de.lannelor.hibiscus.mashup;

import de.willuhn.jameica.gui.GUI;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Starts Jameica with Hibiscus and the packed plug-ins (target/plugins) once per test run, as the
 * README's start command does: the plug-ins sit in the user plugin dir of a fresh work dir.
 */
public final class Jameica {

	/**
	 * Set only after a successful boot, so it also marks whether start has already run.
	 */
	private static Path workDir;
	private static Path bankData;

	private Jameica() {
	}

	/** Boots Jameica (once) and returns its work dir. */
	public static synchronized Path start() throws Exception {
		// Later calls return at once. After a failed start this stays null, so the next call
		// starts over in a new temporary directory.
		if (workDir != null)
			return workDir;
		Path base = Path.of(System.getProperty("basedir", "."));
		Path work = Files.createTempDirectory("mashup-test");
		FileUtils.copyDirectory(base.resolve("target/plugins").toFile(), work.resolve("plugins").toFile());
		startBank(base, work);
		Thread t = new Thread(() -> {
			try {
				// Runs Jameica's normal entry point with the temporary directory as its work dir;
				// any failure is only printed, and the log wait below then times out.
				de.willuhn.jameica.Main.main(new String[] { "-f", work.toString(), "-p", "test" });
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, "jameica");
		// Daemon, so the Jameica thread does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		long until = System.currentTimeMillis() + 180_000;
		// Jameica's boot is not thread-safe: touch Application only after the GUI opened its shell.
		Path log = work.resolve("jameica.log");
		// ISO-8859-1 maps every byte to a character, so the log can be read whatever its encoding.
		// The loop polls every 250 ms for up to 180 s.
		while (!(Files.exists(log) && Files.readString(log, StandardCharsets.ISO_8859_1).contains("open shell"))) {
			if (System.currentTimeMillis() > until)
				throw new IllegalStateException("Jameica did not start, see " + work + File.separator + "jameica.log");
			Thread.sleep(250);
		}
		Thread.sleep(2000);
		workDir = work;
		return work;
	}

	/** Starts the stand-in bank on a copy of its example data, as the start command does. */
	private static void startBank(Path base, Path work) throws Exception {
		bankData = work.resolve("bank-data.txt");
		Files.copy(base.resolve("stubs/standin-bank/example-data.txt"), bankData);
		int port;
		// Port 0 makes the system choose a free loopback port; the socket is closed again so the
		// bank process can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Process bank = new ProcessBuilder("java", base.resolve("stubs/standin-bank/StandinBank.java").toString(),
				String.valueOf(port), bankData.toString()).redirectErrorStream(true)
				.redirectOutput(work.resolve("bank.log").toFile()).start();
		// Ends the bank process when the test JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(bank::destroy));
		long until = System.currentTimeMillis() + 60_000;
		while (true) {
			// A successful connect means the bank is listening. Failures retry every 200 ms for up
			// to 60 s, and abort at once if the process has exited.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > until || !bank.isAlive())
					throw new IllegalStateException("stand-in bank did not start, see " + work.resolve("bank.log"));
				Thread.sleep(200);
			}
		}
		// Publishes the bank's base URL as a system property inside this JVM.
		System.setProperty("finance.websync.standin", "http://127.0.0.1:" + port);
	}

	/** The stand-in bank's data file of this run. */
	public static Path bankData() {
		return bankData;
	}

	/**
	 * Answers the next dialogs that open, one answer each, as a user would: the answer goes into the
	 * dialog's first text field (none for a null answer), then the first button named in buttons
	 * (e.g. "OK") is pressed. Interrupting the returned thread stops it.
	 */
	public static Thread answer(List<String> answers, String... buttons) {
		Thread t = new Thread(() -> {
			for (String a : answers) {
				// One-element array because the UI lambda cannot assign a local variable of the
				// enclosing thread.
				Shell[] seen = new Shell[1];
				long until = System.currentTimeMillis() + 120_000;
				// Polls the UI every 300 ms for up to 120 s per answer. If no dialog is pressed in
				// that time, the answer is skipped and the loop moves to the next one.
				while (seen[0] == null && System.currentTimeMillis() < until && !Thread.currentThread().isInterrupted()) {
					GUI.getDisplay().syncExec(() -> {
						for (Shell s : GUI.getDisplay().getShells())
							if (s != GUI.getShell() && s.isVisible() && press(s, a, buttons))
								seen[0] = s;
					});
					sleep(300);
				}
				// Waits until the answered dialog is disposed, so the next answer is not sent to
				// the same dialog.
				while (seen[0] != null && !seen[0].isDisposed())
					sleep(100);
			}
		}, "dialog-answers");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static boolean press(Composite c, String answer, String[] buttons) {
		List<Text> texts = new ArrayList<>();
		List<Button> found = new ArrayList<>();
		collect(c, texts, found);
		// Button names are the outer loop, so their order is the priority: with ("OK",
		// "Abbrechen"), OK wins whenever both exist.
		for (String name : buttons)
			for (Button b : found)
				if (b.getText().replace("&", "").trim().equals(name)) {
					// Writes into the first editable, enabled text field found depth-first; with a
					// null answer or no field, only the button is pressed.
					if (answer != null && !texts.isEmpty())
						texts.get(0).setText(answer);
					// Fires the selection listeners directly instead of simulating a mouse click.
					b.notifyListeners(SWT.Selection, new Event());
					return true;
				}
		return false;
	}

	private static void collect(Control c, List<Text> texts, List<Button> buttons) {
		// Read-only and disabled text fields are skipped, so labels drawn as Text never receive
		// the answer.
		if (c instanceof Text && ((Text) c).getEditable() && c.isEnabled())
			texts.add((Text) c);
		if (c instanceof Button)
			buttons.add((Button) c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, texts, buttons);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the loops in answer see isInterrupted and stop.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the code on the UI thread and waits for it. */
	public static void sync(Runnable r) {
		// Blocks the calling thread until the runnable has finished on the SWT display thread.
		GUI.getDisplay().syncExec(r);
	}
}
