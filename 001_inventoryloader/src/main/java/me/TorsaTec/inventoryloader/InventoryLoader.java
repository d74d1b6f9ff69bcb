/*
 * Lets players save their current inventory under a name, restore it later and delete it, through
 * the load, save and delete command labels. Each player's loadouts are stored in one of two
 * places: a single SQL row keyed by the player's UUID, whose loadouts column packs every entry
 * into one string, or a per-player data file with one key per loadout. The Use_SQL setting read in
 * onEnable picks the mode. The command handlers go through getLoadouts, loadLoadout, addLoadout
 * and deleteLoadout, which hide the storage mode. Loading is limited by a cooldown or by a rule
 * that the player must die between loads, tracked in two in-memory collections shared by
 * handleLoad and the death listener.
 */
package me.TorsaTec.inventoryloader;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.TorsaTec.inventoryloader.Utils.EnableShit;
import me.TorsaTec.inventoryloader.Utils.PluginFile;
import me.TorsaTec.inventoryloader.Utils.SQLShit;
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

public class InventoryLoader extends JavaPlugin implements Listener{
	/**
	 * Resolved against the working directory; used only for the file-existence check in
	 * handleDelete.
	 */
	File								folder				=	new File("plugins/InventoryLoader/playerdata");
	/**
	 * Player UUID string to the System.currentTimeMillis() of their last successful load; held in
	 * memory only.
	 */
	Map<String,Long>					timerData			=	new HashMap<String,Long>();
	/**
	 * UUIDs of players who have loaded since their last death; onDeath removes them again.
	 */
	Set<String>							deathData			=	new HashSet<String>();
	boolean								useSQL				=	false;
	SQLShit								sql					=	null;
	
	public void onEnable(){
		EnableShit.handleOnEnable(this, this, "50910");
		// In file mode sql stays null, so every SQL branch depends on useSQL being true only when
		// this block ran.
		useSQL = getConfig().getBoolean("Use_SQL");
		if(useSQL){
			sql = new SQLShit(getConfig().getString("SQL_Host"), getConfig().getString("SQL_Port"), getConfig().getString("SQL_Database"), getConfig().getString("SQL_Username"), getConfig().getString("SQL_Password"));
			sql.testTable("InventoryLoader", getConfig().getString("SQL_Database"));
		}
	}
	public void onDisable(){
		this.getLogger().info("InventoryLoader from PluginAuthor shutting down. Bshzzzzzz");
	}
	
