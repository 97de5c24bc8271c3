/*
 * Syncs accounts of the non-HBCI backend through the engine, job providers and execute(), using
 * four logins that boot appends to the bank data file. The tests cover storing balances and only
 * new bookings, a failing password with its status message and saved page, which browser engine
 * the backend starts, and which collector takes an account. Accounts made through konto go into
 * created and are deleted in cleanUp. The local sync first checks that the providers give exactly
 * one job per account.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.willuhn.jameica.hbci.gui.action.KontoFetchUmsaetze;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.KontoType;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.synchronize.SynchronizeEngine;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobKontoauszug;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJobSepaUeberweisung;
import de.willuhn.jameica.messaging.Message;
import de.willuhn.jameica.messaging.MessageConsumer;
import de.willuhn.jameica.messaging.StatusBarMessage;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Accounts with the backend "non-HBCI (Hibiscus Mashup)" synchronised as Hibiscus does it: the
 * SynchronizeEngine picks the backend, the backend's job providers give the jobs, execute() runs
 * them as a background session. The tests use logins of their own (appended to the stand-in
 * bank's data, dated relative to today), so no other test's cached password or booking interferes.
 */
class WebSyncTest {

	/**
	 * Name of the per-account screenshot option; Hibiscus lists it with a " (true/false)" suffix,
	 * and the value is stored under the plain name through setMeta.
	 */
	private static final String SCREENSHOT = "Erstelle einen Screenshot bei einem Websync-Fehler";
	private static final List<Konto> created = new ArrayList<>();
	/**
	 * Work folder: its jameica.log is read by the engine test, and it serves as user.home so saved
	 * pages land in its Desktop folder.
	 */
	private static Path work;

