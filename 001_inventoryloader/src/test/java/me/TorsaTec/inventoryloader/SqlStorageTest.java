/*
 * Runs the plug-in with SQL storage against a local database and checks that the save, delete and
 * load commands keep each player's loadouts in one row of the InventoryLoader table, keyed by the
 * player's UUID. Before each test the table is dropped, the server is started through
 * startWithSql, and the save, load, delete and max.default permissions are granted with say. A
 * proxy put around the plug-in's connection records every Statement the plug-in creates, so the
 * test can check that each one is closed afterwards. The parameterized test calls the plug-in's
 * public loadout methods directly, once with file storage and once with SQL storage.
 */
package me.TorsaTec.inventoryloader;

import static me.TorsaTec.inventoryloader.LoadoutJobsTest.say;
import static me.TorsaTec.inventoryloader.LoadoutJobsTest.slots;
import static me.TorsaTec.inventoryloader.LoadoutJobsTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import me.TorsaTec.inventoryloader.Utils.Serializer;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInServer;

/** Use_SQL: true, against the MariaDB database and user that .ci/run makes. */
class SqlStorageTest {
	/**
	 * The same name goes into the JDBC URL of connect and into SQL_Database, so the test reads the
	 * database the plug-in writes.
	 */
	static final String DATABASE = "inventoryloader_test";
	StandInServer server;

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + DATABASE, "inventoryloader", "inventoryloader");
	}

	static StandInServer startWithSql(boolean useSql) throws Exception {
		// Settings are key, value pairs; start writes them into config.yml before the plug-in is
		// enabled.
		return start("Use_SQL", useSql, "SQL_Host", "localhost", "SQL_Port", 3306, "SQL_Database", DATABASE,
				"SQL_Username", "inventoryloader", "SQL_Password", "inventoryloader", "Delay", 0);
	}

	@BeforeEach
	void startServer() throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// The table is dropped first so every test starts with no rows, and the plug-in must
			// create the table again when it is enabled.
			statement.executeUpdate("DROP TABLE IF EXISTS InventoryLoader");
		}
		server = startWithSql(true);
		say(server, "perm inventoryloader.save", "perm inventoryloader.load", "perm inventoryloader.delete", "perm inventoryloader.max.default");
	}

	@Test
	void commandsKeepLoadoutsInTheTable() throws Exception {
		// next() is true only if enabling the plug-in created the table.
		try (Connection connection = connect(); ResultSet table = connection.getMetaData().getTables(DATABASE, null, "InventoryLoader", null)) {
			assertTrue(table.next());
		}
		// say returns only the last message, so this checks the second save.
		assertEquals("Saved successfully.", say(server, "give 1 5", "/save first kit", "give 3 2", "/save second"));
		final List<Statement> statements = new ArrayList<Statement>();
		// The plug-in's own connection is kept and the public field is swapped for a proxy that
		// forwards every call to it, so only Statements made after this point are recorded.
		final Connection plugins = ((InventoryLoader) server.plugin).sql.connection;
		((InventoryLoader) server.plugin).sql.connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			// A PreparedStatement is also a Statement, so both createStatement and
			// prepareStatement results are caught.
			Object made = method.invoke(plugins, args);
			if (made instanceof Statement) {
				statements.add((Statement) made);
			}
			return made;
		});
		// give 4 puts one item of type 4 in slot 2, after 1x5 and 3x2, so first kit is overwritten
		// with three slots and kit is a new name.
		assertEquals("Saved successfully.", say(server, "give 4", "/save first kit", "/save kit"));
		assertEquals("Successfully deleted loadout.", say(server, "/delete second", "/delete kit"));
		assertEquals("That loadout does not exist.", say(server, "/load second"));
		assertEquals("Successfully loaded layout.", say(server, "/load first kit"));
		// Example: first kit was last saved as 1x5, 3x2 and 4x1, and loading it restores those
		// slots in order 0, 1, 2.
		assertEquals("0:1x5 1:3x2 2:4x1", slots(server));
		// Every Statement the plug-in made during these commands must be closed by now.
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT PRIMARYKEY, loadouts FROM InventoryLoader")) {
			// The test expects exactly one row, keyed by the player's UUID as text.
			assertTrue(rows.next());
			assertEquals(server.player.getUniqueId().toString(), rows.getString(1));
			// All of the player's loadouts share one text column; a kept name appears directly
			// before %split2%, and a deleted name is absent.
			assertTrue(rows.getString(2).contains("first kit%split2%"));
			assertFalse(rows.getString(2).contains("second"));
		}
	}

	@Test
	void namesHoldingASeparatorAreRefused() throws Exception {
		assertEquals("That loadout name is not allowed.", say(server, "/save a%split1%b"));
		assertEquals("That loadout name is not allowed.", say(server, "/save a%split2%b"));
		// Refused names leave the player with no loadouts.
		assertTrue(((InventoryLoader) server.plugin).getLoadouts(server.player).isEmpty());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void publicLoadoutCallsWorkInBothStorageModes(boolean useSql) throws Exception {
		// This replaces the server that @BeforeEach started with SQL on; false switches the
		// plug-in to file storage.
		server = startWithSql(useSql);
		InventoryLoader plugin = (InventoryLoader) server.plugin;
		// Slot 0 is empty and slot 1 holds 7 of type 5; the empty slot must come back as null.
		ItemStack[] items = { null, new ItemStack(5, 7) };
		plugin.addLoadout("kit", server.player, Serializer.itemStackArrayToBase64(items));
		// A one-slot array with nothing in it still counts as a loadout.
		plugin.addLoadout("other", server.player, Serializer.itemStackArrayToBase64(new ItemStack[1]));
		assertEquals(2, plugin.getLoadouts(server.player).size());
		ItemStack[] loaded = plugin.loadLoadout("kit", server.player);
		assertNull(loaded[0]);
		assertEquals(7, loaded[1].getAmount());
		plugin.deleteLoadout("kit", server.player);
		// Only the other name is left after the delete.
		assertEquals("[other]", plugin.getLoadouts(server.player).keySet().toString());
	}
}
