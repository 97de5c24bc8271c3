/*
 * Drives the "Hibiscus Mashup" menu actions through their SWT widgets, without real mouse input.
 * Actions open shells asynchronously: shellWith polls the display until a visible shell shows a
 * given text, and Jameica.sync runs widget code on the display thread. find walks a widget tree
 * depth-first and type fills the Text that follows a Label. create presses "Konto anlegen ...",
 * answers the notice and fetches the single stored Konto by its Kundennummer. Tests delete their
 * account at the end so the Kundennummer lookup stays unique.
 */
package de.lannelor.hibiscus.mashup.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.lannelor.hibiscus.mashup.gui.action.AccountAssistant;
import de.lannelor.hibiscus.mashup.gui.action.Info;
import de.lannelor.hibiscus.mashup.gui.action.License;
import de.lannelor.hibiscus.mashup.gui.controller.LicenseControl;
import de.willuhn.jameica.gui.parts.FormTextPart;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.SynchronizeEngine;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu "Hibiscus Mashup": account wizard, Info dialog, License view. */
class MashupMenuTest {

	/**
	 * The working directory returned by Jameica.start, used to check that the JDBC URL points into
	 * it.
	 */
	private static Path work;

	@BeforeAll
	static void boot() throws Exception {
		work = Jameica.start();
	}

	@Test
	void ibanFindsInstituteAndKontoAnlegenStoresMashupAccount() throws Exception {
		new AccountAssistant().handleAction(null);
		Shell wizard = shellWith("Prüfen");
		// a German IBAN of a bank without support is refused in the wizard
		Jameica.sync(() -> {
			// The predicate accepts any Text, so this is the first text field in the wizard's
			// tree, the IBAN field.
			find(wizard, Text.class, t -> true).setText("DE89 3704 0044 0532 0130 00");
			mouseDown(find(wizard, Button.class, b -> b.getText().equals("Prüfen")));
			// The refusal is shown in the wizard shell's first child, which must be a Label.
			assertEquals("Keine Unterstützung für diese BLZ aus der IBAN gefunden", ((Label) wizard.getChildren()[0]).getText());
		});
		Jameica.sync(() -> {
			// This IBAN carries BLZ 50110800 and account 6161604670, which the later assertions
			// show become PayPal's account.
			find(wizard, Text.class, t -> true).setText("DE86 5011 0800 6161 6046 70");
			mouseDown(find(wizard, Button.class, b -> b.getText().equals("Prüfen")));
		});
		Shell creator = shellWith("Konto anlegen ...");
		Jameica.sync(() -> {
			type(creator, "Anmeldekennung", "wizard@example.org");
			find(creator, Button.class, b -> b.getText().startsWith("API-Synchronisation")).setSelection(true);
			type(creator, "API-Benutzername", "api_user");
			type(creator, "API-Unterschrift", "SIG-1");
			type(creator, "API-Abrufintervall (Std)", "6");
		});
		// The account is identified by the Anmeldekennung typed above, stored as Kundennummer.
		Konto konto = create(creator, "wizard@example.org");

		assertEquals(Arrays.asList("PayPal - PayPal", 90, "50110800", "6161604670", "DE86501108006161604670", "CHASDEFXXXX"),
				Arrays.asList(konto.getBezeichnung(), konto.getAccountType(), konto.getBLZ(), konto.getKontonummer(), konto.getIban(),
						konto.getBic()));
		// The backend is resolved the way Hibiscus does it, through the SynchronizeEngine bean
		// from Jameica's BeanService.
		assertEquals("non-HBCI (Hibiscus Mashup)",
				((BeanService) Application.getBootLoader().getBootable(BeanService.class)).get(SynchronizeEngine.class).getBackend(konto).getName());
		// extra attributes under the names the PayPal collector reads
		assertEquals(Arrays.asList("true", "api_user", "SIG-1", "6"),
				Arrays.asList(konto.getMeta("API-Synchronisation aktivieren (kein ScreenScrapping)", null),
						konto.getMeta("API-Benutzername", null), konto.getMeta("API-Unterschrift", null),
						konto.getMeta("API-Abrufintervall (Std)", null)));
		konto.delete();
	}

	@Test
	void instituteButtonOpensCreatorAndKontonummerIsPadded() throws Exception {
		new AccountAssistant().handleAction(null);
		Shell wizard = shellWith("Prüfen");
		// Clicking an institute's label opens the creator directly, without an IBAN check.
		Jameica.sync(() -> mouseDown(find(wizard, Label.class, l -> l.getText().equals("Neues Tagesgeldkonto"))));
		Shell creator = shellWith("Konto anlegen ...");
		// more than ten digits are refused, not cut to ten
		Jameica.sync(() -> {
			type(creator, "Kontonummer", "12345678901");
			mouseDown(find(creator, Button.class, b -> b.getText().equals("Konto anlegen ...")));
			// The creator's error message is the only Label with SWT.WRAP style; create relies on
			// the same rule.
			assertEquals("Die angegebene Kontonummer ist zu lang", find(creator, Label.class, l -> (l.getStyle() & SWT.WRAP) != 0).getText());
		});
		Jameica.sync(() -> {
			// "47 11" is stored as "0000004711": the space is dropped and the number is
			// left-padded with zeros to ten digits.
			type(creator, "Kontonummer", "47 11");
			type(creator, "Anmeldekennung", "tagesgeld-kunde");
		});
		Konto konto = create(creator, "tagesgeld-kunde");

		assertEquals(Arrays.asList("Advanzia - Tagesgeld", 10, "00000344", "0000004711", "", WebSynchronizeBackend.class.getName()),
				Arrays.asList(konto.getBezeichnung(), konto.getAccountType(), konto.getBLZ(), konto.getKontonummer(), konto.getIban(),
						konto.getBackendClass()));
		konto.delete();
	}

