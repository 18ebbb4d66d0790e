/*
 * Exercises the hub, opened from the pause menu button or its key. It shows tiles from the Welcome
 * and own tiles from config in the saved order, reorders them by drag, searches them by typed
 * text, and runs a server Guide tour. hub() clears own tiles and the saved order and joins again,
 * so a test starts from server tiles only; server is static so tests can read the commands it got.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.screen.HubScreen;
import pw.caltevia.mc.ui.screen.SettingsScreen;
import pw.caltevia.mc.uiproto.UiProto;
import standin.Server;

/** The hub: how it opens, its tiles, their order, the search, forward and the hub guide. */
class HubTest {
    static Server server;

    /** Joins a server with these tiles (no own tiles, no saved order) and opens the hub by its key. */
    static HubScreen hub(UiProto.MenuEntry... tiles) throws Exception {
        Play.start();
        // Own tiles and the saved order stay in the shared config, so they are cleared before the
        // join.
        UiConfig.get().tiles.clear();
        UiConfig.get().tileOrder.clear();
        server = Play.join(Play.server(tiles));
        return (HubScreen) HandshakeTest.hubKey();
    }

    /** The labels drawn: tiles in one row left to right, results top to bottom. */
    static List<String> drawn(String... labels) {
        var ops = new ArrayList<>(Play.mc.frame().textOps());
        // Keeps only the asked labels, then sorts by x and then y: a tile row reads left to right,
        // a result list top to bottom.
        ops.removeIf(t -> !List.of(labels).contains(t.text()));
        ops.sort(Comparator.comparingDouble((GuiGraphicsExtractor.TextOp t) -> t.x()).thenComparingDouble(t -> t.y()));
        return ops.stream().map(GuiGraphicsExtractor.TextOp::text).toList();
    }

