// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
	protected FileConfiguration() {
		super(new LinkedHashMap<String, Object>());
	}
}
