package pw.caltevia.mc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pw.caltevia.mc.uiproto.UiProto;
import standin.Launch;
import standin.Server;

/**
 * Test helper: the stand-in game started as the game starts it (fabric.mod.json, client
 * entrypoints, client start) in a fresh game dir, and a stand-in server with the plugin. Each test
 * class runs in a JVM of its own, so the game starts once per class.
 */
public final class Play {
    public static Minecraft mc;
    public static Path dir;

    private Play() {}

    public static Minecraft start() throws Exception {
        if (mc == null) {
            dir = Files.createTempDirectory("rozb-game");
            mc = Launch.start(dir);
        }
        return mc;
    }

    public static UiProto.MenuEntry tile(String id, String label, String command) {
        return new UiProto.MenuEntry(id, Component.literal(label), Component.literal(label + " tip"),
                new ItemStack(Items.PAPER), command);
    }

    /** A server with the plugin: asks for Hello in configuration and answers it with a Welcome. */
    public static Server server(UiProto.MenuEntry... tiles) {
        var welcome = new UiProto.Welcome(UiProto.PROTOCOL, "Test Server", List.of(tiles));
        return new Server().onConfigure(s -> s.send(new UiProto.HelloRequest(UiProto.PROTOCOL)))
                .on(UiProto.Hello.TYPE, (s, hello) -> s.send(welcome));
    }

    /** Joins and lets the client handle on its tick what the server sent. */
    public static Server join(Server server) {
        server.connect(mc);
        mc.tick();
        return server;
    }

    /** Sends payloads to the client and runs its tick. */
    public static void send(Server server, CustomPacketPayload... payloads) {
        for (var p : payloads) server.send(p);
        mc.tick();
    }

    public static UiProto.State state(String key, long number, String text) {
        return new UiProto.State(key, number, Component.literal(text));
    }

    public static List<String> texts() {
        return mc.frame().texts();
    }

    /** Draws a frame and returns the first visible text containing the words. */
    public static GuiGraphicsExtractor.TextOp find(String text) {
        GuiGraphicsExtractor g = mc.frame();
        return g.text(text).orElseThrow(() -> new AssertionError("no \"" + text + "\" in " + g.texts()));
    }

    /** Draws a frame, then presses and releases the button on the middle of a drawn text. */
    public static void click(String text, int button) {
        var t = find(text);
        double x = t.x() + mc.font.width(t.text()) * t.scale() / 2, y = t.y() + 4;
        mc.click(x, y, button);
        mc.release(x, y, button);
    }

    public static void click(String text) {
        click(text, 0);
    }

    public static void key(int key) {
        mc.key(key, 0);
    }
}
