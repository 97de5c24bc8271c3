package de.lannelor.hibiscus.mashup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.lannelor.hibiscus.mashup.server.VersionUtil;
import de.willuhn.jameica.plugin.Manifest;
import de.willuhn.jameica.system.Application;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginStartTest {

	private static Path work;

	@BeforeAll
	static void boot() throws Exception {
		work = Jameica.start();
	}

	@Test
	void pluginLoadsAndItsDatabaseAnswers() throws Exception {
		Manifest mf = Application.getPluginLoader().getManifest(HibiscusMashup.class);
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
		db.executeUpdate("DROP TABLE version");
		db.checkConsistency();
		assertEquals(1, VersionUtil.getVersion(db, "mashup_db").getVersion());
	}
}
