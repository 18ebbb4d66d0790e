// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen: a chest window.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    /** A chest of {@code rows} rows over the current player's inventory (if a player exists). */
    public ContainerScreen(Component title, int rows) {
        super(new ChestMenu(rows, Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getInventory()), title);
        imageHeight = 114 + rows * 18;
        inventoryLabelY = imageHeight - 94;
    }
}
