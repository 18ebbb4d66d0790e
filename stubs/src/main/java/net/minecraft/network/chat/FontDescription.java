// Stand-in for Minecraft's net.minecraft.network.chat.FontDescription: which font a text run uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font named by a resource id; toString includes the id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
