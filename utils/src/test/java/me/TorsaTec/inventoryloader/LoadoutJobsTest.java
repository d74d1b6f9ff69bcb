/*
 * Drives the plug-in through StandInServer as one player named Alex, using file storage, and
 * checks the messages and inventory that save, load, delete and death leave. start wipes the
 * plugins folder and can write chosen config.yml keys before enabling; say runs console lines and
 * returns the newest message; slots prints the inventory for comparison. SqlStorageTest reuses
 * these three static helpers. Before each test a fresh server is started and the save, load,
 * delete and max.default permissions are granted.
 */
package me.TorsaTec.inventoryloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The jobs with file storage, run in both plug-ins through the stand-in server. */
class LoadoutJobsTest {
	StandInServer server;

	/**
	 * Starts the plug-in of this module (target/classes; the tests run in target/) on an empty
	 * data folder, with these config.yml keys and values set before it is enabled.
	 */
	static StandInServer start(Object... settings) throws Exception {
		// Wiping the folder means no config.yml or player data carries over from an earlier test.
		delete(new File("plugins"));
		if (settings.length > 0) {
			// The module's own config.yml is the base, so keys that are not named keep their
			// defaults; saveDefaultConfig leaves an existing file alone, so the plug-in reads this
			// file.
			YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("classes/config.yml"));
			// Settings alternate key and value; for example, start("Use_SQL", true, "Delay", 0)
			// sets two keys. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
			for (int i = 0; i < settings.length; i += 2) {
				config.set((String) settings[i], settings[i + 1]);
			}
			config.save(new File("plugins/InventoryLoader/config.yml"));
		}
		// The same player name gives the same UUID, so a later server finds this player's saved
		// data.
		return new StandInServer(new File("classes"), "Alex");
	}

	static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because a non-empty folder is not deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Runs the console lines and gives the last message they sent, or null. */
	static String say(StandInServer server, String... lines) throws Exception {
		// The count is taken first so that lines which send nothing give null instead of an older
		// message.
		int before = server.messages.size();
		for (String line : lines) {
			server.run(line);
		}
		return server.messages.size() > before ? server.messages.get(server.messages.size() - 1) : null;
	}

	/** The non-empty slots, as "slot:type x amount". */
	static String slots(StandInServer server) {
		String text = "";
		ItemStack[] contents = server.player.getInventory().getContents();
		for (int i = 0; i < contents.length; i++) {
			if (contents[i] != null) {
				// Example: 5 of type 1 in slot 0 and 2 of type 3 in slot 1 give "0:1x5 1:3x2".
				text += " " + i + ":" + contents[i].getTypeId() + "x" + contents[i].getAmount();
			}
		}
		// trim drops the leading space; an empty inventory gives "".
		return text.trim();
	}

	@BeforeEach
	void startServer() throws Exception {
		server = start();
		say(server, "perm inventoryloader.save", "perm inventoryloader.load", "perm inventoryloader.delete", "perm inventoryloader.max.default");
	}

	@Test
	void savesAndLoadsALoadoutNamedWithSpaces() throws Exception {
		// Enabling with no settings must have written the default config.
		assertTrue(new File("plugins/InventoryLoader/config.yml").isFile());
		// "my kit" arrives as two arguments, yet it is saved as one name.
		assertEquals("Saved successfully.", say(server, "give 1 5", "give 3 2", "/save my kit"));
		// The 4x1 given before loading is gone afterwards, so a load replaces the whole inventory.
		assertEquals("Successfully loaded layout.", say(server, "give 4 1", "/load my kit"));
		assertEquals("0:1x5 1:3x2", slots(server));
	}

	@Test
	void aLoadoutThatCannotBeReadLeavesTheInventoryAsItWas() throws Exception {
		say(server, "give 1 5", "/save kit");
		Path data = new File("plugins/InventoryLoader/playerdata/" + server.player.getUniqueId() + ".data").toPath();
		// Inserting an x after every ": " alters each stored value, so the load fails to read the
		// loadout.
		Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace(": ", ": x").getBytes(StandardCharsets.UTF_8));
		assertEquals("Something went wrong.", say(server, "give 3 2", "/load kit"));
		// The 3x2 given before the failed load is still there.
		assertEquals("0:1x5 1:3x2", slots(server));
	}

	@Test
	void loadoutsAreFoundAgainAfterARestart() throws Exception {
		say(server, "give 1 5", "/save kit");
		// onDisable runs, and a new server on the same folder and player name must read the saved
		// loadout; permissions are not kept, so load is granted again.
		server.stop();
		server = new StandInServer(new File("classes"), "Alex");
		assertEquals("Successfully loaded layout.", say(server, "perm inventoryloader.load", "/load kit"));
		assertEquals("0:1x5", slots(server));
	}

	@Test
	void stoppingLogsTheShutdownLine() {
		final List<String> logged = new ArrayList<String>();
		// Records the messages logged under the plug-in's name, which getLogger uses.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("InventoryLoader").addHandler(handler);
		server.stop();
		Logger.getLogger("InventoryLoader").removeHandler(handler);
		// Stopping must log exactly one record.
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).endsWith("shutting down. Bshzzzzzz"));
	}

	@Test
	void saveKeepsToTheHighestCapUnlessBypassed() throws Exception {
		String full = "You have already reached your maximum loadout saves. Now you can only override.";
		// With only max.default, three saves succeed and a fourth new name is refused.
		assertEquals("Saved successfully.", say(server, "/save a", "/save b", "/save c"));
		assertEquals(full, say(server, "/save d"));
		assertEquals("Saved successfully.", say(server, "/save a"));
		// Overwriting a name at the cap is allowed; the notice comes just before the success
		// message.
		assertEquals("Loadout already exists. Attempting override from here on.", server.messages.get(server.messages.size() - 2));
		assertEquals("Saved successfully.", say(server, "perm inventoryloader.max.vip", "/save d"));
		// getConfig returns the cached config the plug-in reads, so the change applies at once.
		// The higher cap then wins: with default 3 and vip 2, four saves are already past both.
		server.plugin.getConfig().set("Max_Loadout_Info.vip", 2);
		assertEquals(full, say(server, "/save e"));
		assertEquals("Saved successfully.", say(server, "perm inventoryloader.bypass", "/save e"));
	}

	@Test
	void saveRefusesBlacklistedItemsAndPairsUnlessBypassed() throws Exception {
		assertEquals("Saved successfully.", say(server, "give 46", "/save kit"));
		assertEquals("\u00A7cYou may not save TNT together with flint and steel.", say(server, "give 259", "/save kit"));
		assertEquals("\u00A7cYou may not save bedrock.", say(server, "give 7", "/save kit"));
		assertEquals("Saved successfully.", say(server, "perm inventoryloader.bypass", "/save kit"));
	}

	@Test
	void loadWaitsForTheDelayOrForADeath() throws Exception {
		assertEquals("That loadout does not exist.", say(server, "/load kit"));
		say(server, "give 1", "/save kit");
		server.plugin.getConfig().set("Delay", 60);
		// The first load after the delay is set succeeds; a second within the delay is refused.
		assertEquals("Successfully loaded layout.", say(server, "/load kit"));
		assertEquals("You must wait before loading again.", say(server, "/load kit"));
		server.plugin.getConfig().set("Death", true);
		// With Death on, a die line fires PlayerDeathEvent through the registered listener; one
		// death allows one load, and the next load is refused again.
		assertEquals("You must die before doing that.", say(server, "/load kit"));
		assertEquals("Successfully loaded layout.", say(server, "die", "/load kit"));
		assertEquals("You must die before doing that.", say(server, "/load kit"));
	}

	@Test
	void deleteRemovesOnlyAnExistingLoadout() throws Exception {
		// Deleting a missing name is refused, both before any save and for a name other than the
		// saved one.
		assertEquals("That loadout does not exist.", say(server, "/delete kit"));
		say(server, "/save kit");
		assertEquals("That loadout does not exist.", say(server, "/delete other"));
		assertEquals("Successfully deleted loadout.", say(server, "/delete kit"));
		assertEquals("That loadout does not exist.", say(server, "/load kit"));
	}

	@Test
	void commandsNeedANameAndThePermission() throws Exception {
		assertEquals("/save <layout name>", say(server, "/save"));
		assertEquals("/load <layout name>", say(server, "/load"));
		assertEquals("/delete <layout name>", say(server, "/delete"));
		// A second server shares the plugins folder but grants no permissions.
		StandInServer stranger = new StandInServer(new File("classes"), "Stranger");
		// A player without permissions gets no message at all, and no player data folder is made.
		assertNull(say(stranger, "/save kit", "/load kit", "/delete kit"));
		assertFalse(new File("plugins/InventoryLoader/playerdata").exists());
	}
}
