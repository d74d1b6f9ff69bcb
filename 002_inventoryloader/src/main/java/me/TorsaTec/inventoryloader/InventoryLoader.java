/*
 * Lets players save, load and delete named inventory loadouts, each kept under its name in a
 * per-player data file named by UUID. onCommand sends the load, save and delete labels to the
 * three handlers when the sender is a player with the matching permission. Saving checks a
 * permission-based limit and two item blacklists before writing the serialized contents. Loading
 * replaces the inventory, then records the time and a death mark in two in-memory collections that
 * gate the next load until a config delay passes or, with Death set, until onDeath clears the
 * mark.
 */
package me.TorsaTec.inventoryloader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.TorsaTec.inventoryloader.Utils.EnableShit;
import me.TorsaTec.inventoryloader.Utils.PluginFile;
import me.TorsaTec.inventoryloader.Utils.Serializer;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class InventoryLoader extends JavaPlugin implements Listener
{
	/**
	 * Relative path, so it resolves against the process's working directory; only handleDelete
	 * uses it, to check that the player's file exists before opening it.
	 */
	File folder = new File("plugins/InventoryLoader/playerdata");
	/**
	 * Player UUID string to the millis of that player's last successful load; held in memory only,
	 * so it starts empty after every restart.
	 */
	Map<String, Long> timerData = new HashMap<String, Long>();
	/**
	 * UUIDs of players who have loaded since their last death; handleLoad adds, onDeath removes.
	 */
	Set<String> deathData = new HashSet<String>();
	public void onEnable()
	{
		EnableShit.handleOnEnable(this, this, "50910");
	}

	public void onDisable() 
	{
		getLogger().info("InventoryLoader from ExampleDev shutting down. Bshzzzzzz");
	}
	
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		if(sender instanceof Player) 
		{
			// A player lacking the permission falls through every branch and gets no reply.
			if(label.equalsIgnoreCase("load") && sender.hasPermission("inventoryloader.load")) { handleLoad((Player) sender, args); }
			else if(label.equalsIgnoreCase("save") && sender.hasPermission("inventoryloader.save")) { handleSave((Player) sender, args); }
			else if(label.equalsIgnoreCase("delete") && sender.hasPermission("inventoryloader.delete")) { handleDelete((Player) sender, args); }
		}
		// Returning true for every sender means Bukkit never prints the command's usage text.
		return true;
	}
	
	@EventHandler
	public void onDeath(PlayerDeathEvent e)
	{
		String uid = e.getEntity().getUniqueId().toString();
		if(deathData.contains(uid))
		{
			deathData.remove(uid);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void handleDelete(Player p, String[] args)
	{
		boolean explain = false;
		if(args.length != 0)
		{
			String loadoutName = "";
			// Arguments are joined with spaces and the leading space is then stripped, so args
			// ["my","kit"] give " my kit" and then "my kit".
			for(String s : args) { loadoutName = loadoutName + " " + s; }
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			File file = new File(folder.getAbsolutePath() + "/" + p.getUniqueId().toString() + ".data");
			if(!file.exists())
			{
				p.sendMessage("That loadout does not exist.");
				return;
			}
			
			PluginFile pf = new PluginFile(this, "playerdata/" + p.getUniqueId().toString() + ".data");
			Set<String> loadouts = pf.getKeys(false);
			// Only top-level keys are loadout names, since handleSave stores each one as
			// "name.items".
			if(!loadouts.contains(loadoutName))
			{
				p.sendMessage("That loadout does not exist.");
				return;
			}
			
			pf.set(loadoutName, null);
			pf.save();
			p.sendMessage("Successfully deleted loadout.");

		}
		else explain = true;
		
		if(explain) p.sendMessage("/delete <layout name>");
	}
	@SuppressWarnings("deprecation")
	private void handleLoad(Player p, String[] args) 
	{
		boolean explain = false;
		if(args.length != 0)
		{
			String loadoutName = "";
			for(String s : args) { loadoutName = loadoutName + " " + s; }
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			
			PluginFile pf = new PluginFile(this, "playerdata/" + p.getUniqueId().toString() + ".data");
			Set<String> loadouts = pf.getKeys(false);
			if(!loadouts.contains(loadoutName))
			{
				p.sendMessage("That loadout does not exist.");
				return;
			}
			
			// With Death false the delay applies; with Death true the delay is skipped and the
			// death rule below applies instead.
			if(!getConfig().getBoolean("Death"))
			{
				// Delay is in seconds, so Delay 30 requires 30000 ms since the last load.
				long required = (getConfig().getInt("Delay") * 1000);
				// A player with no recorded load counts from 0, so the first load always passes
				// the delay.
				long last = timerData.containsKey(p.getUniqueId().toString()) ? timerData.get(p.getUniqueId().toString()) : 0;
				if((System.currentTimeMillis() - last) < required)
				{
					p.sendMessage("You must wait before loading again.");
					return;
				}
			}
			
			if(getConfig().getBoolean("Death") && deathData.contains(p.getUniqueId().toString()))
			{
				p.sendMessage("You must die before doing that.");
				return;
			}
			
			// Reads back the string handleSave wrote for this loadout.
			String info = pf.getString(loadoutName + ".items");
			
			
			try 
			{
				ItemStack[] items = Serializer.itemStackArrayFromBase64(info);
				// The inventory is emptied once the loadout is read, so any slot whose saved entry is
				// null ends up empty rather than keeping its old item.
				p.getInventory().clear();
				for(int i = 0; i < items.length; i++)
				{
					ItemStack item = items[i];
					if(item != null)
					{
						// Index i is the slot, matching the order getContents gave when the
						// loadout was saved.
						p.getInventory().setItem(i, item);
					}
				}
				
				// Both marks are set only after the items were placed, so a failed read leaves the
				// player free to retry.
				deathData.add(p.getUniqueId().toString());
				timerData.put(p.getUniqueId().toString(), System.currentTimeMillis());
				p.sendMessage("Successfully loaded layout.");
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				p.sendMessage("Something went wrong.");
			}
		}
		else explain = true;
		
		if(explain) p.sendMessage("/load <layout name>");
	}
	
	@SuppressWarnings("deprecation")
	private void handleSave(Player p, String[] args)
	{
		boolean explain = false;
		if(args.length != 0)
		{
			String loadoutName = "";
			for(String s : args) { loadoutName = loadoutName + " " + s; }
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			// A "." would nest the name as a YAML path.
			if(loadoutName.contains("."))
			{
				p.sendMessage("That loadout name is not allowed.");
				return;
			}
			
			PluginFile pf = new PluginFile(this, "playerdata/" + p.getUniqueId().toString() + ".data");
			
			Set<String> loadouts = pf.getKeys(false);
			// The save still goes ahead; this only tells the player the old loadout will be
			// replaced.
			if(loadouts.contains(loadoutName))
			{
				p.sendMessage("Loadout already exists. Attempting override from here on.");
			}
			int loadoutCount = pf.getKeys(false).size();
			int maxLoadout  =0;
			
			ConfigurationSection groupCon = getConfig().getConfigurationSection("Max_Loadout_Info");
			// The limit is the highest value among the groups the player holds, e.g. vip:3 and
			// default:1 give 3; with no matching group it stays 0, so only overwrites are allowed.
			for(String permGroup : groupCon.getKeys(false))
			{
				if(p.hasPermission("inventoryloader.max." + permGroup))
				{
					int testMax = groupCon.getInt(permGroup);
					if(testMax > maxLoadout)
					{
						maxLoadout = testMax;
					}
				}
			}
			
			// With a limit of 3 and 3 saved loadouts, a new name is refused but an existing name
			// can still be overwritten, and bypass skips the check.
			if(loadoutCount >= maxLoadout && !loadouts.contains(loadoutName) && !p.hasPermission("inventoryloader.bypass"))
			{
				p.sendMessage("You have already reached your maximum loadout saves. Now you can only override.");
				return;
			}
			
			for(String itemID : getConfig().getStringList("Item_Blacklist"))
			{
				for(ItemStack item : p.getInventory().getContents())
				{
					if(item != null)
					{
						// Only the part before ":" is compared, so "276:5" blocks every item of
						// type 276 whatever its data value.
						if(item.getTypeId() == Integer.valueOf(itemID.split(":")[0]) && !p.hasPermission("inventoryloader.bypass"))
						{
							p.sendMessage(makeColors(getConfig().getString("Item_Blacklist_Message")));
							return;
						}
					}
				}
			}
			
			ConfigurationSection pairedBlacklist = getConfig().getConfigurationSection("Paired_Blacklist"); 
			// A pair blocks saving only when every listed ID is found somewhere in the inventory;
			// an empty Items list leaves allFound true, so that pair always matches.
			for(String pairIdentifier : pairedBlacklist.getKeys(false))
			{
				List<String> itemIDs = pairedBlacklist.getStringList(pairIdentifier + ".Items");
				boolean allFound = true;
				for(String itemID : itemIDs)
				{
					ItemStack[] contents = p.getInventory().getContents();
					boolean found = false;
					for(ItemStack item : contents)
					{
						if(item != null)
						{
							if(item.getTypeId() == Integer.valueOf(itemID.split(":")[0]))
							{
								found = true;
							}
						}
					}
					
					if(!found)
					{
						allFound = false;
					}
				}

				if(allFound && !p.hasPermission("inventoryloader.bypass"))
				{
					p.sendMessage(makeColors(pairedBlacklist.getString(pairIdentifier + ".Message")));
					return;
				}
			}
			
			// The raw slot array, nulls included, is stored so load can restore each item to its
			// own slot.
			ItemStack[] contents = p.getInventory().getContents();
			pf.set(loadoutName + ".items", Serializer.itemStackArrayToBase64(contents));
			pf.save();
			p.sendMessage("Saved successfully.");
		}
		else explain = true;
		
		if(explain) p.sendMessage("/save <layout name>");
	}
	
	
	
	
	


	@SuppressWarnings("deprecation")
	public static String makeColors(String s) {
		// Codes are matched case-sensitively, so "&cHi" becomes red "Hi" but "&C" is left as is;
		// the last step replaces each single backslash with a space, since the regex "\\\\"
		// matches one backslash.
		return s.replaceAll("&0", "" + ChatColor.BLACK)
				.replaceAll("&1", "" + ChatColor.DARK_BLUE)
				.replaceAll("&2", "" + ChatColor.DARK_GREEN)
				.replaceAll("&3", "" + ChatColor.DARK_AQUA)
				.replaceAll("&4", "" + ChatColor.DARK_RED)
				.replaceAll("&5", "" + ChatColor.DARK_PURPLE)
				.replaceAll("&6", "" + ChatColor.GOLD)
				.replaceAll("&7", "" + ChatColor.GRAY)
				.replaceAll("&8", "" + ChatColor.DARK_GRAY)
				.replaceAll("&9", "" + ChatColor.BLUE)
				.replaceAll("&a", "" + ChatColor.GREEN)
				.replaceAll("&b", "" + ChatColor.AQUA)
				.replaceAll("&c", "" + ChatColor.RED)
				.replaceAll("&d", "" + ChatColor.LIGHT_PURPLE)
				.replaceAll("&e", "" + ChatColor.YELLOW)
				.replaceAll("&f", "" + ChatColor.WHITE)
				.replaceAll("&r", "" + ChatColor.RESET)
				.replaceAll("&l", "" + ChatColor.BOLD)
				.replaceAll("&o", "" + ChatColor.ITALIC)
				.replaceAll("&k", "" + ChatColor.MAGIC)
				.replaceAll("&m", "" + ChatColor.STRIKETHROUGH)
				.replaceAll("&n", "" + ChatColor.UNDERLINE)
				.replaceAll("\\\\", " ");
	}
}
