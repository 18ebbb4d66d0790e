/*
 * Checks three client features against test servers. Hovering a chat nick asks the server for a
 * player card and shows its lines as a tooltip. A Logo payload puts text or a PNG texture on the
 * pause menu's hub button. On first start the example server is written to the server list once.
 * Card tests hover a chat message whose insertion is the nick; logo tests inspect the texture
 * manager and the blits in the frame.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.uiproto.UiProto;
import standin.Server;

/** Player cards on chat nicks, the server logo on the pause-menu button, the server list entry. */
class CardsLogoServerListTest {
    /** Puts a nick line at the bottom of chat, hovers its first letter and returns the frame's tooltip. */
    static List<String> hover(String nick) {
        // The nick goes in as the message's insertion text, and the mouse then rests on its first
        // letter on the bottom chat line.
        Play.mc.gui.getChat().addMessage(Component.literal(nick).withStyle(Style.EMPTY.withInsertion(nick)));
        Play.mc.moveMouse(6, Play.mc.gui.screen().height - 36);
        return Play.mc.frame().tooltip();
    }

    static List<String> asked(Server s) {
        // Names in the order the server received CardRequests.
        return s.received(UiProto.CardRequest.TYPE).stream().map(UiProto.CardRequest::name).toList();
    }

    static UiProto.Card card(String name, boolean found, String... lines) {
        return new UiProto.Card(name, found, java.util.Arrays.stream(lines).map(l -> (Component) Component.literal(l)).toList());
    }

    @Test
    void hoveringAChatNickAsksTheServerAndShowsTheCard() throws Exception {
        var mc = Play.start();
        // Steve gets a found card under another display name, Ghost a not-found card, the rest a
        // card with no lines; Alex gets no answer.
        var server = Play.join(Play.server().on(UiProto.CardRequest.TYPE, (s, r) -> {
            if (!r.name().equals("Alex")) s.send(r.name().equals("Steve") ? card("STEVE", true, "Rank: Gold")
                    : r.name().equals("Ghost") ? card("Ghost", false, "?") : card("Empty", true));
        }));
        mc.gui.setScreen(new ChatScreen(""));
        // The first hover only sends the request; the card comes after the next tick.
        assertEquals(List.of(), hover("Steve"));
        mc.tick();
        // The lookup ignores case: steve shows the cached card and sends no request.
        assertEquals(List.of("Rank: Gold"), hover("steve"));
        // ab and a-b-c send no request, and the second Alex adds none while the first waits.
        for (String n : List.of("Ghost", "Empty", "ab", "a-b-c", "Alex", "Alex")) hover(n);
        mc.tick();
        // Not-found cards and cards with no lines both show no tooltip.
        assertEquals(List.of(), hover("Ghost"));
        assertEquals(List.of(), hover("Empty"));
        assertEquals(List.of("Steve", "Ghost", "Empty", "Alex"), asked(server));
        // After just over 5 seconds an unanswered name is asked again.
        Thread.sleep(5100);
        hover("Alex");
        assertEquals(List.of("Steve", "Ghost", "Empty", "Alex", "Alex"), asked(server));

        // With chatCards off, no tooltip shows.
        UiConfig.get().chatCards = false;
        assertEquals(List.of(), hover("Steve"));
        UiConfig.get().chatCards = true;

        // A new connection starts without cached cards, so Steve is asked again.
        server = Play.join(Play.server());
        assertEquals(List.of(), hover("Steve"));
        assertEquals(List.of("Steve"), asked(server));
        // This server takes Hello but sends no Welcome, so no cards are requested or shown, even
        // after one is pushed.
        server = Play.join(Play.server().accept(UiProto.Hello.TYPE));
        Play.send(server, card("Steve", true, "Rank: Gold"));
        assertEquals(List.of(), hover("Steve"));
        assertEquals(List.of(), asked(server));
        server.disconnect();
    }

    static byte[] png(int size) throws Exception {
        var out = new ByteArrayOutputStream();
        // A blank ARGB image of the given size, encoded as PNG bytes.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void theLogoPutsTextOrAPngOnThePauseMenuHubButton() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        var logo = Identifier.fromNamespaceAndPath("rozb_ui", "logo");
        // An empty id and no bytes give a text-only logo.
        Play.send(server, new UiProto.Logo("AB", "", new byte[0]));
        mc.gui.setScreen(new PauseScreen(true));
        assertTrue(Play.texts().contains("AB"));

        Play.send(server, new UiProto.Logo("AB", "s1", png(16)));
        // A PNG with an id registers a DynamicTexture under rozb_ui:logo, and the button draws it
        // instead of the text.
        var texture = assertInstanceOf(DynamicTexture.class, mc.getTextureManager().getTexture(logo));
        mc.gui.setScreen(new PauseScreen(true));
        var g = mc.frame();
        assertFalse(g.texts().contains("AB"));
        var blit = g.blits().stream().filter(b -> b.texture().equals(logo)).findFirst().orElseThrow();
        assertEquals(16, blit.width());
        mc.moveMouse(blit.x() + 8, blit.y() + 8);
        assertEquals(List.of("Test Server"), mc.frame().tooltip());

        // The same id s1 keeps the current texture, and bytes that are not a PNG leave it as it
        // was, still 16 wide.
        Play.send(server, new UiProto.Logo("AB", "s1", png(8)));
        Play.send(server, new UiProto.Logo("AB", "s2", new byte[] {1, 2, 3}));
        assertSame(texture, mc.getTextureManager().getTexture(logo));
        assertEquals(16, texture.getPixels().getWidth());
        // An empty id releases the texture and brings the text back.
        Play.send(server, new UiProto.Logo("AB", "", new byte[0]));
        assertNull(mc.getTextureManager().getTexture(logo));
        mc.gui.setScreen(new PauseScreen(true));
        assertTrue(Play.texts().contains("AB"));

        Play.send(server, new UiProto.Logo("AB", "s1", png(16)));
        server.disconnect();
        // After a disconnect and a join with no Logo, the button shows its default text and no
        // texture.
        server = Play.join(Play.server());
        mc.gui.setScreen(new PauseScreen(true));
        g = mc.frame();
        assertTrue(g.texts().contains("27"));
        assertTrue(g.blits().stream().noneMatch(b -> b.texture().equals(logo)));
        server.disconnect();
    }

    @Test
    void exampleServerIsAddedToTheServerListOnce() throws Exception {
        var mc = Play.start();
        var list = Play.dir.resolve("servers.json");
        assertEquals("[{\"name\":\"Example Server\",\"ip\":\"play.server.example\",\"hidden\":false}]",
                Files.readString(list));
        // The flag saved in config stops the entry from being added again once the file is deleted
        // and the start event fires again.
        assertTrue(Files.readString(Play.dir.resolve("config/rozb-ui.json")).contains("\"serverListAdded\": true"));
        Files.delete(list);
        for (var l : ClientLifecycleEvents.CLIENT_STARTED.listeners()) l.onClientStarted(mc);
        assertFalse(Files.exists(list));
    }
}