    @Test
    void pauseMenuButtonOpensTheHubAndATileRunsItsCommand() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server(Play.tile("a", "Spawn", "/spawn"), Play.tile("b", "Shop", "shop")));
        var pause = new PauseScreen(true);
        mc.gui.setScreen(pause);
        var widgets = Screens.getWidgets(pause);
        var options = widgets.stream().filter(w -> w.getMessage().equals(Component.translatable("menu.options"))).findFirst().orElseThrow();
        var button = widgets.getLast();
        // The hub button is the last widget: 24 px left of Options, at the same y, 20 wide.
        assertEquals(List.of(options.getX() - 24, options.getY(), 20), List.of(button.getX(), button.getY(), button.getWidth()));
        mc.moveMouse(button.getX() + 10, button.getY() + 10);
        assertEquals(List.of("Test Server"), mc.frame().tooltip());
        Play.click("27");
        assertInstanceOf(HubScreen.class, mc.gui.screen());
        Play.click("Spawn");
        assertNull(mc.gui.screen());
        // The tile's leading slash is dropped from the command the server gets.
        assertEquals(List.of("spawn"), server.commands);
    }

    @Test
    void theKeyNeedsNoScreenAndThePauseButtonNeedsAWelcome() throws Exception {
        var mc = Play.start();
        hub(Play.tile("a", "Spawn", "spawn"));
        mc.gui.setScreen(null);
        // H is pressed with no screen, but a chat screen is open when the tick runs, and the hub
        // does not replace it.
        Play.key(GLFW.GLFW_KEY_H);
        var chat = new ChatScreen("");
        mc.gui.setScreen(chat);
        mc.tick();
        assertEquals(chat, mc.gui.screen());
        mc.gui.setScreen(null);
        mc.tick();
        assertNull(mc.gui.screen());
        server.disconnect();
        mc.gui.setScreen(new PauseScreen(true));
        // After the disconnect the pause menu holds only its 6 own widgets, with no hub button.
        assertEquals(6, Screens.getWidgets(mc.gui.screen()).size());
    }

    @Test
    void tilesFollowTheSavedOrderAndADragReordersAndSavesIt() throws Exception {
        var mc = Play.start();
        // The own tile appears in the saved order as my:home.
        UiConfig.get().tiles.add(new UiConfig.Tile("Home", "home", "minecraft:stone"));
        // Saved ids come first, then the other server tiles in their received order, then own
        // tiles: Shop, Spawn, Home.
        UiConfig.get().tileOrder.add("b");
        server = Play.join(Play.server(Play.tile("a", "Spawn", "spawn"), Play.tile("b", "Shop", "shop")));
        HandshakeTest.hubKey();
        Thread.sleep(150); // the window has grown to its size
        assertEquals(List.of("Shop", "Spawn", "Home"), drawn("Spawn", "Shop", "Home"));
        var from = Play.find("Spawn");
        var to = Play.find("Home");
        // Dropping Spawn on Home puts Spawn in Home's place and saves the whole order without
        // running any tile.
        mc.click(from.x(), from.y(), 0);
        mc.moveMouse(to.x(), to.y());
        mc.frame();
        mc.release(to.x(), to.y(), 0);
        assertEquals(List.of("Shop", "Home", "Spawn"), drawn("Spawn", "Shop", "Home"));
        var saved = new Gson().fromJson(Files.readString(Play.dir.resolve("config/rozb-ui.json")), UiConfig.class);
        assertEquals(List.of("b", "my:home", "a"), saved.tileOrder);
        assertTrue(server.commands.isEmpty());
        UiConfig.get().tiles.clear();
    }

    @Test
    void searchRanksWordStartsReadsYoAsYeAndEnterOpensTheTopResultWhileEscClearsThenCloses() throws Exception {
        var mc = Play.start();
        // For "shop", the exact label ranks first, then a word start inside a label, then Buy,
        // which matches only by its command.
        hub(Play.tile("a", "Buy", "shop"), Play.tile("b", "Go shop", "go"), Play.tile("c", "Shop", "store"), Play.tile("d", "Ещё", "more"));
        Thread.sleep(150); // the window has grown to its size
        mc.type("shop");
        assertEquals(List.of("Shop", "Go shop", "Buy"), drawn("Shop", "Go shop", "Buy"));
        // The first Esc clears the query and the hub stays open.
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        // "hop" starts no word, so nothing is found although Shop contains it.
        mc.type("hop");
        Play.find("Nothing found");
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        Play.find("Ещё");
        // ё is read as е, so еще finds Ещё.
        mc.type("еще");
        assertEquals(List.of("Ещё"), drawn("Shop", "Go shop", "Buy", "Ещё"));
        // Enter runs the top result and closes the hub.
        Play.key(GLFW.GLFW_KEY_ENTER);
        assertNull(mc.gui.screen());
        assertEquals(List.of("more"), server.commands);

        HandshakeTest.hubKey();
        // Built-in entries are searchable too: colours finds Theme, which opens the settings.
        mc.type("colours");
        assertEquals(List.of("Theme"), drawn("Theme"));
        Play.key(GLFW.GLFW_KEY_ENTER);
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
        HandshakeTest.hubKey();
        WindowTest.clickIcon("gear");
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
        HandshakeTest.hubKey();
        // With an empty query, Esc closes the hub.
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
    }

    @Test
    void aHubGuideRunsItsTourOnce() throws Exception {
        var mc = Play.start();
        hub(Play.tile("a", "Spawn", "spawn"));
        // A guide for the hub with a hint on tile a; its tour starts on the next open at step 1/3.
        Play.send(server, new UiProto.Guide(-1, "hub", List.of(new UiProto.Hint("a", Component.literal("Your way home")))));
        HandshakeTest.hubKey();
        Play.find("Your way home");
        Play.find("1/3");
        // The tour runs once: the next open shows no hint, and hub is kept in guideSeen.
        HandshakeTest.hubKey();
        assertFalse(Play.texts().contains("Your way home"));
        // A guide for another screen never starts on the hub.
        Play.send(server, new UiProto.Guide(-1, "none", List.of(new UiProto.Hint("zz", Component.literal("Nowhere")))));
        HandshakeTest.hubKey();
        assertFalse(Play.texts().contains("1/2"));
        assertEquals(List.of("hub"), UiConfig.get().guideSeen);
    }
}