	@Test
	void infoShowsDatabaseSettingsAndLicenseListsLibraries() throws Exception {
		// asyncExec lets the test thread go on to shellWith instead of waiting for the Info action
		// on the display thread.
		GUI.getDisplay().asyncExec(() -> action(() -> new Info().handleAction(null)));
		Shell info = shellWith("Datenbank-Informationen");
		GUI.getDisplay().asyncExec(() -> find(info, Button.class, b -> b.getText().equals("Datenbank-Informationen"))
				.notifyListeners(SWT.Selection, new Event()));
		Shell debug = shellWith("JDBC-Treiber");
		Jameica.sync(() -> {
			List<Label> labels = new ArrayList<>();
			// The predicate adds each Label and returns false, so find never stops early and
			// visits every Label in the shell.
			find(debug, Label.class, l -> !labels.add(l)); // collects every label
			List<String> texts = labels.stream().map(Label::getText).toList();
			// In the debug dialog each value Label directly follows its name Label.
			assertEquals("org.h2.Driver", texts.get(texts.indexOf("JDBC-Treiber") + 1));
			assertTrue(texts.get(texts.indexOf("JDBC-URL") + 1).startsWith("jdbc:h2:" + work.resolve("hibiscus.mashup")), texts::toString);
			debug.close();
			info.close();
		});

		Jameica.sync(() -> action(() -> new License().handleAction(null)));
		assertTrue(GUI.getCurrentView() instanceof de.lannelor.hibiscus.mashup.gui.views.License);
		// FormTextPart's content field is private, so it is read by reflection to get the library
		// list's markup.
		Field content = FormTextPart.class.getDeclaredField("content");
		content.setAccessible(true);
		String libs = content.get(new LicenseControl(GUI.getCurrentView()).getLibList()).toString();
		assertTrue(libs.contains("<b>htmlunit-") && libs.contains("<b>commons-lang3-"), libs);
	}

	private interface Step {
		void run() throws Exception;
	}

	/**
	 * Wraps checked exceptions so that actions throwing them can run inside Runnable lambdas
	 * passed to Jameica.sync or asyncExec.
	 */
	private static void action(Step s) {
		try {
			s.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses "Konto anlegen ...", confirms Jameica's notice and returns the stored account. */
	private static Konto create(Shell creator, String kundennummer) throws Exception {
		// The answer is queued before the button is pressed, because the notice opens during the
		// press; the null answer types no text and only presses "OK".
		Jameica.answer(Collections.singletonList(null), "OK");
		Jameica.sync(() -> {
			// The error Label is looked up before the press, because a successful press disposes
			// the shell; its text becomes the failure message.
			Label error = find(creator, Label.class, l -> (l.getStyle() & SWT.WRAP) != 0);
			mouseDown(find(creator, Button.class, b -> b.getText().equals("Konto anlegen ...")));
			assertTrue(creator.isDisposed(), () -> error.getText());
		});
		// Exactly one Konto must carry this Kundennummer, otherwise the assertion fails instead of
		// returning an arbitrary one.
		DBIterator list = Settings.getDBService().createList(Konto.class);
		list.addFilter("kundennummer = ?", kundennummer);
		assertEquals(1, list.size());
		return (Konto) list.next();
	}

	/** Waits for the shell that has a control with this text. */
	private static Shell shellWith(String text) throws InterruptedException {
		Shell[] found = new Shell[1];
		// Up to 200 polls of 100 ms each, about 20 s; a later matching shell overwrites an earlier
		// one.
		for (int i = 0; i < 200 && found[0] == null; i++) {
			Thread.sleep(100);
			Jameica.sync(() -> {
				for (Shell s : GUI.getDisplay().getShells())
					if (s.isVisible() && find(s, Control.class, c -> text.equals(text(c))) != null)
						found[0] = s;
			});
		}
		assertTrue(found[0] != null, text);
		return found[0];
	}

	/** Types into the text field that follows the label of that name. */
	private static void type(Shell shell, String name, String value) {
		Label label = find(shell, Label.class, l -> l.getText().equals(name));
		List<Control> siblings = Arrays.asList(label.getParent().getChildren());
		((Text) siblings.get(siblings.indexOf(label) + 1)).setText(value);
	}

	private static String text(Control c) {
		// Only Buttons and Labels have a text here; other controls give null, which never equals
		// the searched text.
		return c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : null;
	}

	private static void mouseDown(Control c) {
		Event e = new Event();
		// Button 1 is the left mouse button; the listeners react to MouseDown, not to Selection.
		e.button = 1;
		c.notifyListeners(SWT.MouseDown, e);
	}

	private static <T extends Control> T find(Control c, Class<T> type, Predicate<T> p) {
		// The control itself is tested before its children, and the first match in depth-first
		// order is returned.
		if (type.isInstance(c) && p.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				T t = find(child, type, p);
				if (t != null)
					return t;
			}
		return null;
	}
}
