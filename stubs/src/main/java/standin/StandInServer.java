// Stand-in for a Minecraft server: it loads one plug-in jar and reads, line by line, what one player does.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {
	public final JavaPlugin plugin;
	public final Player player;
	/** Every message sent to the player, oldest first. */
	public final List<String> messages = new ArrayList<String>();
	private final Set<String> permissions = new HashSet<String>();
	private final PlayerInventory inventory = new PlayerInventory();

	/** Loads the plug-in (a jar, or a folder of classes) and enables it, for one player of that name. */
	public StandInServer(File pluginJar, String playerName) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginJar.toURI().toURL() }, StandInServer.class.getClassLoader());
		YamlConfiguration description = new YamlConfiguration();
		try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
			description.load(reader);
		}
		plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
		// As on a server in offline mode, the UUID follows from the name, so saved data are found again.
		final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
		player = new Player() {
			public UUID getUniqueId() {
				return uuid;
			}

			public PlayerInventory getInventory() {
				return inventory;
			}

			// Only nodes added by a perm line count, whereas a Bukkit player also holds nodes that
			// a plugin.yml default grants.
			public boolean hasPermission(String name) {
				return permissions.contains(name);
			}

			public void sendMessage(String message) {
				System.out.println(message);
				messages.add(message);
			}
		};
		plugin.onEnable();
	}

	/** Does what one console line says, except stop. */
	public void run(String line) throws ReflectiveOperationException {
		String[] words = line.split(" ");
		if (line.startsWith("/")) {
			// The result of onCommand is dropped and no permission check comes first, whereas
			// Bukkit checks the command's permission and sends its usage when onCommand returns
			// false.
			plugin.onCommand(player, new Command() {
			}, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
		} else if (words[0].equals("give") && words.length > 1) {
			int slot = Arrays.asList(inventory.getContents()).indexOf(null);
			if (slot < 0) {
				System.out.println("The inventory is full.");
			} else {
				inventory.setItem(slot, new ItemStack(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
			}
		} else if (words[0].equals("perm") && words.length > 1) {
			permissions.add(words[1]);
		} else if (line.equals("die")) {
			Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(player));
		} else if (line.equals("inv")) {
			ItemStack[] contents = inventory.getContents();
			for (int i = 0; i < contents.length; i++) {
				if (contents[i] != null) {
					System.out.println(i + " " + contents[i].getTypeId() + " " + contents[i].getAmount());
				}
			}
		} else {
			System.out.println("Lines: /<command> [args...], give <typeId> [amount], perm <node>, die, inv, stop");
		}
	}

	public void stop() {
		plugin.onDisable();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: java -jar <server jar> <plug-in jar> [player name]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? args[1] : "Steve");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.equals("stop")) {
			try {
				server.run(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
}
