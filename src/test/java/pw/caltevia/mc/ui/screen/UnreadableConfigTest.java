/*
 * Starts the game on a hand-written config whose balanceDx value 7x is not JSON. It then checks
 * that nothing from it is loaded, that its exact text is copied to rozb-ui.json.bak and that the
 * config is rewritten with defaults.
 */
package pw.caltevia.mc.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.UiConfig;
import standin.Launch;

/** A start in a game dir whose config holds a value that does not parse. */
class UnreadableConfigTest {
    @Test
    void theUnreadableConfigIsKeptBesideTheDefaults() throws Exception {
        Play.dir = Files.createTempDirectory("rozb-game");
        var config = Files.createDirectories(Play.dir.resolve("config")).resolve("rozb-ui.json");
        String hand = "{\"tiles\": [{\"label\": \"Home\", \"command\": \"home\"}], \"balanceDx\": 7x}";
        Files.writeString(config, hand);
        Play.mc = Launch.start(Play.dir);

        // The well-formed tiles entry is dropped too, so the whole file is rejected.
        assertTrue(UiConfig.get().tiles.isEmpty());
        assertEquals(hand, Files.readString(config.resolveSibling("rozb-ui.json.bak")));
        assertTrue(Files.readString(config).contains("\"balanceDx\": 0"));
    }
}
