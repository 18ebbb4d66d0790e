// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind, named by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    public Item() {
    }

    /** Host: translatable "item.&lt;ns&gt;.&lt;path&gt;" of the registry id. */
    public Component getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatable(id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath());
    }

    /** The registry id, e.g. "minecraft:paper". */
    @Override public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item@" + Integer.toHexString(hashCode()) : id.toString();
    }
}
