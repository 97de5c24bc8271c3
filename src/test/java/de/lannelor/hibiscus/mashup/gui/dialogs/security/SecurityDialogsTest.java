/*
 * Opens the WebDialogs security dialogs directly from the test thread and lets Jameica.answer type
 * into them. The first test checks that the PIN, image-TAN and notice dialogs return the typed
 * input. The second runs askPIN on its own thread, locates the masked field and its eye button,
 * and toggles the masking. It then waits for the automatic re-masking and checks that no scheduler
 * thread outlives the dialog.
 */
package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.willuhn.jameica.gui.GUI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dialogs a bank's login step opens through WebDialogs and the stand-in bank does not ask for
 * (password and SMS-TAN dialogs open in WebSyncTest): they open and hand back what the user typed.
 */
class SecurityDialogsTest {

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
	}

	@Test
	void pinImageTanAndNoticeDialogsOpenAndReturnTheInput() throws Exception {
		Jameica.answer(List.of("4321"), "OK");
		// Each answer is queued before its dialog opens, because the WebDialogs call blocks until
		// the dialog is closed.
		assertEquals("4321", WebDialogs.askPIN(4, 6, "institutlogo-dabbnpparibas.png"));

		Jameica.answer(List.of("98765432"), "OK");
		try (InputStream image = SecurityDialogsTest.class.getResourceAsStream("/img/inspect.png")) {
			assertEquals("98765432", WebDialogs.askImageTAN("photoTAN", image, "Bitte scannen Sie die Grafik", "institutlogo-barclays.png"));
		}

		Jameica.answer(Arrays.asList((String) null), "OK");
		WebDialogs.notify("Die Bank meldet: Wartungsarbeiten am Sonntag", "institutlogo-barclays.png");
	}

	@Test
	void eyeButtonShowsThePinUntilClickedOrFor15Seconds() throws Exception {
		// Scheduler threads that already exist are excluded, so only a timer started by this
		// dialog counts as left behind.
		Set<Thread> before = schedulers();
		// askPIN blocks until the dialog closes, so it runs in a FutureTask on another thread
		// while this thread operates the dialog.
		FutureTask<String> pin = new FutureTask<>(() -> WebDialogs.askPIN(4, 6));
		new Thread(pin).start();
		Text[] field = new Text[1];
		Button[] eye = new Button[1];
		for (int i = 0; i < 100 && eye[0] == null; i++) {
			Thread.sleep(100);
			Jameica.sync(() -> {
				for (Shell s : GUI.getDisplay().getShells())
					for (Control c : all(s))
						if (s.isVisible() && c instanceof Text && ((Text) c).getEchoChar() != 0) {
							field[0] = (Text) c;
							eye[0] = (Button) all(c.getParent().getParent()).stream()
									.filter(b -> b instanceof Button && ((Button) b).getText().isEmpty()).findFirst().get();
						}
			});
		}
		Text t = field[0];
		boolean[] masked = new boolean[1];
		try {
			Jameica.sync(() -> {
				for (char c : "4321".toCharArray())
					t.append(String.valueOf(c)); // typed key by key: the eye button gets enabled
				eye[0].notifyListeners(SWT.Selection, new Event());
				assertEquals(0, t.getEchoChar()); // shown
				eye[0].notifyListeners(SWT.Selection, new Event());
				assertEquals('*', t.getEchoChar()); // masked again
				eye[0].notifyListeners(SWT.Selection, new Event());
				assertEquals(0, t.getEchoChar());
			});
			// masked again after 15 seconds, and no timer thread is left behind
			for (int i = 0; i < 250 && !(masked[0] && schedulers().stream().allMatch(before::contains)); i++) {
				Thread.sleep(100);
				// Masked means '*' echo, the field enabled and the eye button disabled again.
				Jameica.sync(() -> masked[0] = t.getEchoChar() == '*' && t.isEnabled() && !eye[0].isEnabled());
			}
		} finally {
			// In finally, so the dialog is answered and the askPIN thread ends even if an
			// assertion above failed; pin.get() waits for the returned PIN.
			Jameica.answer(List.of("4321"), "OK");
			assertEquals("4321", pin.get());
		}
		assertTrue(masked[0]);
		assertTrue(schedulers().stream().allMatch(before::contains), () -> schedulers().toString());
	}

	/** The threads that wait for a scheduled task. */
	private static Set<Thread> schedulers() {
		// Threads are matched by DelayedWorkQueue in their stack, the queue of
		// ScheduledThreadPoolExecutor, which idle scheduler threads wait on.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.toString(e.getValue()).contains("DelayedWorkQueue"))
				.map(e -> e.getKey()).collect(Collectors.toSet());
	}

	/** The control and all controls inside it. */
	private static List<Control> all(Control c) {
		// The control comes first, then its children depth-first, so callers see a parent before
		// its contents.
		List<Control> list = new ArrayList<>(List.of(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				list.addAll(all(child));
		return list;
	}
}
