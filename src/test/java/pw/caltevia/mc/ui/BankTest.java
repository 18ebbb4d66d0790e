/*
 * Drives the inventory's bank chip and panel end to end. Each test joins a server that echoes
 * every Run back as its Reply and pushes a balance, then opens screens, draws frames, clicks and
 * types through the Play helpers. It checks the drawn texts, the Runs the server received and the
 * saved config file. UiConfig and the panel keep their state from test to test, so join resets the
 * placement fields, tests set back the toggles they change, pay erases an earlier receiver, and
 * the pay test leaves the panel idle.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.uiproto.UiProto;
import standin.ModMenu;
import standin.Server;

/** The bank chip and panel in the inventory, the label in other containers, the chip position editor. */
class BankTest {
    /**
     * Set by join; inventory and the tests read the client from here, so join must run first.
     */
    static Minecraft mc;

    /** Joins a server with the plugin that echoes every Run as its Reply, with a balance of 12 345. */
    static Server join(boolean panelOpen, Server s) throws Exception {
        mc = Play.start();
        // Resets the placement every position check relies on: book place, no offset, docked
        // rather than floating.
        UiConfig c = UiConfig.get();
        c.bankPanelOpen = panelOpen;
        c.balancePlace = "book";
        c.balanceDx = c.balanceDy = 0;
        c.balanceFloat = false;
        // The Run handler is added before joining, so even the first Run gets a Reply. The Reply
        // reuses the request id and carries the command as its text, which is why tests later find
        // texts like "bank deposit all" on screen.
        Play.join(s.on(UiProto.Run.TYPE, (v, r) -> v.send(new UiProto.Reply(r.request(), true, Component.literal(r.command())))));
        // 12345 is what the chip shows as 12,3к; Play.send ticks, so the state is applied before
        // the caller opens a screen.
        Play.send(s, Play.state("economy.balance", 12345, ""));
        return s;
    }

    static Screen inventory() {
        // Tests reopen the inventory after each config change before reading positions.
        mc.gui.setScreen(new InventoryScreen(mc.player));
        return mc.gui.screen();
    }

    /** Pay, with the receiver left from an earlier payment erased. */
    static void pay() {
        // The receiver field keeps its text between opens of the pay form, so it is cleared after
        // the click.
        Play.click("Pay");
        erase();
    }

    static void erase() {
        // Sixteen backspaces empty the receiver field, whose input the pay tests show is capped at
        // 16 characters.
        for (int i = 0; i < 16; i++) Play.key(GLFW_KEY_BACKSPACE);
    }

    static String config() throws Exception {
        // Reads the settings file from the game dir, so asserts check what was written to disk,
        // not only the config in memory.
        return Files.readString(Play.dir.resolve("config/rozb-ui.json"));
    }

    @Test
    void chipShowsBalanceAndCashWithItsTipAndAClickTogglesThePanel() throws Exception {
        var s = join(false, Play.server());
        // The currency state lists item ids in its text, and only those items count as cash.
        Play.send(s, Play.state("economy.currency", 0, "minecraft:gold_ingot,minecraft:emerald"));
        var inv = mc.player.getInventory();
        // Cash sums the listed items over all slots: 5 gold + 40 emeralds = 45, while the 64
        // diamonds are left out.
        inv.setItem(0, new ItemStack(Items.GOLD_INGOT, 5));
        inv.setItem(9, new ItemStack(Items.EMERALD, 40));
        inv.setItem(10, new ItemStack(Items.DIAMOND, 64));
        inventory();
        var chip = Play.find("12,3к");
        // Hovering the chip's corner shows its tooltip, which gives the full balance with a space
        // between thousands.
        mc.moveMouse(chip.x(), chip.y());
        var g = mc.frame();
        assertTrue(g.texts().contains("45"), "cash: gold and emeralds, not diamonds");
        assertEquals(List.of("Balance: 12 345", "Cash: 45", "Click to open the bank"), g.tooltip());

        // The click-sound counter shows that the toggle plays exactly one click.
        int clicks = mc.getSoundManager().clicks();
        Play.click("12,3к");
        assertEquals(clicks + 1, mc.getSoundManager().clicks());
        Play.find("History");
        // Toggling the panel writes bankPanelOpen to the file at once.
        assertTrue(config().contains("\"bankPanelOpen\": true"));
        Play.click("12,3к");
        assertFalse(Play.texts().contains("History"));
        assertTrue(config().contains("\"bankPanelOpen\": false"));
    }

