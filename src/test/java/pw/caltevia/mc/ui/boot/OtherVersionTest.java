/*
 * Starts the game with its version set to 26.20 and checks that the mod left no trace:
 * Boot.isNative is false, there is no hub key, no Welcome payload type and no client-started
 * listener. It then asks Mod Menu for the mod's config screen over an open pause screen; the
 * result is null and the pause screen stays.
 */
package pw.caltevia.mc.ui.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.uiproto.UiProto;
import standin.ModMenu;

/** On a game version the build is not for, the mod stays off and Mod Menu gets no screen. */
class OtherVersionTest {
    @Test
    void onAnotherGameVersionTheModStaysOff() throws Exception {
        // Set before Play.start so the game starts as 26.20, not 26.2.
        System.setProperty("standin.minecraft.version", "26.20");
        var mc = Play.start();
        assertFalse(Boot.isNative());
        assertNull(KeyMapping.get("key.rozb_ui.hub"));
        assertFalse(PayloadTypeRegistry.clientboundPlay().has(UiProto.Welcome.TYPE.id()));
        assertTrue(ClientLifecycleEvents.CLIENT_STARTED.listeners().isEmpty());

        var pause = new PauseScreen(true);
        mc.gui.setScreen(pause);
        assertNull(ModMenu.configButton(mc, "rozb_ui"));
        // Identity comparison: the same pause screen is still open.
        assertTrue(mc.gui.screen() == pause);
    }
}
