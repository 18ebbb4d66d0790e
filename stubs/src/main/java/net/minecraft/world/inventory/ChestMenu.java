// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: a chest's rows of slots above the player's.
package net.minecraft.world.inventory;

import java.util.Arrays;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final ItemStack[] items;

    /** {@code inventory} may be null (no player): then only the chest's slots exist. */
    public ChestMenu(int rows, Inventory inventory) {
        items = new ItemStack[rows * 9];
        Arrays.fill(items, ItemStack.EMPTY);
        for (int i = 0; i < items.length; i++) {
            int slot = i;
            slots.add(new Slot(8 + (i % 9) * 18, 18 + (i / 9) * 18, () -> items[slot]));
        }
        if (inventory != null) addPlayerSlots(inventory, 8, rows * 18 + 31, true);
    }

    /** Host: puts a stack into a chest slot. */
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
