package me.TorsaTec.inventoryloader.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A MySQL or MariaDB database, reached over JDBC. Table, column and type names come from the code. */
public class SQLShit {
	public Connection connection;

	public SQLShit(String host, String port, String database, String username, String password) {
		try {
			connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Makes the table, keyed by its PRIMARYKEY column, unless the database has it. */
	public void testTable(String table, String database) {
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + database + "`.`" + table + "` (PRIMARYKEY VARCHAR(64) NOT NULL PRIMARY KEY)");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** One column of the row whose PRIMARYKEY is the key. */
	public class TableSlot {
		final String table;
		final String key;
		final String column;
		final String type;

		public TableSlot(String table, String key, String column, String type) {
			this.table = table;
			this.key = key;
			this.column = column;
			this.type = type;
		}
	}

	/**
	 * Stores the value in the slot. A missing column is added with the slot's type, the rows
	 * already there getting the default; a missing row is added.
	 */
	public void set(TableSlot slot, String value, String defaultValue) {
		try {
			try (ResultSet columns = connection.getMetaData().getColumns(connection.getCatalog(), null, slot.table, slot.column)) {
				if (!columns.next()) {
					try (Statement statement = connection.createStatement()) {
						statement.executeUpdate("ALTER TABLE `" + slot.table + "` ADD COLUMN `" + slot.column + "` " + slot.type);
					}
					try (PreparedStatement statement = connection.prepareStatement("UPDATE `" + slot.table + "` SET `" + slot.column + "` = ?")) {
						statement.setString(1, defaultValue);
						statement.executeUpdate();
					}
				}
			}
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO `" + slot.table + "` (PRIMARYKEY, `" + slot.column + "`) VALUES (?, ?) ON DUPLICATE KEY UPDATE `" + slot.column + "` = ?")) {
				statement.setString(1, slot.key);
				statement.setString(2, value);
				statement.setString(3, value);
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
