// Stand-in host (not part of the mod): the server end of the stand-in connection. A game's server is
// not rebuilt; the start and the tests play it: what it sends in the configuration and play phases,
// what it answers, the payloads and commands the client sent, the online players and the command
// tree that answers suggestions. Every payload crosses as bytes through the registered codecs.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Server {
    private static Server current;

    /** What the client sent, decoded on this side, in order. */
    public final List<CustomPacketPayload> received = new ArrayList<>();
    /** Commands the client ran (without the slash). */
    public final List<String> commands = new ArrayList<>();
    /** The online players (the local player is added on join). */
    public final List<GameProfile> players = new ArrayList<>();
    /** The command tree the client completes against. */
    public final CommandDispatcher<ClientSuggestionProvider> commandTree = new CommandDispatcher<>();

    private final Map<Identifier, BiConsumer<Server, CustomPacketPayload>> handlers = new HashMap<>();
    private Set<Identifier> accepted; // null: every serverbound type (a server with the plugin)
    private Consumer<Server> onConfigure = s -> {};
    private Consumer<Server> onJoin = s -> {};
    private Minecraft client;
    private ClientPacketListener listener;
    private boolean play;
    /** Play payloads the server sent during configuration; they go out once play begins. */
    private final List<CustomPacketPayload> afterConfiguration = new ArrayList<>();

    public static Server current() {
        return current;
    }

    /** Receive only these types (none: a server without the plugin). */
    public Server accept(CustomPacketPayload.Type<?>... types) {
        accepted = new java.util.HashSet<>();
        for (var t : types) accepted.add(t.id());
        return this;
    }

    public boolean accepts(Identifier id) {
        return accepted == null || accepted.contains(id);
    }

    /** What the server does in the configuration phase, before play. */
    public Server onConfigure(Consumer<Server> action) {
        onConfigure = action;
        return this;
    }

    /** What the server does once the client has joined. */
    public Server onJoin(Consumer<Server> action) {
        onJoin = action;
        return this;
    }

    /** The server's answer to a payload type the client sends. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> Server on(CustomPacketPayload.Type<T> type, BiConsumer<Server, T> handler) {
        handlers.put(type.id(), (BiConsumer<Server, CustomPacketPayload>) handler);
        return this;
    }

    public Server player(String name) {
        players.add(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        return this;
    }

    /** The client joins: the configuration phase, then play with a level, a player and JOIN. */
    public void connect(Minecraft mc) {
        if (current != null) current.disconnect();
        current = this;
        client = mc;
        play = false;
        onConfigure.accept(this);
        play = true;
        GameProfile self = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        players.add(0, self);
        listener = new ClientPacketListener(this);
        mc.setConnection(listener);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(self);
        for (var l : ClientPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(listener, sender(), mc);
        afterConfiguration.forEach(this::send);
        afterConfiguration.clear();
        onJoin.accept(this);
    }

    /** The connection ends: DISCONNECT, and the client leaves the world. */
    public void disconnect() {
        if (current != this) return;
        for (var l : ClientPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(listener, client);
        current = null;
        client.setConnection(null);
        client.level = null;
        client.player = null;
        players.removeIf(p -> p.name().equals("Player"));
    }

    /** Sends a payload to the client in the current phase; play payloads are handled on its next tick. */
    public void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        if (!play && !PayloadTypeRegistry.clientboundConfiguration().has(id)) {
            afterConfiguration.add(payload);
            return;
        }
        if (!play) {
            var decoded = PayloadTypeRegistry.clientboundConfiguration().cross(payload);
            ClientConfigurationNetworking.ConfigurationPayloadHandler<CustomPacketPayload> h =
                    ClientConfigurationNetworking.receiver(id);
            if (h != null) h.receive(decoded, new ClientConfigurationNetworking.Context() {
                @Override public Minecraft client() { return client; }
                @Override public PacketSender responseSender() {
                    return p -> receive(PayloadTypeRegistry.serverboundConfiguration(), p);
                }
            });
            return;
        }
        var decoded = PayloadTypeRegistry.clientboundPlay().cross(payload);
        client.execute(() -> {
            ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> h = ClientPlayNetworking.receiver(id);
            if (h != null) h.receive(decoded, new ClientPlayNetworking.Context() {
                @Override public Minecraft client() { return client; }
                @Override public PacketSender responseSender() { return sender(); }
            });
        });
    }

    /** A system chat message to the client. */
    public void chat(Component message) {
        client.execute(() -> client.gui.getChat().addMessage(message));
    }

    private PacketSender sender() {
        return p -> receive(PayloadTypeRegistry.serverboundPlay(), p);
    }

    /** A payload from the client: encoded there, decoded here, and answered if this server takes it. */
    public void receive(PayloadTypeRegistry<?> registry, CustomPacketPayload payload) {
        CustomPacketPayload decoded = registry.cross(payload);
        received.add(decoded);
        var h = handlers.get(decoded.type().id());
        if (h != null && accepts(decoded.type().id())) h.accept(this, decoded);
    }

    /** The payloads of one type the client sent. */
    public <T extends CustomPacketPayload> List<T> received(CustomPacketPayload.Type<T> type) {
        List<T> out = new ArrayList<>();
        for (var p : received) {
            if (p.type().id().equals(type.id())) {
                @SuppressWarnings("unchecked") T t = (T) p;
                out.add(t);
            }
        }
        return out;
    }
}