	/**
	 * Returns loadout id to serialized data: an empty map when the player has no row or file keys,
	 * and null if the SQL query throws.
	 */
	public Map<String,String> getLoadouts(Player p){
		if(this.useSQL){
			try (Statement statement = this.sql.connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT * FROM InventoryLoader WHERE PRIMARYKEY = '" + p.getUniqueId().toString() + "'");
			Map<String,String> loadoutData = new HashMap<String, String>();
			if(rs.next()){
				String info = rs.getString("loadouts");
				// The parentheses are only a regex group, so this splits on the literal text
				// %split1%.
				String[] s = info.split("(%split1%)");
				for(String wholeData:s){
					// A stored string left by deleteLoadout can start with %split1%, which yields
					// an empty first piece here.
					if(wholeData.equals("")){
						continue;
					}
					String id = wholeData.split("(%split2%)")[0];
					// Each non-empty entry needs a %split2% for index 1 to exist.
					String data = wholeData.split("(%split2%)")[1];
					loadoutData.put(id, data);
				}
				return loadoutData;
			}else{
				return loadoutData;
			}
			
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}else{
			PluginFile pf = new PluginFile(this,"playerdata/" + p.getUniqueId().toString() + ".data");
			Map<String,String> loadoutData = new HashMap<String, String>();
			for(String id:pf.getKeys(false)){
				loadoutData.put(id, pf.getString(id));
			}
			return loadoutData;
		}
	}
	
	/**
	 * Finds the entry whose id matches and decodes its Base64 data into inventory contents;
	 * returns null if there is no row, no match, or a read or decode error.
	 */
	public ItemStack[] loadLoadout(String id, Player p){	
		if(this.useSQL){
			try (Statement statement = this.sql.connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT * FROM InventoryLoader WHERE PRIMARYKEY = '" + p.getUniqueId().toString() + "'");
			if(rs.next()){
				String info = rs.getString("loadouts");
				String[] s = info.split("(%split1%)");
				for(String wholeData:s){
					String testid = wholeData.split("(%split2%)")[0];
					if(testid.equals(id)){
						return Serializer.itemStackArrayFromBase64(wholeData.split("(%split2%)")[1]);
					}
				}
			}else{
				return null;
			}
			return null;
			} catch (SQLException | IOException e) {
				e.printStackTrace();
			}
			return null;
		}else{
			PluginFile pf = new PluginFile(this,"playerdata/" + p.getUniqueId().toString() + ".data");
			try {
				return Serializer.itemStackArrayFromBase64(pf.getString(id));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Removes one entry; in SQL mode it rewrites the whole packed string, and any exception is
	 * swallowed without a message.
	 */
	public void deleteLoadout(String loadout, Player p){
		if(this.useSQL){
			try (Statement statement = this.sql.connection.createStatement()) {
				ResultSet rs = statement.executeQuery("SELECT * FROM InventoryLoader WHERE PRIMARYKEY = '" + p.getUniqueId().toString() + "'");
				if(!rs.next()){
					return;
				}

				String info = rs.getString("loadouts");
				String[] s = info.split("(%split1%)");
				for(String wholeData:s){
					String id = wholeData.split("(%split2%)")[0];
					if(id.equals(loadout)){
						// Matched with its leading separator, so another entry ending the same way stays.
						info = ("%split1%" + info).replace("%split1%" + wholeData, "");
						break;
					}
				}
				// Example: deleting a from a%split2%X%split1%b%split2%Y stores %split1%b%split2%Y,
				// and deleting the only entry stores an empty string.
				SQLShit.TableSlot slot = this.sql.new TableSlot("InventoryLoader", p.getUniqueId().toString(), "loadouts", "TEXT");
				this.sql.set(slot, info, "");
			}catch(Exception e){	
			}
		}else{
			PluginFile pf = new PluginFile(this,"playerdata/" + p.getUniqueId().toString() + ".data");
			pf.set(loadout, null);
			pf.save();
		}
	}
	
	/**
	 * Adds or replaces a loadout; in SQL mode it rebuilds the packed string from getLoadouts and
	 * writes it back in one set call.
	 */
	public void addLoadout(String id, Player p, String data){
		if(this.useSQL){
			if(!isStorableLoadoutId(id)){
				return;
			}
			Map<String,String> loadouts = this.getLoadouts(p);
			// Entries are joined with %split1%, id and data within an entry with %split2%
			String info = "";
			// The replaced id is skipped here and appended below, so an overridden loadout moves
			// to the end; the other entries follow HashMap key order.
			for(String priorid:loadouts.keySet()){
				if(priorid.equals(id)){
					continue;
				}
				if(info.equalsIgnoreCase("")){
					info += (priorid + "%split2%" + loadouts.get(priorid));
				}else{
					info += ("%split1%" + priorid + "%split2%" + loadouts.get(priorid));
				}
			}
			if(info.equalsIgnoreCase("")){
				info += (id + "%split2%" + data);
			}else{
				info += ("%split1%" + id + "%split2%" + data);
			}
			SQLShit.TableSlot slot = this.sql.new TableSlot("InventoryLoader", p.getUniqueId().toString(), "loadouts", "TEXT");
			this.sql.set(slot, info, "");
		}else{
			PluginFile pf = new PluginFile(this,"playerdata/" + p.getUniqueId().toString() + ".data");
			pf.set(id, data);
			pf.save();
		}
	}
	
	// In file mode a "." would nest the id as a YAML path.
	private boolean isStorableLoadoutId(String id){
		// In SQL mode a separator inside an id would split wrongly, e.g. a%split2%b would be read
		// back as id a.
		return id != null && (this.useSQL ? !id.contains("%split1%") && !id.contains("%split2%") : !id.contains("."));
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(sender instanceof Player){
			if(label.equalsIgnoreCase("load") && sender.hasPermission("inventoryloader.load")){
				handleLoad((Player)sender,args);
			}else if(label.equalsIgnoreCase("save") && sender.hasPermission("inventoryloader.save")){
				handleSave((Player)sender,args);
			}else if(label.equalsIgnoreCase("delete") && sender.hasPermission("inventoryloader.delete")){
				handleDelete((Player)sender,args);
			}
		}	
		return true;
	}
	
	@EventHandler
	public void onDeath(PlayerDeathEvent e){
		String uid = e.getEntity().getUniqueId().toString();
		if(deathData.contains(uid)){
			deathData.remove(uid);
		}
	}
	
	/**
	 * Rebuilds the name from all arguments, checks it exists and deletes it; with no arguments it
	 * prints usage.
	 */
	private void handleDelete(Player p, String[] args) {
		boolean explain = false;
		if(args.length != 0){
			String loadoutName = "";
			for(String s:args){
				loadoutName += " " + s;
			}
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			if(!this.useSQL){
				// In file mode, a player without a data file is told the loadout is missing before
				// getLoadouts runs.
				File file = new File(folder.getAbsolutePath() + "/" + p.getUniqueId().toString() + ".data");
				if(!file.exists()){
					p.sendMessage("That loadout does not exist.");
					return;
				}
			}
			
			Map<String,String> loadouts = this.getLoadouts(p);
			if(!loadouts.containsKey(loadoutName)){
				p.sendMessage("That loadout does not exist.");
				return;
			}
			this.deleteLoadout(loadoutName, p);
			p.sendMessage("Successfully deleted loadout.");
		}else{
			explain = true;
		}
		if(explain){
			p.sendMessage("/delete <layout name>");
		}
	}

	private void handleLoad(Player p, String[] args) {
		boolean explain = false;
		if(args.length != 0){
			String loadoutName = "";
			for(String s:args){
				loadoutName += " " + s;
			}
			// Arguments are joined with single spaces: ["my","kit"] gives " my kit", and dropping
			// the first space leaves "my kit".
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			Map<String,String> loadouts = this.getLoadouts(p);
			if(!loadouts.containsKey(loadoutName)){
				p.sendMessage("That loadout does not exist.");
				return;
			}
			
			if(!getConfig().getBoolean("Death")){
				// Delay is in seconds: 30 gives 30000 ms. A player never seen before has last 0,
				// so their first load passes.
				long required = getConfig().getInt("Delay") * 1000;
				long last = 0;
				if(timerData.containsKey(p.getUniqueId().toString())){
					last = timerData.get(p.getUniqueId().toString());
				}
				if((System.currentTimeMillis() - last) < required){
					p.sendMessage("You must wait before loading again.");
					return;
				}
			}
			// When Death is true the cooldown above is skipped entirely, and only a death since
			// the last load allows another.
			if(getConfig().getBoolean("Death")){
				if(deathData.contains(p.getUniqueId().toString())){
					p.sendMessage("You must die before doing that.");
					return;
				}
			}
			ItemStack[] items = loadLoadout(loadoutName,p);
			if(items == null){
				p.sendMessage("Something went wrong.");
				return;
			}
			// The inventory is cleared once the loadout is read, so slots that are null in the
			// loadout end up empty.
			p.getInventory().clear();
			int index = 0;
			// Array index maps straight to inventory slot number.
			for(ItemStack i:items){
				if(i != null){
					p.getInventory().setItem(index, i);
				}
				index++;
			}
			// Both trackers are updated in either mode, so switching Death later uses current
			// data.
			this.deathData.add(p.getUniqueId().toString());
			this.timerData.put(p.getUniqueId().toString(), System.currentTimeMillis());
			p.sendMessage("Successfully loaded layout.");
		}else{
			explain = true;
		}
		if(explain){
			p.sendMessage("/load <layout name>");
		}
	}

	/**
	 * Saves the whole inventory under a name after the limit check and two blacklist checks;
	 * bypass permission skips the limit and both blacklists.
	 */
	private void handleSave(Player p, String[] args) {
		boolean explain = false;
		if(args.length != 0){
			String loadoutName = "";
			for(String s:args){
				loadoutName += " " + s;
			}
			loadoutName = loadoutName.replaceFirst("[ ]", "");
			if(!isStorableLoadoutId(loadoutName)){
				p.sendMessage("That loadout name is not allowed.");
				return;
			}
			Map<String,String> loadouts = this.getLoadouts(p);
			if(loadouts.containsKey(loadoutName)){
				p.sendMessage("Loadout already exists. Attempting override from here on.");
			}
			int loadoutCount = loadouts.size();
			int maxLoadout = 0;
			ConfigurationSection groupCon  = getConfig().getConfigurationSection("Max_Loadout_Info");
			// The limit is the highest value among groups the player has
			// inventoryloader.max.<group> for: with default 3 and vip 10, holding both gives 10.
			// Holding none gives 0.
			for(String permGroup: groupCon.getKeys(false)){
				if(p.hasPermission("inventoryloader.max." + permGroup)){
					int testMax = groupCon.getInt(permGroup);
					if(testMax > maxLoadout){
						maxLoadout = testMax;
					}
				}
			}
			
			// Overwriting an existing name is allowed even at or above the limit.
			if(loadoutCount >= maxLoadout && !loadouts.containsKey(loadoutName)){
				if(!p.hasPermission("inventoryloader.bypass")){
					p.sendMessage("You have already reached your maximum loadout saves. Now you can only override.");
					return;
				}
			}
			
			for(String itemID: getConfig().getStringList("Item_Blacklist")){
				for(ItemStack i: p.getInventory().getContents()){
					if(i == null){
						continue;
					}
					// Blacklist entries are like id:data; only the part before the colon is
					// compared, so every data value of that item type matches.
					if(i.getTypeId() == Integer.valueOf(itemID.split(":")[0])){
						if(!p.hasPermission("inventoryloader.bypass")){
							p.sendMessage(makeColors(getConfig().getString("Item_Blacklist_Message")));
							return;
						}
					}
				}
			}
			ConfigurationSection pairedBlacklist = getConfig().getConfigurationSection("Paired_Blacklist");
			// A pair blocks the save only when every listed item type is present somewhere in the
			// inventory; an empty Items list leaves allFound true and blocks every save.
			for(String pairIdentifier: pairedBlacklist.getKeys(false)){
				List<String> itemIDs = pairedBlacklist.getStringList(pairIdentifier + ".Items");
				boolean allFound = true;
				for(String itemID: itemIDs){
					ItemStack[] contents = p.getInventory().getContents();
					boolean found = false;
					for(ItemStack i: contents){
						if(i == null){
							continue;
						}
						if(i.getTypeId() == Integer.valueOf(itemID.split(":")[0])){
							found = true;
						}
					}
					if(!found){
						allFound = false;
					}
				}
				if(allFound && !p.hasPermission("inventoryloader.bypass")){
					p.sendMessage(makeColors(pairedBlacklist.getString(pairIdentifier + ".Message")));
					return;
				}
			}
	        ItemStack[] contents = p.getInventory().getContents();
	        // The contents array includes null slots, so slot positions survive the round trip
	        // through Base64.
	        addLoadout(loadoutName, p, Serializer.itemStackArrayToBase64(contents));
			p.sendMessage("Saved successfully.");
		}else{
			explain = true;
		}
		if(explain){
			p.sendMessage("/save <layout name>");
		}
	}
	
	/**
	 * Turns ampersand codes into chat colour codes, lowercase letters only, so &A is left
	 * unchanged; the last step replaces each backslash with a space.
	 */
	public static String makeColors(String s){
		return s.replaceAll("&0", ChatColor.BLACK + "")
				.replaceAll("&1", ChatColor.DARK_BLUE + "")
				.replaceAll("&2", ChatColor.DARK_GREEN + "")
				.replaceAll("&3", ChatColor.DARK_AQUA + "")
				.replaceAll("&4",  ChatColor.DARK_RED + "")
				.replaceAll("&5", ChatColor.DARK_PURPLE + "")
				.replaceAll("&6", ChatColor.GOLD + "")
				.replaceAll("&7", ChatColor.GRAY + "")
				.replaceAll("&8", ChatColor.DARK_GRAY + "")
				.replaceAll("&9", ChatColor.BLUE + "")
				.replaceAll("&a", ChatColor.GREEN + "")
				.replaceAll("&b", ChatColor.AQUA + "")
				.replaceAll("&c", ChatColor.RED + "")
				.replaceAll("&d", ChatColor.LIGHT_PURPLE + "")
				.replaceAll("&e", ChatColor.YELLOW + "")
				.replaceAll("&f", ChatColor.WHITE + "")
				.replaceAll("&r", ChatColor.RESET + "")
				.replaceAll("&l", ChatColor.BOLD + "")
				.replaceAll("&o", ChatColor.ITALIC + "")
				.replaceAll("&k", ChatColor.MAGIC + "")
				.replaceAll("&m", ChatColor.STRIKETHROUGH + "")
				.replaceAll("&n", ChatColor.UNDERLINE + "").replaceAll("\\\\", " ");
	}
}
