package de.lannelor.hibiscus.mashup.gui.dialogs.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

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
		assertEquals("4321", WebDialogs.askPIN(4, 6, "institutlogo-dabbnpparibas.png"));

		Jameica.answer(List.of("98765432"), "OK");
		try (InputStream image = SecurityDialogsTest.class.getResourceAsStream("/img/inspect.png")) {
			assertEquals("98765432", WebDialogs.askImageTAN("photoTAN", image, "Bitte scannen Sie die Grafik", "institutlogo-barclays.png"));
		}

		Jameica.answer(Arrays.asList((String) null), "OK");
		WebDialogs.notify("Die Bank meldet: Wartungsarbeiten am Sonntag", "institutlogo-barclays.png");
	}
}
