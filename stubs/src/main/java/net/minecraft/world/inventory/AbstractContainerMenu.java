// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the slots of an open container.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Host: a slot at (x, y) inside the container image, showing the stack its getter returns. */
    public record Slot(int x, int y, Supplier<ItemStack> item) {
    }

    /** Host: the slots in order. */
    public final List<Slot> slots = new ArrayList<>();

    /** The player's main inventory (3 rows from y, when {@code main}) and hotbar (y + 58, or y alone). */
    protected void addPlayerSlots(Inventory inventory, int x, int y, boolean main) {
        for (int i = main ? 9 : 36; i < 36; i++) {
            int slot = i;
            slots.add(new Slot(x + (i % 9) * 18, y + (i / 9 - 1) * 18, () -> inventory.getItem(slot)));
        }
        for (int i = 0; i < 9; i++) {
            int slot = i;
            slots.add(new Slot(x + i * 18, main ? y + 58 : y, () -> inventory.getItem(slot)));
        }
    }
}
