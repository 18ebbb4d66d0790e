// Stand-in for Fabric API's client configuration networking: receivers for server payloads in the
// configuration phase, answered through the context's response sender.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Unlike Fabric API, this stub offers no way to unregister a receiver, so a handler once
 * registered stays in the static map for the whole JVM.
 */
public final class ClientConfigurationNetworking {
    private ClientConfigurationNetworking() {}

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }

    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundConfiguration().has(type.id()))
            throw new IllegalArgumentException("no clientbound configuration payload type " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Host: the receiver for a type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPayloadHandler<T> receiver(Identifier id) {
        return (ConfigurationPayloadHandler<T>) RECEIVERS.get(id);
    }
}
