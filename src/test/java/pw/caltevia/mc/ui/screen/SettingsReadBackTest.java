/*
 * Fills a fresh temp game dir with a config naming the theme config:sun, that theme's file and a
 * server list, and only then starts the game, so every check is about what a start reads back. It
 * checks the theme colour, the untouched servers.json and the labels Settings shows. It then
 * resets the offset, asks for the guide again and reads the saved JSON.
 */
package pw.caltevia.mc.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import standin.Launch;

/** A later start in a game dir whose config, config theme and server list were written before it. */
class SettingsReadBackTest {
    @Test
    void aLaterStartReadsTheSettingsBackAndAppliesTheTheme() throws Exception {
        Play.dir = Files.createTempDirectory("rozb-game");
        var themes = Files.createDirectories(Play.dir.resolve("config/rozb_ui/themes"));
        Files.writeString(themes.resolve("sun.json"), "{\"name\": \"Sun\", \"frame\": \"#445566\"}");
        Files.writeString(Play.dir.resolve("config/rozb-ui.json"), """
                {"balancePlace": "bottom", "balanceDx": 7, "balanceDy": -3, "bankPanelSide": "right",
                 "balanceCash": false, "balanceInContainers": false, "chatCards": false, "theme": "config:sun",
                 "tiles": [{"label": "Home", "command": "home"}], "guideSeen": ["hub"]}""");
        String servers = "[{\"name\":\"Mine\",\"ip\":\"Play.Server.Example:25565\",\"hidden\":false}]";
        Files.writeString(Play.dir.resolve("servers.json"), servers);
        var mc = Play.mc = Launch.start(Play.dir);

        // The six-digit #445566 comes back opaque, with a full FF alpha byte.
        assertEquals(0xFF445566, Theme.FRAME);
        assertEquals(servers, Files.readString(Play.dir.resolve("servers.json")));
        var settings = SettingsTest.settings();
        assertTrue(Play.texts().containsAll(java.util.List.of("Balance: Below inventory  ▸", "Offset: 7, -3",
                "Bank panel: Right  ▸", "Theme: Sun  ▸", "My tiles: 1")), Play.texts().toString());
        // The config turns the three shown booleans off, and no fill in the frame has the check
        // colour.
        assertEquals(0, mc.frame().fills().stream().filter(f -> f.color() == Theme.CHECK).count());
        Play.click("Reset");
        Play.find("In the default spot");
        // Five scroll steps bring Show the guide again into view.
        mc.scroll(200, 120, -5);
        Play.click("Show the guide again");
        assertSame(settings, mc.gui.screen());
        String saved = SettingsTest.saved();
        // serverListAdded is saved as true although servers.json above was left exactly as
        // written.
        assertTrue(saved.contains("\"serverListAdded\":true,") && saved.contains("\"balanceDx\":0,\"balanceDy\":0,")
                && saved.contains("\"guideSeen\":[]"), saved);
    }
}
