// Stand-in for the Bukkit API: only the members that InventoryLoader and the stand-in server call.
// Items are saved with Java serialization here, where the real ItemStack serializes itself for the Bukkit object streams.
package org.bukkit.inventory;

import java.io.Serializable;

public class ItemStack implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int type;
	private final int amount;

	public ItemStack(int type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public int getTypeId() {
		return type;
	}

	public int getAmount() {
		return amount;
	}
}
