package me.TorsaTec.inventoryloader.Utils;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class EnableShit {
	/**
	 * Writes the default config.yml into the data folder when none is there, and registers the
	 * listener's event handlers. The id is the plug-in's number on its download page; nothing is
	 * read from there.
	 */
	public static void handleOnEnable(JavaPlugin plugin, Listener listener, String id) {
		plugin.saveDefaultConfig();
		Bukkit.getPluginManager().registerEvents(listener, plugin);
	}
}
