/*
 * Runs the browser-driven collectors through Sync.sync the way Hibiscus starts a sync. Each test
 * creates accounts of WebSynchronizeBackend with Sync.konto, queues the expected dialog answers
 * with Jameica.answer, then checks balances, booking counts and the hasAlreadySynced meta flag.
 * That flag marks accounts of one login that were synced during another account's run, so their
 * own run is skipped once. The flag is reset on shutDown only for enabled accounts of those loop
 * collectors.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.Jameica;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.crossover.interact.MashupChecker;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Sync of the Selenium banks through Hibiscus' backend, against the stand-in bank. */
class SeleniumSyncTest {

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
		// Marks the outdated-Jameica notice as seen, so no answer list here needs an extra entry
		// for it.
		Sync.noVersionNotice();
	}

	@Test
	void dkbVisaSyncsBothCardsOfOneLoginWithTan() throws Exception {
		String data = Files.readString(Jameica.bankData(), StandardCharsets.UTF_8);
		// Changes this login's second factor in the bank data from app approval to a fixed TAN, so
		// the sync asks for 246802, which the answers below supply.
		Files.writeString(Jameica.bankData(), data.replace("dkbkunde | dkb-pass | app:auto", "dkbkunde | dkb-pass | tan:246802"), StandardCharsets.UTF_8);
		Konto a = Sync.konto("12030000", "BYLADEM1001", "", "0001999333", "dkbkunde", "4930123412341111", 50);
		Konto b = Sync.konto("12030000", "BYLADEM1001", "", "0001999333", "dkbkunde", "4930123412342222", 50);
		// a disabled card of the same login stays out of the loop (the bank does not know it)
		Konto off = Sync.konto("12030000", "BYLADEM1001", "", "0001999333", "dkbkunde", "4930123412349999", 50);
		// The flag is stored before the sync, so the run that walks the login's cards has to leave
		// this card out.
		off.setFlags(Konto.FLAG_DISABLED);
		off.store();
		Jameica.answer(List.of("dkb-pass", "246802"), "OK");
		// Both cards go into one session: the run started for a also fetches b, and b's own job is
		// then skipped.
		Sync.assertDone(Sync.sync(a, b));
		a = Sync.reload(a);
		b = Sync.reload(b);
		assertEquals(-212.35, a.getSaldo(), 0.001);
		assertEquals(5, a.getNumUmsaetze());
		assertEquals(-58.00, b.getSaldo(), 0.001);
		assertEquals(3, b.getNumUmsaetze());
		// a's run synced b too and flagged b only, not a; b's own run was then skipped once
		assertEquals("FALSE", a.getMeta("hasAlreadySynced", "FALSE"));
		assertEquals("FALSE", b.getMeta("hasAlreadySynced", null));
	}

	@Test
	void santanderSyncsAllAccountsOfTheLoginBehindBrowserUpProxy() throws Exception {
		Konto giro = Sync.konto("31010833", "SCFBDE33XXX", "DE26310108331100223344", "1100223344", "4711815", "", 1);
		Konto tg = Sync.konto("31010833", "SCFBDE33XXX", "DE20310108331100223355", "1100223355", "4711815", "", 10);
		// an account of another bank without BIC stays out of the loop
		Konto other = Sync.konto("50010517", null, "", "5319016610", "fremd", "", 1);
		// Counts the proxy's acceptor threads before the run, so the check afterwards shows
		// whether this run's proxy was stopped.
		long proxies = proxyThreads();
		Jameica.answer(List.of("santander", "555555"), "OK");
		SynchronizeSession s = Sync.sync(giro);
		// The other bank's account only has to exist while the run collects the login's accounts;
		// it is removed before the assertions so a failure does not leave it behind.
		other.delete();
		Sync.assertDone(s);
		// the run's BrowserUp proxy is stopped
		assertEquals(proxies, proxyThreads());
		giro = Sync.reload(giro);
		tg = Sync.reload(tg);
		assertEquals(742.18, giro.getSaldo(), 0.001);
		// The available balance is 1000.00 above the booked balance.
		assertEquals(1742.18, giro.getSaldoAvailable(), 0.001);
		assertEquals(6, giro.getNumUmsaetze());
		assertEquals(4000.00, tg.getSaldo(), 0.001);
		assertEquals(2, tg.getNumUmsaetze());
		// only the other account is flagged, not the one that started the run
		assertEquals("TRUE", tg.getMeta("hasAlreadySynced", null));
		assertEquals("FALSE", giro.getMeta("hasAlreadySynced", "FALSE"));
		// the bank's device cookie is kept for the next login
		String id = "mashup.santander.currentMetaDeviceID." + StringCharUtils.createMD5Hash("santander-4711815", WebLogger.class);
		assertFalse(giro.getMeta(id, "").isEmpty());
		assertEquals(giro.getMeta(id, ""), Sync.settings().getString(id, null));
	}

	private static long proxyThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("ClientToProxyAcceptor")).count();
	}

	@Test
	void seleniumCollectorsRejectAnotherBanksAccountWithoutBicOrSubaccount() throws Exception {
		// The account is stored and deleted at once; the object in memory is still enough for
		// isSupported, and nothing stays in the database.
		Konto k = Sync.konto("50010517", null, "", "5319016610", "fremd", null, 1);
		k.delete();
		// no sub-account; one of 16 characters (DKB-Visa's) and one of 15 (AMEX's) reach the BIC check
		for (String sub : Arrays.asList(null, "4930123412341111", "374500000012345")) {
			k.setUnterkonto(sub);
			for (KontoSyncHandler c : MashupChecker.getPinTanWebSyncCollectors())
				if (List.of("AMEX", "DKB-Visa", "Openbank", "Santander", "WeltSparen").contains(c.getShortName()))
					assertFalse(c.isSupported(k), c.getShortName() + " " + sub);
		}
	}

	/**
	 * Each row gives BLZ, BIC, account number, login, sub-account, account type, the dialog
	 * answers separated by ";", the expected balance and the booking count. The third row has only
	 * a password and no TAN.
	 */
	@ParameterizedTest
	@CsvSource({ "50070010, DEUTDEFFXXX, 0012346300, amexuser, 374500000012345, 50, amex-pass;333333, -431.80, 5",
			"73010055, OPENESMMXXX, 3300445566, X1234567, '', 1, openbank;444444, 1893.21, 6",
			"50330200, MHBFDEFFXXX, 1234500003, kunde@weltsparen.example, '', 10, weltsparen, 20310.00, 5" })
	void singleAccountSeleniumBanksSync(String blz, String bic, String nr, String user, String sub, int type, String answers, double saldo, int count) throws Exception {
		Konto k = Sync.konto(blz, bic, "", nr, user, sub, type);
		// Splits the answer column into one answer per dialog, in order.
		Jameica.answer(List.of(answers.split(";")), "OK");
		Sync.assertDone(Sync.sync(k));
		k = Sync.reload(k);
		assertEquals(saldo, k.getSaldo(), 0.001);
		assertEquals(count, k.getNumUmsaetze());
	}

	@Test
	void failedSyncLeavesSupportPackOnDesktop() throws Exception {
		// A temporary home with a Desktop folder, since the support pack is written there and is
		// checked after the run.
		Path home = Files.createTempDirectory("mashup-home");
		Files.createDirectory(home.resolve("Desktop"));
		String oldHome = System.getProperty("user.home");
		// user.home and the log level are global to the process, so both are saved here and
		// restored in finally.
		String oldLevel = Application.getConfig().getLogLevel();
		// a login the bank does not know, so no password of an earlier sync is in the cache
		Konto k = Sync.konto("50070010", "DEUTDEFFXXX", "", "0012346301", "amexfremd", "374500000012345", 50);
		// Switches the support-pack option on for this account only.
		k.setMeta("Erstelle ein Support-Paket bei einem Websync-Fehler", "true");
		try {
			System.setProperty("user.home", home.toString());
			Application.getConfig().setLoglevel("TRACE");
			// The password is answered and the next dialog gets null.
			Jameica.answer(Arrays.asList("amex-pass", null), "OK");
			SynchronizeSession s = Sync.sync(k);
			assertEquals(ProgressMonitor.STATUS_ERROR, s.getStatus());
		} finally {
			System.setProperty("user.home", oldHome);
			Application.getConfig().setLoglevel(oldLevel);
		}
		// The test expects the support pack as the first file on the temporary desktop.
		File[] packs = home.resolve("Desktop").toFile().listFiles();
		try (ZipFile zip = new ZipFile(packs[0])) {
			String log = new String(zip.getInputStream(zip.getEntry("jameica.log")).readAllBytes(), StandardCharsets.UTF_8);
			// The pack's jameica.log must contain the stack trace marker and the bank's login
			// error; a Capture_*.png screenshot must also be in the archive.
			assertTrue(log.contains("Stacktrace of the error that led to the termination") && log.contains("Anmeldekennung oder Passwort ist falsch"));
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("Capture_") && e.getName().endsWith(".png")));
		} finally {
			FileUtils.deleteDirectory(home.toFile());
		}
	}

	@Test
	void shutDownResetsAlreadySyncedFlagOfLoopBanksOnly() throws Exception {
		// All four accounts share the login "reset"; only dkb and santander are enabled accounts
		// of loop collectors.
		Konto dkb = Sync.konto("12030000", "BYLADEM1001", "", "0001999333", "reset", "4930000000000001", 50);
		Konto santander = Sync.konto("31010833", "SCFBDE33XXX", "", "1100000001", "reset", "", 1);
		Konto disabled = Sync.konto("12030000", "BYLADEM1001", "", "0001999333", "reset", "4930000000000002", 50);
		disabled.setFlags(Konto.FLAG_DISABLED);
		disabled.store();
		Konto amex = Sync.konto("50070010", "DEUTDEFFXXX", "", "0012346302", "reset", "374500000054321", 50);
		// Each flag is set to TRUE first, so the assertions afterwards show which ones shutDown
		// reset.
		for (Konto k : List.of(dkb, santander, disabled, amex))
			k.setMeta("hasAlreadySynced", "TRUE");
		// shutDown also deletes its font copies in java.io.tmpdir, which this running Jameica (and
		// others on the machine) still use: point it at an empty folder meanwhile
		String tmp = System.getProperty("java.io.tmpdir");
		Path empty = Files.createTempDirectory("mashup-shutdown");
		try {
			System.setProperty("java.io.tmpdir", empty.toString());
			Application.getPluginLoader().getPlugin(HibiscusMashup.class).shutDown();
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
			FileUtils.deleteDirectory(empty.toFile());
			// Marks the version notice as seen again after shutDown, so later syncs in this JVM
			// need no extra answer.
			Sync.noVersionNotice();
		}
		assertEquals("FALSE", Sync.reload(dkb).getMeta("hasAlreadySynced", null));
		assertEquals("FALSE", Sync.reload(santander).getMeta("hasAlreadySynced", null));
		// The disabled card and the single-account login keep TRUE; only the enabled loop accounts
		// were reset.
		assertEquals("TRUE", Sync.reload(disabled).getMeta("hasAlreadySynced", null));
		assertEquals("TRUE", Sync.reload(amex).getMeta("hasAlreadySynced", null));
	}
}
