/*
 * Checks the handshake. The client answers a HelloRequest with one Hello describing itself and its
 * mods, a Welcome enables the hub key, and disconnecting disables it. Without a request the client
 * sends Hello on each join, but only to a server that takes the Hello payload.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.screen.HubScreen;
import pw.caltevia.mc.uiproto.UiProto;
import standin.Server;

/** Hello, Welcome and disconnect through the stand-in server. */
class HandshakeTest {
    /** Presses the hub key with no screen and returns the screen the next tick leaves. */
    static Object hubKey() throws Exception {
        var mc = Play.start();
        // The hub key is pressed with no screen open.
        mc.gui.setScreen(null);
        // Binds the hub key to H so the press below reaches it.
        KeyMapping.get("key.rozb_ui.hub").setKey(GLFW.GLFW_KEY_H);
        Play.key(GLFW.GLFW_KEY_H);
        mc.tick();
        return mc.gui.screen();
    }

    @Test
    void helloAnswersTheRequestOnceWelcomeOpensTheHubAndDisconnectForgetsIt() throws Exception {
        Play.start();
        var server = Play.join(Play.server(Play.tile("spawn", "Spawn", "/spawn")));
        // Sorted by id, without the game's built-ins and Fabric API's bundled modules.
        var mods = List.of(new UiProto.ModInfo("fabric-api", "Fabric API", "0.138.0+26.2"),
                new UiProto.ModInfo("modmenu", "Mod Menu", "16.0.0"),
                new UiProto.ModInfo("rozb_ui", "rozb-ui", "1.0.0+26.2"));
        // Protocol 4, the mod, game and loader versions, the mod list and false; a single entry
        // shows the request was answered once.
        assertEquals(List.of(new UiProto.Hello(4, "1.0.0+26.2", "26.2", "0.17.3", mods, false)),
                server.received(UiProto.Hello.TYPE));
        assertInstanceOf(HubScreen.class, hubKey());
        server.disconnect();
        assertNull(hubKey());
    }

    @Test
    void withoutARequestHelloGoesOnJoinOncePerConnectionAndOnlyToAServerThatTakesIt() throws Exception {
        Play.start();
        var two = new Server().on(UiProto.Hello.TYPE,
                (s, h) -> s.send(new UiProto.Welcome2(new UiProto.Welcome(4, "Two", List.of()))));
        Play.join(two);
        assertEquals(1, two.received(UiProto.Hello.TYPE).size());
        assertInstanceOf(HubScreen.class, hubKey());
        // Joining again is a new connection, so a second Hello goes out.
        Play.join(two);
        assertEquals(2, two.received(UiProto.Hello.TYPE).size());

        // accept() with no types takes no payloads, so no Hello is sent and nothing arrives.
        var plain = Play.join(new Server().accept());
        assertTrue(plain.received.isEmpty());
        assertNull(hubKey());
    }
}
