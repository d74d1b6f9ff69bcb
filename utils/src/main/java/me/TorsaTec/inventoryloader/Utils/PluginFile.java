package me.TorsaTec.inventoryloader.Utils;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A YAML file under the plug-in's data folder, loaded when it exists. */
public class PluginFile extends YamlConfiguration {
	private final File file;

	public PluginFile(JavaPlugin plugin, String path) {
		file = new File(plugin.getDataFolder(), path);
		if (file.exists()) {
			try {
				load(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Writes the file, making its folders. */
	public void save() {
		try {
			save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
