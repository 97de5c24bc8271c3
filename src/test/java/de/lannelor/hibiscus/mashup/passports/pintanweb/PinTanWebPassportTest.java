/*
 * Tests the "PIN/TAN Web (non-HBCI)" passport through Hibiscus' passport registry and views. A
 * configuration is created through the view's button, with the dialogs answered by the bank data
 * and a new passphrase entered twice. It is renamed and saved in the detail view, then loaded
 * again from its encrypted file with PinTanWebConfigFactory.load. Finally it is found and deleted
 * through passport.getConfigurations. The second test shows that load gives up after three wrong
 * passphrases.
 */
package de.lannelor.hibiscus.mashup.passports.pintanweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.passports.pintanweb.rmi.PinTanWebConfig;
import de.lannelor.hibiscus.mashup.passports.pintanweb.server.PassportImpl;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.hbci.PassportRegistry;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.gui.action.PassportDetail;
import de.willuhn.jameica.hbci.passport.Configuration;
import de.willuhn.jameica.hbci.passport.Passport;
import de.willuhn.jameica.hbci.rmi.Konto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The passport "PIN/TAN Web (non-HBCI)" as Hibiscus' "Bank-Zugänge" use it. */
class PinTanWebPassportTest {

	/**
	 * Looked up once in boot by the implementing class's name and shared by both tests.
	 */
	private static Passport passport;

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
		passport = PassportRegistry.findByClass(PassportImpl.class.getName());
	}

	@Test
	void configurationIsCreatedSavedReloadedAndDeleted() throws Exception {
		assertEquals("PIN/TAN Web (non-HBCI)", passport.getName());
		// An account is stored before the view opens and deleted at the end; the test saves the
		// configuration without ticking it.
		Konto konto = (Konto) Settings.getDBService().createObject(Konto.class, null);
		konto.setKontonummer("202051");
		konto.setBLZ("12030000");
		konto.setName("Max Mustermann");
		konto.setKundennummer("kunde1");
		konto.store();
		// "Neuer Bank-Zugang" opens the passport's view; its button asks the data and a new passphrase twice
		Jameica.answer(List.of("12030000", "BYLADEM1001", "https://banking.dkb.de/login", "kunde1", "K-77", "geheim", "geheim"),
				"OK", "Übernehmen", "Apply");
		Jameica.sync(() -> action(() -> new PassportDetail().handleAction(passport)));
		assertTrue(GUI.getCurrentView() instanceof View);
		Jameica.sync(() -> assertTrue(press(GUI.getCurrentView().getParent(), "PIN/TAN Web-Zugang anlegen")));
		assertTrue(GUI.getCurrentView() instanceof Detail, String.valueOf(GUI.getCurrentView()));
		// The detail view's current object is the configuration that was just created, and its
		// file name is used later.
		PinTanWebConfig created = (PinTanWebConfig) GUI.getCurrentView().getCurrentObject();
		// the user names it and changes the Kundenkennung in the detail view, ticks no account and saves
		Jameica.sync(() -> {
			// Text fields in widget order: index 0 is the name and index 5 the Kundenkennung, tied
			// to the detail view's layout.
			List<Text> texts = texts(GUI.getCurrentView().getParent(), new ArrayList<>());
			texts.get(0).setText("DKB privat");
			texts.get(5).setText("K-78");
			assertTrue(press(GUI.getCurrentView().getParent(), "Speichern", "Save"));
		});
		File file = new File(created.getFilename());
		assertTrue(file.getParentFile().getPath().endsWith("hibiscus.mashup" + File.separator + "passports"), file.getPath());

		// after a restart the file is decrypted again: a wrong passphrase is refused and asked again
		Jameica.answer(List.of("falsch", "geheim"), "OK");
		// The first passphrase "falsch" is refused and "geheim" is accepted; getCustomerId must
		// read "K-78" from the detail view, not the "K-77" first answered.
		PinTanWebConfig reloaded = PinTanWebConfigFactory.load(file);
		assertEquals(List.of("12030000", "BYLADEM1001", "https://banking.dkb.de/login", "kunde1", "K-78", "DKB privat"),
				Arrays.asList(reloaded.getBLZ(), reloaded.getBIC(), reloaded.getURL(), reloaded.getUserId(), reloaded.getCustomerId(),
						reloaded.getBezeichnung()));
		// No account was ticked, so the stored list of accounts is null.
		assertNull(reloaded.getKonten());

		// Hibiscus lists it under the passport and deletes it from there
		Configuration listed = find(reloaded.getID());
		assertTrue(listed.getDescription().startsWith("DKB privat"), listed.getDescription());
		listed.delete();
		assertFalse(file.exists());
		assertNull(find(reloaded.getID()));
		// After delete, the reloaded object no longer reads a name.
		assertNull(reloaded.getBezeichnung());
		konto.delete();
	}

	@Test
	void passphraseIsRefusedAfterThreeWrongAnswers() throws Exception {
		// create opens the same dialogs as the view's button, answered with the same order of data
		// and the passphrase twice.
		Jameica.answer(List.of("12030000", "BYLADEM1001", "https://x.example", "u", "c", "richtig", "richtig"), "OK", "Übernehmen", "Apply");
		File file = new File(PinTanWebConfigFactory.create().getFilename());
		Jameica.answer(List.of("falsch1", "falsch2", "falsch3"), "OK");
		// Three wrong passphrases end the prompting with an exception whose message names
		// InvalidPassphraseException.
		Exception e = assertThrows(Exception.class, () -> PinTanWebConfigFactory.load(file));
		assertTrue(e.getMessage().contains("InvalidPassphraseException"), e.getMessage());
		file.delete();
	}

	private static Configuration find(String id) throws Exception {
		for (Configuration c : passport.getConfigurations())
			if (((PinTanWebConfig) c).getID().equals(id))
				return c;
		return null;
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void action(Step s) {
		try {
			s.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects into the given list depth-first, a parent before its children, which fixes the
	 * indexes used in the test.
	 */
	private static List<Text> texts(Control c, List<Text> found) {
		if (c instanceof Text)
			found.add((Text) c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				texts(child, found);
		return found;
	}

	/** Presses the button with one of the names (Jameica's own texts follow the locale). */
	private static boolean press(Control c, String... names) {
		// The "&" mnemonic markers and surrounding blanks are stripped, so both labels written
		// with a mnemonic and plain labels match.
		if (c instanceof Button && List.of(names).contains(((Button) c).getText().replace("&", "").trim())) {
			c.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				if (press(child, names))
					return true;
		return false;
	}
}
