/*
 * Checks the PayPal account sync through the API, and how ApiCollector decides which accounts are
 * PayPal's. The first test enables PIN caching and syncs once with a wrong API password. It
 * expects an error status and the API's message in the part of jameica.log written since the sync
 * began. A second sync then asks for the password again and stores balance and transactions. The
 * second test calls MashupChecker.getWebSyncAbruf on accounts that are not PayPal's and checks the
 * order of the backend's property names.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.paypal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.lannelor.hibiscus.mashup.crossover.websync.Sync;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PayPalSyncTest {

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
		Sync.noVersionNotice();
	}

	@Test
	void wrongApiPasswordIsReportedAndAskedAgainThenTheApiDataLands() throws Exception {
		boolean cache = Settings.getCachePin();
		// Caching is on so the test shows that a refused password is not kept; otherwise the
		// second sync would ask again anyway.
		Settings.setCachePin(true);
		try {
			Konto k = Sync.konto("50110800", "CHASDEFXXXX", "DE86501108006161604670", "6161604670", "shop@example.com", "PayPal", 90);
			k.setMeta(ApiCollector.PROP_ApiUser, "shop_api1.example.com");
			k.setMeta(ApiCollector.PROP_ApiSign, "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6Q7r8S9t0");
			Path log = Jameica.start().resolve("jameica.log");
			// The log size before the sync marks where this sync's output starts, so older log
			// lines cannot satisfy the check.
			long before = Files.size(log);
			Jameica.answer(List.of("falsches-Passwort"), "OK");
			assertEquals(ProgressMonitor.STATUS_ERROR, Sync.sync(k).getStatus());
			// the user sees the API's error (Hibiscus logs it with the sync's end)
			Logger.flush();
			// ISO-8859-1 maps every byte to one char, so the byte offset taken before the sync is
			// also the right character index for substring.
			assertTrue(Files.readString(log, StandardCharsets.ISO_8859_1).substring((int) before).contains("PayPal-API: Security header is not valid"));

			// the wrong password was forgotten: the dialog asks again
			Jameica.answer(List.of("PWD4711XYZ"), "OK");
			Sync.assertDone(Sync.sync(k));
			k = Sync.reload(k);
			assertEquals(185.30, k.getSaldo(), 0.001);
			assertEquals(4, k.getNumUmsaetze());
			// "inclInterBalace": each Umsatz keeps the balance the API gave for it
			double sum = 0;
			for (Umsatz u : Sync.umsaetze(k)) {
				// The exact double comparison picks the one transaction of -29.99, whose stored
				// balance must be 160.01.
				if (u.getBetrag() == -29.99)
					assertEquals(160.01, u.getSaldo(), 0.001);
				sum += u.getBetrag();
			}
			assertEquals(195.30, sum, 0.001);
		} finally {
			Settings.setCachePin(cache);
		}
	}

	@Test
	void apiCollectorTakesPayPalsAccountNumberAndSwitchesApiSyncOnOnce() throws Exception {
		// another bank's account with PayPal's number is not PayPal's, not even at the first look,
		// which switches the API option on
		Konto k = Sync.konto("12030000", "BYLADEM1001", "", "6161604670", "someone", "", 90);
		assertNull(MashupChecker.getWebSyncAbruf(k));
		// The first call, although it returns null, has already set the API option meta to "true".
		assertEquals("true", k.getMeta(ApiCollector.PROP_ApiSyncOption, null));
		assertNull(MashupChecker.getWebSyncAbruf(k));
		// PayPal's BLZ and BIC with a different account number (…671) are not PayPal's either.
		assertNull(MashupChecker.getWebSyncAbruf(Sync.konto("50110800", "CHASDEFXXXX", "", "6161604671", "someone", "", 90)));

		// the sync options list the API settings first and drop the old check-box entry
		k.setMeta(ApiCollector.PROP_ApiSyncOption + " (true/false)", "false");
		k.setBLZ("50110800");
		k.setBic("CHASDEFXXXX");
		k.store();
		assertEquals(List.of(ApiCollector.PROP_ApiSyncOption + " (true/false)", ApiCollector.PROP_ApiUser, ApiCollector.PROP_ApiSign, ApiCollector.PROP_ApiPeriod),
				Sync.backend(k).getPropertyNames(k).subList(0, 4));
		assertNull(k.getMeta(ApiCollector.PROP_ApiSyncOption + " (true/false)", null));
	}
}
