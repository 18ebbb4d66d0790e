// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        addPlayerSlots(inventory, 8, 84, true);
    }
}
