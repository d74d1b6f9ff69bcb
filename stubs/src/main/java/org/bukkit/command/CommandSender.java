// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {
	boolean hasPermission(String name);

	void sendMessage(String message);
}