	@BeforeAll
	static void boot() throws Exception {
		work = Jameica.start();
		// The added lines are pipe-separated: LOGIN gives host, login, password and second factor;
		// ACCOUNT gives host, login, number, IBAN, two labels, currency, balance and available
		// balance; TX lines come from tx(). The empty first and last entries put the block on new
		// lines.
		Files.writeString(Jameica.bankData(), String.join("\n", "",
				"LOGIN   | service.barclays.de | 4711077777 | Tg-Test#1 | tan:555555",
				"ACCOUNT | service.barclays.de | 4711077777 | 1234567800 | DE41201306001234567800 | Tagesgeld | Tagesgeld | EUR | 1500.00 | 1500.00",
				tx("service.barclays.de", "1234567800", 40, 40, "1000.00", "Ersteinzahlung", "booked"),
				tx("service.barclays.de", "1234567800", 3, 3, "500.00", "Sparrate", "booked"),
				"LOGIN   | b2b.dab-bank.de | 0815479999 | dab-test | none",
				"ACCOUNT | b2b.dab-bank.de | 0815479999 | 7012345604 | DE14701204007012345604 | B2B | Verrechnungskonto | EUR | 2000.00 | 1900.00",
				tx("b2b.dab-bank.de", "7012345604", 20, 18, "2100.00", "Einzahlung", "booked"),
				tx("b2b.dab-bank.de", "7012345604", 5, 5, "-100.00", "Depotgebühr", "booked"),
				tx("b2b.dab-bank.de", "7012345604", 1, -1, "-300.00", "Kauf Sparplan", "pending"),
				"LOGIN   | www.ikano-storeportal.de | 30019999 | ikano-alt | none",
				"ACCOUNT | www.ikano-storeportal.de | 30019999 | 8800112206 | DE23512106008800112206 | Tagesgeld | Tagesgeld | EUR | 250.00 | 250.00",
				tx("www.ikano-storeportal.de", "8800112206", 10, 10, "250.00", "Einzahlung", "booked"),
				"LOGIN   | mein.advanziakonto.com | 44550099 | adv-test | none",
				"ACCOUNT | mein.advanziakonto.com | 44550099 | 4455001100 | LU280060000004455001 | Tagesgeld | Tagesgeld | EUR | 42.00 | 42.00",
				tx("mein.advanziakonto.com", "4455001100", 7, 7, "42.00", "Zinsen", "booked"), ""), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
	}

	@AfterAll
	static void cleanUp() throws Exception {
		for (Konto k : created)
			k.delete();
	}

	@Test
	void syncStoresBalanceAndTransactionsAndASecondSyncOnlyTheNewOne() throws Exception {
		Konto barclays = konto("20130600", "BARCDEHAXXX", "1234567800", "4711077777", "Tagesgeld");
		Konto dab = konto("70120400", "DABBDEMMXXX", "7012345604", "0815479999", "B2B");

		// password and login TAN of Barclays, password of DAB
		Jameica.answer(Sync.withNotice("Tg-Test#1", "555555", "dab-test"), "OK");
		Sync.assertDone(sync(barclays, dab));
		List<Umsatz> b = Sync.umsaetze(barclays);
		assertEquals(2, b.size());
		assertEquals(1500.00, Sync.reload(barclays).getSaldo(), 0.001);
		assertEquals(500.00, b.get(0).getBetrag(), 0.001);
		assertEquals(1500.00, b.get(0).getSaldo(), 0.001);
		assertEquals(1000.00, b.get(1).getSaldo(), 0.001);
		assertEquals("Sparrate", b.get(0).getZweck());
		assertEquals("DE12500105175319016610", b.get(0).getGegenkontoNummer());
		// Of the second account's three bookings, the pending one is not stored.
		assertEquals(2, Sync.umsaetze(dab).size(), "the pending booking is not stored");
		assertEquals(2000.00, Sync.reload(dab).getSaldo(), 0.001);
		// The available balance comes from the last field of the ACCOUNT line.
		assertEquals(1900.00, Sync.reload(dab).getSaldoAvailable(), 0.001);

		// a new booking at Barclays; both bookings of the last days come again
		String data = Files.readString(Jameica.bankData(), StandardCharsets.UTF_8).replace("| 1500.00 | 1500.00", "| 1525.00 | 1525.00");
		Files.writeString(Jameica.bankData(), data + tx("service.barclays.de", "1234567800", 0, 0, "25.00", "Zinsen", "booked") + "\n", StandardCharsets.UTF_8);
		Jameica.answer(List.of("555555"), "OK"); // passwords are cached; the login TAN is asked again
		Sync.assertDone(sync(barclays, dab));
		b = Sync.umsaetze(barclays);
		// The two earlier bookings are recognised again and only the new one is added, with a
		// balance of 1500.00 + 25.00 = 1525.00.
		assertEquals(3, b.size());
		assertEquals(25.00, b.get(0).getBetrag(), 0.001);
		assertEquals(1525.00, b.get(0).getSaldo(), 0.001);
		assertEquals(1525.00, Sync.reload(barclays).getSaldo(), 0.001);
		// The second account's statement did not change, so it still holds two bookings.
		assertEquals(2, Sync.umsaetze(dab).size());
	}

	@Test
	void wrongPasswordEndsWithTheBanksMessageAndIsAskedAgain() throws Exception {
		Konto ikano = konto("51210600", "BNPADEFFXXX", "8800112206", "30019999", "Tagesgeld");
		Jameica.answer(Sync.withNotice("ikano-alt"), "OK");
		Sync.assertDone(sync(ikano));

		// the password was changed at the bank: the cached one fails, the page is saved on the desktop
		Path data = Jameica.bankData();
		// Changes the password in the bank data, so the cached password no longer works.
		Files.writeString(data, Files.readString(data, StandardCharsets.UTF_8).replace("| ikano-alt |", "| ikano-neu |"), StandardCharsets.UTF_8);
		String home = System.getProperty("user.home");
		// Points user.home at the work folder, so the saved page goes to its Desktop folder, which
		// screenshots() counts.
		System.setProperty("user.home", work.toString());
		List<String> statusBar = new CopyOnWriteArrayList<>();
		// Collects the text of error status-bar messages. With autoRegister false the consumer is
		// only registered here and is removed again in finally.
		MessageConsumer mc = new MessageConsumer() {
			public Class[] getExpectedMessageTypes() {
				return new Class[] { StatusBarMessage.class };
			}

			public void handleMessage(Message m) {
				if (((StatusBarMessage) m).getType() == StatusBarMessage.TYPE_ERROR)
					statusBar.add(((StatusBarMessage) m).getText());
			}

			public boolean autoRegister() {
				return false;
			}
		};
		Application.getMessagingFactory().registerMessageConsumer(mc);
		try {
			assertEquals(ProgressMonitor.STATUS_ERROR, sync(ikano).getStatus());
			// Waits up to 5 seconds (50 × 100 ms), since the status message can arrive after the
			// session has ended.
			for (int i = 0; i < 50 && statusBar.isEmpty(); i++)
				Thread.sleep(100);
			assertTrue(String.join("", statusBar).contains("Meldung der Bank: Die Anmeldung ist fehlgeschlagen"), statusBar::toString);
			assertEquals(1, screenshots());

			// asked again (the old password once more): fails, and with the option switched off in
			// the account's sync options (stored as Hibiscus stores a "(true/false)" property) no page is saved
			assertEquals(SCREENSHOT + " (true/false)", Sync.backend(ikano).getPropertyNames(ikano).get(0));
			ikano.setMeta(SCREENSHOT, "false");
			Jameica.answer(List.of("ikano-alt"), "OK");
			assertEquals(ProgressMonitor.STATUS_ERROR, sync(ikano).getStatus());
			// With the option off, the second failure saves no page and the count stays at 1.
			assertEquals(1, screenshots());
		} finally {
			Application.getMessagingFactory().unRegisterMessageConsumer(mc);
			System.setProperty("user.home", home);
		}
		// "Umsätze abrufen" on the account
		Jameica.answer(List.of("ikano-neu"), "OK");
		SynchronizeSession[] s = new SynchronizeSession[1];
		// The action runs through Jameica.sync; the session is read right after handleAction,
		// while the backend still holds it as current. The checked exception is wrapped because
		// the lambda cannot throw it.
		Jameica.sync(() -> {
			try {
				new KontoFetchUmsaetze().handleAction(ikano);
				s[0] = Sync.backend(ikano).getCurrentSession();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Waits on the captured session; after it the new password has fetched the one booking.
		Sync.assertDone(Sync.waitFor(Sync.backend(ikano), s[0]));
		assertEquals(1, Sync.umsaetze(ikano).size());
		assertEquals(250.00, Sync.reload(ikano).getSaldo(), 0.001);
	}

	@Test
	void backendChecksOnlyTheEnginesTheAccountsInstituteNeeds() throws Exception {
		// Advanzia: a numeric login is the Tagesgeld (HtmlUnit); its other option classes ask for
		// Selenium, which is skipped for it
		Konto advanzia = konto("00000344", "ADVZLULLXXX", "4455001100", "44550099", "Tagesgeld");
		Jameica.answer(Sync.withNotice("adv-test"), "OK");
		// with its BIC, then without one (none or an empty one): the BLZ alone picks the institute
		// (the password is kept for the session)
		for (String bic : Arrays.asList("ADVZLULLXXX", null, "")) {
			advanzia.setBic(bic);
			advanzia.store();
			// Log size before this run. The log is decoded as ISO-8859-1, one char per byte, so
			// this byte offset is a valid index for substring and only the new lines are checked.
			long before = Files.size(work.resolve("jameica.log"));
			Sync.assertDone(sync(advanzia));
			assertEquals(42.00, Sync.reload(advanzia).getSaldo(), 0.001);
			String log = new String(Files.readAllBytes(work.resolve("jameica.log")), StandardCharsets.ISO_8859_1).substring((int) before);
			assertTrue(log.contains("HtmlUnit-Version"), log);
			// The run must start HtmlUnit only; any Selenium or ChromeDriver line means the other
			// engine was started.
			assertFalse(log.contains("Selenium-Version") || log.contains("ChromeDriver"), log);
		}
	}

	@Test
	void collectorsAreFoundInListOrderAndNamedInTheSyncOptions() throws Exception {
		// Advanzia's credit card collector comes first and takes only "Kreditkarte"
		Konto card = konto("00000344", "ADVZLULLXXX", "4455001120", "kartenuser", "Kreditkarte");
		Konto tg = konto("00000344", "ADVZLULLXXX", "4455001122", "44556677", "Tagesgeld");
		// The collector is chosen by sub-account in list order: "Kreditkarte" goes to
		// Collector_Kk, "Tagesgeld" to Collector_Tg.
		assertEquals("de.lannelor.hibiscus.mashup.crossover.websync.institute.advanziabank.Collector_Kk",
				MashupChecker.getWebSyncAbruf(card).getClass().getName());
		assertEquals("de.lannelor.hibiscus.mashup.crossover.websync.institute.advanziabank.Collector_Tg",
				MashupChecker.getWebSyncAbruf(tg).getClass().getName());

		// Barclays: statements yes, transfers no (no transfer class), options of its collector
		Konto barclays = konto("20130600", "BARCDEHAXXX", "1234567890", "4711012345", "Tagesgeld");
		SynchronizeEngine engine = Sync.engine();
		// The engine picks the mashup backend for the statement job of this account.
		assertInstanceOf(WebSynchronizeBackend.class, engine.getBackend(SynchronizeJobKontoauszug.class, barclays));
		assertFalse(Sync.backend(barclays).supports(SynchronizeJobSepaUeberweisung.class, barclays));
		// This collector offers only the screenshot option.
		assertEquals(List.of(SCREENSHOT + " (true/false)"), Sync.backend(barclays).getPropertyNames(barclays));

		// other sub-account: no collector, so no backend for it and no jobs
		Konto giro = konto("20130600", "BARCDEHAXXX", "1234567890", "4711012345", "Giro");
		// No collector takes the "Giro" sub-account, so the lookup returns null and no jobs are
		// offered.
		assertNull(MashupChecker.getWebSyncAbruf(giro));
		assertFalse(Sync.backend(barclays).supports(SynchronizeJobKontoauszug.class, giro));
		assertTrue(Sync.backend(barclays).getSynchronizeJobs(giro).isEmpty());
		// The flag is only set in memory; on a disabled account the backend returns no property
		// names at all.
		giro.setFlags(Konto.FLAG_DISABLED);
		assertNull(Sync.backend(barclays).getPropertyNames(giro));

		// an account without BIC: Barclays' collector takes it by its BLZ; Advanzia's before it and those of
		// other banks turn it down
		Konto noBic = konto("20130600", null, "1234567890", "4711012345", "Tagesgeld");
		assertTrue(Sync.backend(noBic).supports(SynchronizeJobKontoauszug.class, noBic));
		assertEquals("de.lannelor.hibiscus.mashup.crossover.websync.institute.barclays.Collector_Tg",
				MashupChecker.getWebSyncAbruf(noBic).getClass().getName());
		// Each other collector is created by reflection from its class name and must turn down the
		// account that has no BIC.
		for (String c : List.of("dabbnpparibas.Collector", "ikanobank.Collector", "mercedesbenzbank.Collector", "suresse.Collector",
				"_archiv.advanziabank.Collector_Tg", "_archiv.advanziabank.Collector_oldSite"))
			assertFalse(((KontoSyncHandler) Class.forName("de.lannelor.hibiscus.mashup.crossover.websync.institute." + c).getConstructor().newInstance()).isSupported(noBic), c);
	}

	// ------------------------------------------------------------------ helpers

	private static String tx(String host, String nr, int daysAgo, int valutaDaysAgo, String amount, String purpose, String state) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		// TX fields: host, number, booking date, value date, amount, counterparty name, IBAN, BIC,
		// purpose, booking type and state. A negative valutaDaysAgo gives a future value date,
		// e.g. -1 is tomorrow.
		return String.join(" | ", "TX", host, nr, LocalDate.now().minusDays(daysAgo).format(f), LocalDate.now().minusDays(valutaDaysAgo).format(f), amount,
				"Max Mustermann", "DE12500105175319016610", "INGDDEFFXXX", purpose, "Gutschrift", state);
	}

	/** An account of this class's logins (type Spar), deleted after the class. */
	private static Konto konto(String blz, String bic, String nr, String user, String sub) throws Exception {
		// No IBAN and type SPAR; recorded so cleanUp deletes the account.
		Konto k = Sync.konto(blz, bic, null, nr, user, sub, KontoType.SPAR.getValue());
		created.add(k);
		return k;
	}

	private static int screenshots() {
		// Counts saved pages by their file prefix; listFiles returns null while Desktop does not
		// exist, which counts as 0.
		File[] found = work.resolve("Desktop").toFile().listFiles((d, n) -> n.startsWith("HibiscusMashup-Fehler_"));
		return found == null ? 0 : found.length;
	}

	/** Sync.sync, after checking that the providers give one job per account. */
	private static SynchronizeSession sync(Konto... konten) throws Exception {
		List<SynchronizeJob> jobs = Sync.jobs(konten);
		// One job per account; a missing or duplicate provider job fails here before the run
		// starts.
		assertEquals(konten.length, jobs.size());
		return Sync.run(jobs);
	}
}
