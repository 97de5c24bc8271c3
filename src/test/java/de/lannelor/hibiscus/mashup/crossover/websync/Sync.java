/*
 * Gives the websync tests a shared way to sync as Hibiscus does. It creates accounts bound to
 * WebSynchronizeBackend, asks Hibiscus' SynchronizeEngine for the backend and its jobs, starts
 * them with execute() and polls until the session has ended. sync chains jobs, run and waitFor,
 * and callers then check the result with assertDone. The notice helpers read and set the plug-in
 * setting jameicaVersionHasChecked, so answer lists match the dialogs that will really appear.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.Jameica;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.synchronize.SynchronizeBackend;
import de.willuhn.jameica.hbci.synchronize.SynchronizeEngine;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.hbci.synchronize.jobs.SynchronizeJob;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ProgressMonitor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Accounts of the non-HBCI backend and their sync as Hibiscus runs it, for the websync tests. */
public final class Sync {

	private Sync() {
	}

	/** The plug-in's settings. */
	public static de.willuhn.jameica.system.Settings settings() {
		return Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings();
	}

	/** The outdated-Jameica notice, shown once per session on the first sync, counts as seen. */
	public static void noVersionNotice() {
		// Sets the flag that withNotice reads, so the next sync shows no notice and needs no
		// answer for it.
		settings().setAttribute("jameicaVersionHasChecked", true);
	}

	/** The answers, after one for the outdated-Jameica notice if the next sync still shows it. */
	public static List<String> withNotice(String... answers) {
		List<String> list = new ArrayList<>();
		// While the notice is still pending, a null answer goes first to take the notice dialog,
		// e.g. withNotice("pw") gives [null, "pw"].
		if (!settings().getBoolean("jameicaVersionHasChecked", false))
			list.add(null);
		list.addAll(List.of(answers));
		return list;
	}

	/** A stored account of the mashup backend (iban may be null). */
	public static Konto konto(String blz, String bic, String iban, String nr, String user, String sub, int type) throws Exception {
		Konto k = (Konto) Settings.getDBService().createObject(Konto.class, null);
		k.setName("Max Mustermann");
		k.setBezeichnung(nr + " " + sub);
		k.setBLZ(blz);
		k.setBic(bic);
		k.setIban(iban);
		k.setKontonummer(nr);
		k.setKundennummer(user);
		k.setUnterkonto(sub);
		k.setAccountType(type);
		// The backend class name stored on the account is what makes the engine pick the mashup
		// backend for it.
		k.setBackendClass(WebSynchronizeBackend.class.getName());
		k.store();
		return k;
	}

	public static Konto reload(Konto k) throws Exception {
		// Reads a new object by ID; older Konto instances keep the field values they were loaded
		// with.
		return (Konto) Settings.getDBService().createObject(Konto.class, k.getID());
	}

	/** Umsätze of the account as Hibiscus lists them, newest first. */
	public static List<Umsatz> umsaetze(Konto k) throws Exception {
		List<Umsatz> list = new ArrayList<>();
		for (var it = reload(k).getUmsaetze(); it.hasNext();)
			list.add((Umsatz) it.next());
		return list;
	}

	public static SynchronizeEngine engine() {
		// The SynchronizeEngine is taken from Jameica's BeanService.
		return Application.getBootLoader().<BeanService>getBootable(BeanService.class).get(SynchronizeEngine.class);
	}

	/** The backend Hibiscus picks for the account: the mashup's. */
	public static SynchronizeBackend backend(Konto k) {
		// assertInstanceOf fails the test if the engine picks another backend and returns the
		// backend as WebSynchronizeBackend.
		return assertInstanceOf(WebSynchronizeBackend.class, engine().getBackend(k));
	}

	/** The jobs the backend's providers offer for the accounts, as Hibiscus' "Synchronisieren" collects them. */
	public static List<SynchronizeJob> jobs(Konto... konten) {
		// The first account's backend serves all accounts, so callers pass accounts of the same
		// backend only.
		SynchronizeBackend backend = backend(konten[0]);
		List<SynchronizeJob> jobs = new ArrayList<>();
		for (Konto k : konten)
			jobs.addAll(backend.getSynchronizeJobs(k));
		return jobs;
	}

	/** Runs the jobs as one session of their backend until it ends. */
	public static SynchronizeSession run(List<SynchronizeJob> jobs) throws Exception {
		// The backend comes from the first job's account; an empty job list fails here with an
		// index error.
		SynchronizeBackend backend = backend(jobs.get(0).getKonto());
		return waitFor(backend, backend.execute(jobs));
	}

	/** "Synchronisieren": the backend's jobs for the accounts, run in one session until it ends. */
	public static SynchronizeSession sync(Konto... konten) throws Exception {
		return run(jobs(konten));
	}

	/** Waits until the session has ended and the backend let go of it. */
	public static SynchronizeSession waitFor(SynchronizeBackend backend, SynchronizeSession s) throws Exception {
		// Deadline five minutes (300,000 ms) from now.
		long until = System.currentTimeMillis() + 300_000;
		// Loops until the backend no longer holds the session as current and its status has left
		// NONE and RUNNING; a final status alone is not enough while the backend still holds the
		// session.
		while (backend.getCurrentSession() == s || s.getStatus() == ProgressMonitor.STATUS_NONE || s.getStatus() == ProgressMonitor.STATUS_RUNNING) {
			// The failure message points at jameica.log in the work folder that Jameica.start
			// returns.
			assertTrue(System.currentTimeMillis() < until, "Synchronisierung läuft noch, siehe " + Jameica.start().resolve("jameica.log"));
			Thread.sleep(200);
		}
		return s;
	}

	public static void assertDone(SynchronizeSession s) throws Exception {
		Path log = Jameica.start().resolve("jameica.log");
		// The message is built only on failure and lists the session's errors and the log path.
		assertEquals(ProgressMonitor.STATUS_DONE, s.getStatus(), () -> s.getErrors() + ", see " + log);
	}
}
