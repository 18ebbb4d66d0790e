/*
 * Starts the game on the version the mod is built for and checks what start-up registered: the hub
 * key mapping and the Hello and Open payload types. It then opens an inventory screen and reads
 * its layout through the mixin accessor, whose values must follow the screen's width. Finally it
 * sets Updater's private pending field by reflection and checks that the client brand gains the
 * pending suffix at once.
 */
package pw.caltevia.mc.ui.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.ClientBrandRetriever;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.mixin.ContainerScreenAccessor;
import pw.caltevia.mc.uiproto.UiProto;

/** The game loads the mod through fabric.mod.json on 26.2: RozbUi runs and the mixins apply. */
class StartTest {
    @Test
    void onTheModsGameVersionRozbUiRunsAndTheMixinsApply() throws Exception {
        var mc = Play.start();
        assertNotNull(KeyMapping.get("key.rozb_ui.hub"));
        assertTrue(PayloadTypeRegistry.serverboundConfiguration().has(UiProto.Hello.TYPE.id()));
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(UiProto.Open.TYPE.id()));

        var inv = new InventoryScreen(new LocalPlayer(new GameProfile(UUID.randomUUID(), "P")));
        mc.gui.setScreen(inv);
        var acc = (ContainerScreenAccessor) inv;
        // The left edge is a 176-wide panel centred in the screen width.
        assertEquals((inv.width - 176) / 2, acc.rozb$left());
        assertEquals(166, acc.rozb$height());
        // The inventory label sits 94 above the bottom of the 166-high panel.
        assertEquals(166 - 94, acc.rozb$invLabelY());

        String brand = ClientBrandRetriever.getClientModName();
        // The field is private and static, so it is made accessible and set with a null target.
        Field pending = Updater.class.getDeclaredField("pending");
        pending.setAccessible(true);
        pending.set(null, "1.1.0");
        // The brand is read again after the change, so the suffix is applied on each call.
        assertEquals(brand + " rozb-ui/pending:1.1.0", ClientBrandRetriever.getClientModName());
    }
}
