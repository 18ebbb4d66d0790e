// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: the codec of
// each payload type, per direction and phase; the stand-in connection encodes and decodes with it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>(FriendlyByteBuf::new, 1_048_576);
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>(FriendlyByteBuf::new, 32_767);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY =
            new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new, 1_048_576);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY =
            new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new, 32_767);

    private record Entry<B, T>(StreamCodec<? super B, T> codec, int maxSize) {}

    private final Map<Identifier, Entry<B, ?>> entries = new HashMap<>();
    private final Supplier<B> buffers;
    private final int defaultMax;

    private PayloadTypeRegistry(Supplier<B> buffers, int defaultMax) {
        this.buffers = buffers;
        this.defaultMax = defaultMax;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() { return CLIENTBOUND_CONFIGURATION; }
    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() { return SERVERBOUND_CONFIGURATION; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    /**
     * Returns nothing in this stub, while Fabric API's register returns the type paired with its
     * codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultMax);
    }

    /**
     * Here maxSize only raises the limit that encode and decode check, while Fabric API's
     * registerLarge also splits a payload past the vanilla limit across several packets.
     */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super B, T> codec, int maxSize) {
        if (entries.putIfAbsent(type.id(), new Entry<>(codec, maxSize)) != null)
            throw new IllegalArgumentException("payload type registered twice: " + type.id());
    }

    /** Host: whether the type has a codec here. */
    public boolean has(Identifier id) {
        return entries.containsKey(id);
    }

    /** Host: the payload as it arrives at the other end: encoded to bytes here, decoded there. */
    public CustomPacketPayload cross(CustomPacketPayload payload) {
        return decode(payload.type().id(), encode(payload));
    }

    /** The payload's bytes, refused past the type's size limit. */
    @SuppressWarnings("unchecked")
    private byte[] encode(CustomPacketPayload payload) {
        Entry<B, CustomPacketPayload> e = (Entry<B, CustomPacketPayload>) entries.get(payload.type().id());
        if (e == null) throw new IllegalArgumentException("payload type not registered: " + payload.type().id());
        B buf = buffers.get();
        e.codec().encode(buf, payload);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        if (out.length > e.maxSize())
            throw new IllegalArgumentException(payload.type().id() + " is " + out.length + " bytes, over " + e.maxSize());
        return out;
    }

    /** Decodes bytes that must hold exactly one payload of the type. */
    private CustomPacketPayload decode(Identifier id, byte[] bytes) {
        Entry<B, ?> e = entries.get(id);
        if (e == null) throw new IllegalArgumentException("payload type not registered: " + id);
        if (bytes.length > e.maxSize()) throw new IllegalStateException(id + " over its size limit");
        B buf = buffers.get();
        buf.writeBytes(bytes);
        CustomPacketPayload p = (CustomPacketPayload) e.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException(id + ": " + buf.readableBytes() + " bytes left over");
        return p;
    }
}
