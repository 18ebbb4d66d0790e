/*
 * Drives the Settings screen with Play's click, key, scroll and find helpers and checks both what
 * is drawn and what is saved to config/rozb-ui.json after each change. The static helpers are also
 * used by SettingsReadBackTest: settings opens the screen from Mod Menu's button, saved reads the
 * file back, hub joins a server and opens the hub, and field and add drive the tile editor.
 */
package pw.caltevia.mc.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.UiConfig;
import standin.ModMenu;
import standin.Server;

/** Settings from Mod Menu's button and the hub search, own tiles and themes. */
class SettingsTest {
    static String saved() throws Exception {
        // Every whitespace character goes, even inside string values, so the checks can match
        // compact JSON whatever the file's layout.
        return Files.readString(Play.dir.resolve("config/rozb-ui.json")).replaceAll("\\s", "");
    }

    /** Opens Settings with Mod Menu's button, waiting out the window's 140 ms opening animation. */
    static Screen settings() throws Exception {
        var s = ModMenu.configButton(Play.start(), "rozb_ui");
        Thread.sleep(150);
        return s;
    }

    /** Joins a server with the plugin and opens the hub with its key. */
    static Server hub() {
        var s = Play.join(Play.server(Play.tile("spawn", "Spawn", "spawn")));
        // Closes any screen left open, so the hub key is pressed with none up.
        Play.mc.gui.setScreen(null);
        KeyMapping.get("key.rozb_ui.hub").setKey(GLFW_KEY_H);
        Play.key(GLFW_KEY_H);
        Play.mc.tick();
        assertInstanceOf(HubScreen.class, Play.mc.gui.screen());
        return s;
    }

    /** Types into the text field under a label (select all, delete, type). */
    static void field(String label, String text) {
        var t = Play.find(label);
        // Clicks 4 px right of the label and 16 px below its top, where the field sits.
        Play.mc.click(t.x() + 4, t.y() + 16);
        // Ctrl+A then Backspace empties the field, so the typed text replaces what was there
        // instead of appending.
        Play.mc.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Play.key(GLFW_KEY_BACKSPACE);
        Play.mc.type(text);
    }

    /** Scrolls the tile editor down to Add tile and clicks it. */
    static void add() {
        // Scrolls one step at a time and stops after 40 steps even if Add tile never shows.
        for (int i = 0; i < 40 && !Play.texts().contains("Add tile"); i++) Play.mc.scroll(200, 120, -1);
        Play.click("Add tile");
    }

    @Test
    void modMenuButtonOpensSettingsAndDoneOrEnterReturnsToTheParent() throws Exception {
        var mc = Play.start();
        var pause = new PauseScreen(true);
        mc.gui.setScreen(pause);
        assertInstanceOf(SettingsScreen.class, settings());
        Play.click("Done");
        assertSame(pause, mc.gui.screen());
        settings();
        Play.key(GLFW_KEY_ENTER);
        assertSame(pause, mc.gui.screen());
    }

    @Test
    void settingsCycleFlipAndSaveEachChange() throws Exception {
        var mc = Play.start();
        var settings = settings();
        // A plain click steps forward from By recipe book to Below inventory; with 1 the cycle
        // steps back, to By recipe book and then to Hidden, which is saved as off.
        Play.click("Balance: By recipe book");
        Play.click("Balance: Below inventory", 1);
        Play.click("Balance: By recipe book", 1);
        assertTrue(saved().contains("\"balancePlace\":\"off\""), saved());
        // A plain click on Hidden wraps forward to By recipe book, saved as book.
        Play.click("Balance: Hidden");
        Play.click("Bank panel: Auto");
        Play.click("Show cash next");
        Play.click("Balance in other");
        Play.click("Player cards");
        assertTrue(saved().contains("\"balancePlace\":\"book\",\"balanceDx\":0,\"balanceDy\":0"), saved());
        for (String s : List.of("\"bankPanelSide\":\"left\"", "\"balanceCash\":false",
                "\"balanceInContainers\":false", "\"chatCards\":false"))
            assertTrue(saved().contains(s), saved());
        Play.click("Player cards");

        // Move is off outside a world: a click does nothing, the hover says why.
        Play.click("Move balance");
        assertSame(settings, mc.gui.screen());
        assertEquals(List.of("Only available in a world"), mc.frame().tooltip());
        var server = Play.join(Play.server());
        Play.click("Move balance");
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        server.disconnect();
    }