    @Test
    void chipNeedsWelcomeAndBalanceFollowsPlaceAndOtherContainersGetOnlyTheLabel() throws Exception {
        // A plain Server never sends Welcome, so the chip stays hidden even though join pushed a
        // balance.
        join(false, new Server());          // no Welcome
        inventory();
        assertFalse(Play.texts().contains("12,3к"));
        // After the new join, Welcome alone is not enough: the chip also waits for a balance state
        // on this connection.
        var s = Play.join(Play.server());   // Welcome, no balance yet
        inventory();
        assertFalse(Play.texts().contains("12,3к"));

        Play.send(s, Play.state("economy.balance", 12345, ""));
        inventory();
        mc.click(420, 230);                 // an earlier test's press no longer sinks the chip by 1 px
        var t = Play.find("12,3к");         // book: left 125 + 126 + 18, height / 2 - 22 + 5
        // 269 = 125 + 126 + 18 and 103 = 240 / 2 - 22 + 5, for a screen 240 high.
        assertEquals(List.of(269f, 103f), List.of(t.x(), t.y()));
        // Below 10 000 the number shows in full. Thousands get к and millions get м, with one
        // decimal that is dropped when it is zero or the whole part has three digits. 99 999 shows
        // 99,9к, so the decimal is cut off, not rounded.
        long[] n = {9999, 10000, 99999, 340000, 1234567, 123456789};
        String[] shown = {"9999", "10к", "99,9к", "340к", "1,2м", "123м"};
        for (int i = 0; i < n.length; i++) {
            Play.send(s, Play.state("economy.balance", n[i], ""));
            assertTrue(Play.texts().contains(shown[i]), shown[i]);
        }
        UiConfig c = UiConfig.get();
        // Offsets add straight to the docked spot: 269 + 10 = 279 and 103 - 5 = 98.
        c.balanceDx = 10;
        c.balanceDy = -5;
        inventory();
        assertEquals(List.of(279f, 98f), List.of(Play.find("123м").x(), Play.find("123м").y()));
        c.balancePlace = "bottom";
        inventory();
        assertEquals(201f, Play.find("123м").y());   // top 37 + 166 - 2 - 5 + 5
        // Off hides the chip in the inventory altogether.
        c.balancePlace = "off";
        inventory();
        assertFalse(Play.texts().contains("123м"));

        // Containers ignore balancePlace: with place still off, a plain chest shows the balance as
        // a label.
        mc.gui.setScreen(new ContainerScreen(Component.literal("Chest"), 3));
        t = Play.find("123м");              // on the inventory label row, right-aligned
        assertEquals(List.of(269f, 36f + 74), List.of(t.x(), t.y()));
        // A title drawn in the mod's own rozb_ui:ui font makes the screen skip the label, as the
        // Shop chest shows.
        var font = Style.EMPTY.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("rozb_ui", "ui")));
        mc.gui.setScreen(new ContainerScreen(Component.literal("Shop").withStyle(font), 3));
        assertFalse(Play.texts().contains("123м"));
        // balanceInContainers switches the container label off on its own, apart from the
        // inventory chip.
        c.balanceInContainers = false;
        mc.gui.setScreen(new ContainerScreen(Component.literal("Chest"), 3));
        assertFalse(Play.texts().contains("123м"));
        // Both are restored before the creative check, so only the screen type decides there; the
        // creative inventory shows no chip even in book place.
        c.balanceInContainers = true;
        c.balancePlace = "book";
        mc.gui.setScreen(new CreativeModeInventoryScreen(mc.player));
        assertFalse(Play.texts().contains("123м"));
    }

    @Test
    void payWithNickSuggestionsConfirmsRunsThePaymentAndShowsTheReply() throws Exception {
        // The server has two online names and Names adds two more; lowercase steve repeats Steve
        // and is not listed a second time.
        var s = join(true, Play.server().player("Steve").player("Stella"));
        Play.send(s, new UiProto.Names(List.of("Stefan", "steve")));
        inventory();
        pay();
        // Only ASCII letters, digits and _ are kept, so "St-e!é" becomes "Ste", and the ghost
        // "lla" completes it to the first match, Stella.
        mc.type("St-e!é");                 // receiver: ASCII letters, digits, _
        var texts = Play.texts();
        assertTrue(texts.containsAll(List.of("Ste", "lla", "Stella", "Steve", "Stefan")), texts::toString);
        assertFalse(texts.contains("steve"));
        // From Stella, down, down, up lands on Steve, whose ghost tail is "ve".
        Play.key(GLFW_KEY_DOWN);
        Play.key(GLFW_KEY_DOWN);
        Play.key(GLFW_KEY_UP);
        assertTrue(Play.texts().contains("ve"));
        Play.key(GLFW_KEY_TAB);             // Steve
        Play.key(GLFW_KEY_ENTER);
        // The x is dropped and input stops at 9 digits, leaving 123456789.
        mc.type("12x3456789012");           // amount: digits, 9 at most
        Play.key(GLFW_KEY_ENTER);
        Play.click("Yes");                  // Send 123456789 to Steve?
        // The Run carries the command without a slash, built from the receiver and the amount.
        assertEquals("pay Steve 123456789", s.received(UiProto.Run.TYPE).get(0).command());
        // The echoed Reply arrives on the next tick.
        mc.tick();
        Play.find("pay Steve");             // the Reply
        Play.click("OK");
        // History sends its own Run, and the Reply echoes it as "bank history".
        Play.click("History");
        mc.tick();
        Play.find("bank history");

        Play.click("OK");
        Play.click("Pay");
        // With the amount empty, Next shows a prompt starting "Enter a player and" instead of a
        // confirmation.
        Play.click("Next");                 // the amount was cleared after the payment
        Play.find("Enter a player and");
        Play.click("OK");                   // the panel state is shared: leave it idle
    }

    @Test
    void depositAndWithdrawOnlyInAZoneButtonsWaitForTheReplyAndThePanelTakesItsClicksAndKeys() throws Exception {
        var s = join(true, Play.server().player("Bob"));
        // The command tree suggests Notch for /pay although Notch is not online, so the dropdown
        // also draws on the server's suggestions.
        s.commandTree.getRoot().literal("pay").argument("player", src -> List.of("Notch"));
        // inZone 0 hides Deposit all and shows the state's text as the reason; 1 brings the
        // buttons back.
        Play.send(s, Play.state("economy.inZone", 0, "Only in a bank zone"));
        Screen inv = inventory();
        assertTrue(Play.texts().contains("Only in a bank zone"));
        assertFalse(Play.texts().contains("Deposit all"));
        Play.send(s, Play.state("economy.inZone", 1, ""));
        Play.click("Deposit all");
        // This click lands while the deposit Reply is awaited, so it sends nothing: the server
        // still holds a single Run.
        Play.click("History");              // disabled while the reply is awaited
        assertEquals(1, s.received(UiProto.Run.TYPE).size());
        mc.tick();
        Play.find("bank deposit all");
        Play.click("OK");
        Play.click("Withdraw");
        // "7a0" passes the digit filter as 70, giving "Withdraw 70 from".
        mc.keyboardHandler.setClipboard("7a0");
        mc.key(GLFW_KEY_V, GLFW_MOD_CONTROL);   // pasted through the same digit filter
        Play.key(GLFW_KEY_ENTER);
        Play.find("Withdraw 70 from");
        Play.click("Yes");
        assertEquals("bank withdraw 70", s.received(UiProto.Run.TYPE).get(1).command());
        mc.tick();
        Play.click("OK");

        // A one-element array lets the lambda count presses.
        int[] through = {0};
        // A full-window button behind the panel, 427 x 240, counts any click that falls through to
        // the inventory.
        Screens.getWidgets(inv).add(Button.builder(Component.empty(), b -> through[0]++).bounds(0, 0, 427, 240).build());
        pay();
        mc.type("No");
        mc.tick();                          // the server's /pay suggestion arrives
        // "tch" is the ghost that completes No to Notch.
        assertTrue(Play.texts().contains("tch"));
        Play.key(GLFW_KEY_TAB);
        // Notch_0123456789 is 5 + 1 + 10 = 16 characters, so abc is dropped.
        mc.type("_0123456789abc");          // receiver: 16 at most
        assertTrue(Play.texts().contains("Notch_0123456789"));
        Play.key(GLFW_KEY_E);               // typed into the field, the inventory stays
        assertSame(inv, mc.gui.screen());
        erase();
        mc.type("B");
        Play.click("Bob");                  // a row of the dropdown
        var texts = Play.texts();           // taken, the dropdown and the ghost gone
        assertTrue(texts.contains("Bob") && !texts.contains("ob"), texts::toString);
        // None of the panel's clicks reached the button behind it.
        assertEquals(0, through[0]);
        mc.click(420, 230);                 // outside the panel: reaches the inventory, drops the focus
        assertEquals(1, through[0]);
        // With the focus dropped, E reaches the inventory and closes it.
        Play.key(GLFW_KEY_E);
        assertNull(mc.gui.screen());
    }

    @Test
    void moveEditorDocksOrFloatsTheChipResetsOnRightClickAndReturnsToSettingsSaved() throws Exception {
        join(false, Play.server());
        // Opens the mod's settings through Mod Menu's config button; the move editor returns to
        // this same screen.
        Screen settings = ModMenu.configButton(mc, "rozb_ui");
        Play.click("Move balance");
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        Play.find("Drag the balance where you want it");
        var t = Play.find("12,3к");
        // A drag of +10, -5 from the chip, which Enter then saves as the docked offset.
        mc.click(t.x(), t.y(), 0);
        mc.moveMouse(t.x() + 10, t.y() - 5);
        mc.frame();
        mc.release(t.x() + 10, t.y() - 5, 0);
        Play.key(GLFW_KEY_ENTER);
        assertSame(settings, mc.gui.screen());
        Play.find("Offset: 10, -5");
        assertTrue(config().contains("\"balanceDx\": 10"));

        Play.click("Move balance");
        t = Play.find("12,3к");
        mc.click(t.x(), t.y(), 0);
        // Dropping the chip at the window corner makes it float; it is then drawn at 18, 11, and
        // balanceFx is saved as 0.0.
        mc.moveMouse(0, 0);
        mc.frame();
        mc.release(0, 0, 0);
        assertEquals(List.of(18f, 11f), List.of(Play.find("12,3к").x(), Play.find("12,3к").y()));
        // Esc also leaves the editor and keeps the new place, as both the settings text and the
        // file show.
        Play.key(GLFW_KEY_ESCAPE);
        Play.find("Placed freely on the screen");
        assertTrue(config().contains("\"balanceFx\": 0.0"));

        Play.click("Move balance");
        // A right-click on the chip puts it back in the default spot, saved as balanceFloat false.
        Play.click("12,3к", 1);
        Play.key(GLFW_KEY_ESCAPE);
        Play.find("In the default spot");
        assertTrue(config().contains("\"balanceFloat\": false"));
    }
}
