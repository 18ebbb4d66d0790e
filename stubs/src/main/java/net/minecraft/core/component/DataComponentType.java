// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed item component with its id and network codec.
package net.minecraft.core.component;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private final Identifier id;
    private final StreamCodec<RegistryFriendlyByteBuf, T> codec;

    public DataComponentType(Identifier id, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        this.id = id;
        this.codec = codec;
    }

    /**
     * The type holds its own id in this stub; Minecraft takes component ids from a registry.
     */
    public Identifier id() { return id; }

    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return codec; }

    @Override public String toString() { return id.toString(); }
}
