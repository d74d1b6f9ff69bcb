// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
	private static final PluginManager pluginManager = new PluginManager();

	private Bukkit() {
	}

	public static PluginManager getPluginManager() {
		return pluginManager;
	}
}
