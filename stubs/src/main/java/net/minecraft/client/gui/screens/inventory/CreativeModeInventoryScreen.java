// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: the creative item picker.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike Minecraft, there are no tabs, search box or item grid; only the hotbar is shown.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(new ItemPickerMenu(player.getInventory()), Component.translatable("container.creative"));
        imageWidth = 195;
        imageHeight = 136;
        inventoryLabelY = imageHeight - 94;
    }

    /** The creative window's menu: only the hotbar row. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Inventory inventory) {
            addPlayerSlots(inventory, 9, 112, false);
        }
    }
}