    @Test
    void themesFromPacksAndConfigApplyOverTheDefaultsWhenChosenAndOnHubOpen() throws Exception {
        var mc = Play.start();
        Path sun = Play.dir.resolve("config/rozb_ui/themes/sun.json");
        Files.createDirectories(sun.getParent());
        // Eight digits without # keep their own alpha: 80112233 becomes 0x80112233.
        Files.writeString(sun, "{\"frame\": \"80112233\"}");
        // Captures the defaults, so the checks can tell which values a theme replaces and which it
        // leaves.
        int frame = Theme.FRAME, text = Theme.TEXT, fill = Theme.Btn.PRIMARY.fill, light = Theme.Btn.PRIMARY.light,
                dot0 = Theme.DOTS[0], dot1 = Theme.DOTS[1];
        settings();
        Play.click("Theme: Ночь");
        Play.find("Theme: Sea");
        // Sea replaces frame, primary fill and the first dot but keeps text, primary light and the
        // second dot.
        assertEquals(List.of(0xFF102030, text, 0xFF010203, light, 0xFF111111, dot1), List.of(Theme.FRAME, Theme.TEXT,
                Theme.Btn.PRIMARY.fill, Theme.Btn.PRIMARY.light, Theme.DOTS[0], Theme.DOTS[1]));
        Play.click("Theme: Sea");
        // With no name in sun.json, the button shows the theme's id, config:sun.
        Play.find("Theme: config:sun");
        // sun.json sets only frame, and fill and the first dot return to the defaults rather than
        // keeping Sea's, so a theme applies over the defaults.
        assertEquals(List.of(0x80112233, fill, dot0), List.of(Theme.FRAME, Theme.Btn.PRIMARY.fill, Theme.DOTS[0]));
        assertTrue(saved().contains("\"theme\":\"config:sun\""));

        // The file is rewritten while config:sun is chosen; opening the hub loads it again, as the
        // new FRAME shows.
        Files.writeString(sun, "{\"frame\": \"#445566\"}");
        var server = hub();
        assertEquals(0xFF445566, Theme.FRAME);
        settings();
        Play.click("Theme: config:sun");
        Play.find("Theme: Ночь");
        assertEquals(frame, Theme.FRAME);
        server.disconnect();
    }

    @Test
    void ownTilesAreCheckedAddedRemovedAndShownInTheHub() throws Exception {
        var mc = Play.start();
        var settings = settings();
        Play.click("My tiles: 0");
        add();
        // Add with an empty name stops at the name prompt.
        Play.find("Enter a name for the tile.");
        field("Name", "Home");
        add();
        Play.find("Enter a command for the tile.");
        // This is saved below as home: the leading slash and the spaces are stripped.
        field("Command", "/ home ");
        field("Icon", "nosuch");
        add();
        Play.find("No such item: nosuch");
        assertTrue(Play.texts().containsAll(List.of("Home", "home", "nosuch")));
        field("Icon", "");
        add();
        Play.find("Tile “Home” added.");
        // An empty icon is saved as minecraft:paper.
        assertTrue(saved().contains("\"tiles\":[{\"label\":\"Home\",\"command\":\"home\",\"icon\":\"minecraft:paper\"}]"));
        field("Name", "Again");
        // /home is refused as a duplicate of the saved home, so commands are compared after that
        // stripping.
        field("Command", "/home");
        add();
        Play.find("You already have a tile with this command.");
        Play.click("Back");
        assertSame(settings, mc.gui.screen());

        var server = hub();
        Play.find("Home");
        server.disconnect();
        // Puts my:home into the order so the removal can be seen pruning it, which leaves only
        // spawn.
        UiConfig.get().tileOrder.addAll(List.of("spawn", "my:home"));
        settings();
        Play.click("My tiles: 1");
        mc.scroll(200, 120, -50);
        Play.click("Remove “Home”");
        Play.find("Tile “Home” removed.");
        assertTrue(saved().contains("\"tiles\":[],\"tileOrder\":[\"spawn\"]"), saved());

        Play.click("Back");
        // With 12 tiles saved, Add tile does not reach the empty-name check.
        for (int i = 0; i < 12; i++) UiConfig.get().tiles.add(new UiConfig.Tile("T" + i, "c" + i, "stone"));
        Play.click("My tiles: 12");
        add();
        assertFalse(Play.texts().contains("Enter a name for the tile."));
        UiConfig.get().tiles.clear();
    }

    @Test
    void hubSearchOpensSettingsFramedOnTheEntryAndGuideReopensTheHub() throws Exception {
        var mc = Play.start();
        UiConfig.get().guideSeen.add("hub");
        var server = hub();
        mc.type("guide");
        Play.key(GLFW_KEY_ENTER);
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
        mc.frame();
        Thread.sleep(150);
        Play.find("Show the guide again");
        // Four fills of 0xFFFFD23F are the frame around the entry the search landed on.
        assertEquals(4, mc.frame().fills().stream().filter(f -> f.color() == 0xFFFFD23F).count());
        Play.click("Show the guide again");
        // Opened from the hub, the guide entry goes back to the hub, while from Mod Menu's button
        // it leaves Settings open.
        assertInstanceOf(HubScreen.class, mc.gui.screen());
        assertTrue(saved().contains("\"guideSeen\":[]"));
        server.disconnect();
    }
}
