// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
package org.bukkit.inventory;

public class PlayerInventory {
	private final ItemStack[] contents = new ItemStack[36];

	public void clear() {
		java.util.Arrays.fill(contents, null);
	}

	public void setItem(int index, ItemStack item) {
		contents[index] = item;
	}

	public ItemStack[] getContents() {
		return contents.clone();
	}
}
