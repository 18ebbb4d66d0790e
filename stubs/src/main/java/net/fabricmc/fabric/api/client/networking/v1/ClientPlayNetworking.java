// Stand-in for Fabric API's client play networking: receivers for server payloads in the play
// phase, and sending to the server through the stand-in connection (standin.Server).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type.id()))
            throw new IllegalArgumentException("no clientbound play payload type " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while connected to a server that receives this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        standin.Server s = standin.Server.current();
        return s != null && PayloadTypeRegistry.serverboundPlay().has(type.id()) && s.accepts(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        standin.Server s = standin.Server.current();
        if (s == null) throw new IllegalStateException("not connected");
        s.receive(PayloadTypeRegistry.serverboundPlay(), payload);
    }

    /** Host: the receiver for a type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> receiver(Identifier id) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(id);
    }
}
