// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
package org.bukkit.command;

public abstract class Command {
}
