/*
 * Checks that the plug-in starts inside one Jameica booted for the whole class. It loads with no
 * init error, its own database answers with schema version 1, and its data folder exists under the
 * work folder. A dropped version table is rebuilt by checkConsistency. The start-up migration
 * rewrites a matching account's BLZ, backend class and account type. All tests share the same
 * running Jameica and its databases, so each one rebuilds or deletes what it changes.
 */
package de.lannelor.hibiscus.mashup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend;
import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.lannelor.hibiscus.mashup.server.VersionUtil;
import de.lannelor.hibiscus.mashup.tools.Migration;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.plugin.Manifest;
import de.willuhn.jameica.system.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginStartTest {

	/**
	 * Work folder returned by Jameica.start; the directory check resolves the plug-in's h2db
	 * folder against it.
	 */
	private static Path work;

	@BeforeAll
	static void boot() throws Exception {
		work = Jameica.start();
	}

	@Test
	void pluginLoadsAndItsDatabaseAnswers() throws Exception {
		Manifest mf = Application.getPluginLoader().getManifest(HibiscusMashup.class);
		// The message supplier prints the loader's recorded init error for this manifest, so a
		// failed start shows its cause and not just "false".
		assertFalse(Application.getPluginLoader().getInitErrors().containsKey(mf),
				() -> String.valueOf(Application.getPluginLoader().getInitErrors().get(mf)));
		assertTrue(mf.isInstalled());
		MashupDBService db = (MashupDBService) Application.getServiceFactory().lookup(HibiscusMashup.class, "mashup_db");
		assertEquals(1, VersionUtil.getVersion(db, "mashup_db").getVersion());
		assertTrue(Files.isDirectory(work.resolve("hibiscus.mashup/h2db")));
	}

	@Test
	void missingVersionTableIsInstalledAgain() throws Exception {
		MashupDBService db = (MashupDBService) Application.getServiceFactory().lookup(HibiscusMashup.class, "mashup_db");
		// Without the version table the database has no schema version, and checkConsistency must
		// install it again at version 1 for the assertion below to pass.
		db.executeUpdate("DROP TABLE version");
		db.checkConsistency();
		assertEquals(1, VersionUtil.getVersion(db, "mashup_db").getVersion());
	}

	@Test
	void migrationAtStartSwitchesFoldedAmexAccountToWebBackend() throws Exception {
		Konto konto = (Konto) Settings.getDBService().createObject(Konto.class, null);
		konto.setKontonummer("0095599700");
		konto.setBLZ("50110636");
		konto.setName("Max Mustermann");
		konto.setKundennummer("kunde1");
		konto.store();
		// The migration is called directly instead of through a restart, so the account stored
		// above is the input it acts on.
		Migration.runOnDBobjects();
		// Reloads the account by its ID so the assertion reads what the migration stored, not the
		// object changed in memory.
		konto = (Konto) Settings.getDBService().createObject(Konto.class, konto.getID());
		// BLZ, backend class and account type are compared as one list, so a failure shows all
		// three values together; the account is then deleted so it does not reach later tests.
		assertEquals(List.of("50070010", WebSynchronizeBackend.class.getName(), "50"),
				List.of(konto.getBLZ(), String.valueOf(konto.getBackendClass()), String.valueOf(konto.getAccountType())));
		konto.delete();
	}
}
