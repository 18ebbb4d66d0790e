// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a custom payload and its typed id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload kind is registered and sent under. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
