// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the lore lines under an item's name.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

import java.util.List;

public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
