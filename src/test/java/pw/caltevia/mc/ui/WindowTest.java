/*
 * Tests server-driven windows by sending UiProto payloads from a test server, then checking what
 * the frame draws and which payloads the server received. The btn, field and open helpers fix
 * every constructor argument except the few each test varies, so a case states only titles, keys,
 * labels and colors. pressed turns each received Click into window times ten plus button, so 21 is
 * window 2, button 1. The last test moves from windows to RozbUi's static state, listener and run
 * calls.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.ui.screen.WindowScreen;
import pw.caltevia.mc.uiproto.UiProto;

/** Server windows, their answers, Nav, Close, Fallback, Closed and guides; State, Run and Reply. */
class WindowTest {
    static UiProto.Btn btn(String label, ChatFormatting color) {
        // Only the label and its color vary; the other arguments are fixed as an empty Optional,
        // 0, true and no item.
        return new UiProto.Btn(Component.literal(label).withStyle(color), Optional.empty(), 0, true, ItemStack.EMPTY);
    }

    static UiProto.Field field(int kind, String key, String label, String initial, int lines, UiProto.Option... options) {
        // In the first test, kind 0 answers a string, 1 a boolean, 2 an option key, 3 a float and
        // 4 a player name; the last three arguments stay fixed at 0, 10 and 0.5f.
        return new UiProto.Field(kind, key, Component.literal(label), initial, 0, lines, List.of(options), 0, 10, 0.5f);
    }

    static UiProto.Open open(int id, String title, boolean back, List<UiProto.Field> fields, UiProto.Btn... buttons) {
        // No parts, an Exit label and fixed trailing values; only id, title, back flag, fields and
        // buttons vary.
        return new UiProto.Open(id, Component.literal(title), List.of(), fields, List.of(buttons), 1,
                Component.literal("Exit"), back, Optional.empty(), 1, 1, -1, -1, false);
    }

    /** Clicks the middle of a drawn icon (rozb_ui:textures/gui/icon/<name>.png). */
    static void clickIcon(String name) {
        // Takes the first blit whose texture path ends in /<name>.png; orElseThrow fails the test
        // when the icon is not drawn.
        var b = Play.mc.frame().blits().stream().filter(o -> o.texture().getPath().endsWith("/" + name + ".png")).findFirst().orElseThrow();
        // Integer division gives the centre, for example x 100 and width 9 give 104.
        Play.mc.click(b.x() + b.width() / 2, b.y() + b.height() / 2);
    }

    static List<Integer> pressed(standin.Server server) {
        // Keeps the arrival order of the clicks, which the nav test compares.
        return server.received(UiProto.Click.TYPE).stream().map(c -> c.window() * 10 + c.button()).toList();
    }

    @Test
    void aWindowShowsItsPartsAndAButtonSendsEveryAnswer() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        // A fixed size, so the row and position checks below do not depend on the default window
        // size.
        mc.resize(427, 360);
        var link = Component.literal("the wiki").withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/wiki"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open it"))));
        var parts = List.of(new UiProto.Part(Component.literal("See ").append(link), ItemStack.EMPTY),
                new UiProto.Part(Component.literal("Ore"), new ItemStack(Items.DEEPSLATE_DIAMOND_ORE)));
        var fields = List.of(field(0, "name", "Name", "", 1), field(1, "on", "On", "false", 1),
                field(2, "c", "Pick", "a", 1, new UiProto.Option("a", Component.literal("A")), new UiProto.Option("b", Component.literal("B"))),
                field(3, "s", "Slide", "2", 1), field(4, "who", "Who", "Steve", 1));
        var buttons = List.of(btn("Buy", ChatFormatting.GREEN),
                new UiProto.Btn(Component.literal("Gem"), Optional.empty(), 0, true, new ItemStack(Items.DIAMOND)), btn("Sell", ChatFormatting.RED));
        Play.send(server, new UiProto.Open(7, Component.literal("Shop"), parts, fields, buttons, 2, Component.literal("Exit"),
                false, Optional.of(Component.literal("About")), 1, 2, -1, 2, false));
        // Typed straight after opening; the answer below shows the text lands in the Name field.
        mc.type("Alex");
        Thread.sleep(150); // the window has grown to its size
        var g = mc.frame();
        for (String t : List.of("Shop", "Ore", "Name", "Pick: A", "Slide: 2", "Who (player name)", "1/2", "◀", "▶", "i", "Exit"))
            assertTrue(g.text(t).isPresent(), t);
        // Item order: the ore part comes before the diamond on the Gem button.
        assertEquals(List.of(Items.DEEPSLATE_DIAMOND_ORE, Items.DIAMOND), g.items().stream().map(i -> i.stack().getItem()).toList());
        var buy = Play.find("Buy");
        // Buy and Sell share a row, with Buy to the left.
        assertTrue(buy.y() == Play.find("Sell").y() && buy.x() < Play.find("Sell").x());
        var see = Play.find("See the wiki");
        // 30 px in from the left of "See the wiki" falls on the linked part, so hovering shows its
        // tooltip and a click runs its command.
        mc.moveMouse(see.x() + 30, see.y() + 4);
        assertEquals(List.of("Open it"), mc.frame().tooltip());
        mc.click(see.x() + 30, see.y() + 4);
        // The server records the command without its leading slash.
        assertEquals(List.of("wiki"), server.commands);

        Play.click("On");
        Play.click("Pick: A");
        var slide = Play.find("Slide: 2");
        mc.click(slide.x(), slide.y() + 4, 0);
        // The drag ends at x 420, the right side of the 427-wide screen, so the slider ends at 10,
        // the value the answer expects.
        mc.drag(420, slide.y(), 0, 100, 0);
        mc.release(420, slide.y(), 0);
        Play.click("Buy");
        var answers = new CompoundTag();
        answers.putString("name", "Alex");
        answers.putBoolean("on", true);
        answers.putString("c", "b");
        answers.putFloat("s", 10f);
        answers.putString("who", "Steve");
        // One Click for Buy, button 0 of window 7, carries every field's answer with its own tag
        // type.
        assertEquals(List.of(new UiProto.Click(7, 0, answers)), server.received(UiProto.Click.TYPE));

        Play.send(server, new UiProto.Open2(open(8, "Second", false, List.of())));
        // Open2 wraps an Open, and window 8 replaces window 7 on screen.
        assertEquals(8, ((WindowScreen) mc.gui.screen()).windowId());
        Play.find("Second");
    }

    @Test
    void navGoesBackForwardAndReloadsByCommandOrThroughTheParent() throws Exception {
        HubTest.hub(Play.tile("m", "Menu", "/menu"));
        var server = HubTest.server;
        var menu = open(1, "Menu", false, List.of(), btn("Shop", ChatFormatting.WHITE));
        var shop = open(2, "Shop", true, List.of(), btn("Buy", ChatFormatting.WHITE));
        Play.click("Menu");
        Play.send(server, menu);
        // On a window with no parent, reload runs the tile's command again.
        clickIcon("reload");
        assertEquals(List.of("menu", "menu"), server.commands);
        Play.send(server, menu);
        Play.click("Shop");
        Play.send(server, shop);
        clickIcon("reload");
        // The parent arrives and its button is pressed again.
        Play.send(server, menu);
        Play.send(server, shop);
        Play.click("←");
        Play.send(server, menu);
        Play.click("→");
        // Presses from window 1 and window 2 in arrival order, encoded by pressed.
        assertEquals(List.of(10, 21, 10, 21, 10), pressed(server));

        Play.click("Back");
        // Back on the first window closes it and reports Closed for that window.
        assertEquals(List.of(new UiProto.Closed(1)), server.received(UiProto.Closed.TYPE));
        Play.click("→");
        // Forward after the close runs the command a third time.
        assertEquals(List.of("menu", "menu", "menu"), server.commands);
    }

    @Test
    void enterPressesThePrimaryButtonButNotInAMultiLineField() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        Play.send(server, open(3, "Note", false, List.of(field(0, "note", "Note", "", 3)),
                btn("Cancel", ChatFormatting.WHITE), btn("Send", ChatFormatting.GREEN)));
        // In the three-line note field the first Enter adds a newline, and Escape leaves the
        // window open.
        Play.key(GLFW.GLFW_KEY_ENTER);
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(WindowScreen.class, mc.gui.screen().getClass());
        // This Enter presses Send, button 1, with the note holding the newline typed earlier.
        Play.key(GLFW.GLFW_KEY_ENTER);
        var note = new CompoundTag();
        note.putString("note", "\n");
        assertEquals(List.of(new UiProto.Click(3, 1, note)), server.received(UiProto.Click.TYPE));
        // Two plain buttons: no primary.
        Play.send(server, open(4, "Ask", false, List.of(), btn("Yes", ChatFormatting.WHITE), btn("No", ChatFormatting.WHITE)));
        Play.key(GLFW.GLFW_KEY_ENTER);
        // Still one click in total: this Enter sent nothing.
        assertEquals(1, server.received(UiProto.Click.TYPE).size());
    }

    @Test
    void closeWaitsItsDelayFallbackAndClosedReachTheServerAndAGuideShows() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        Play.send(server, open(5, "Five", false, List.of()), new UiProto.Close(6));
        for (int i = 0; i < 4; i++) mc.tick();
        Play.send(server, new UiProto.Close(5));
        mc.tick();
        mc.tick();
        // After Close(5) the window lasts two ticks and is gone on the third.
        assertEquals(WindowScreen.class, mc.gui.screen().getClass());
        mc.tick();
        assertNull(mc.gui.screen());
        Play.send(server, open(5, "Five", false, List.of()), new UiProto.Close(0));
        for (int i = 0; i < 3; i++) mc.tick();
        assertNull(mc.gui.screen());
        // Neither close made by the server was answered with Closed.
        assertTrue(server.received(UiProto.Closed.TYPE).isEmpty());

        ScreenEvents.AFTER_INIT.register((m, screen, w, h) -> {
            // Throws during init only for the window titled Broken, so the other windows of this
            // test are unaffected.
            if (screen.getTitle().getString().equals("Broken")) throw new IllegalStateException("broken");
        });
        Play.send(server, open(6, "Broken", false, List.of()));
        // The failed window is reported with Fallback for its id.
        assertEquals(List.of(new UiProto.Fallback(6)), server.received(UiProto.Fallback.TYPE));

        Play.send(server, open(7, "Seven", false, List.of(), btn("Buy", ChatFormatting.WHITE)),
                new UiProto.Guide(7, "seven", List.of(new UiProto.Hint("0", Component.literal("Press to buy")))));
        Play.find("Press to buy");
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        Play.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
        // The window the player leaves with Escape is the one answered with Closed.
        assertEquals(List.of(new UiProto.Closed(7)), server.received(UiProto.Closed.TYPE));
    }

    @Test
    void stateKeepsTheLastPerKeyAndRunGetsItsReplyOnce() throws Exception {
        Play.start();
        var server = Play.join(Play.server().on(UiProto.Run.TYPE, (s, run) -> {
            // Two Replies for the same request, so the test can check that only the first one is
            // delivered.
            s.send(new UiProto.Reply(run.request(), true, Component.literal("done")));
            s.send(new UiProto.Reply(run.request(), false, Component.literal("again")));
        }));
        int[] heard = {0};
        RozbUi.onState(() -> heard[0]++);
        Play.send(server, Play.state("bal", 5, "5"), Play.state("bal", 7, "7"), Play.state("cash", 1, "1"));
        // Each State payload calls the listener, even when it repeats a key.
        assertEquals(3, heard[0]);
        // The later value 7 replaced 5 for bal.
        assertEquals(7, RozbUi.state("bal").number());
        var replies = new java.util.ArrayList<UiProto.Reply>();
        RozbUi.run("balance", replies::add);
        Play.mc.tick();
        var run = server.received(UiProto.Run.TYPE).getFirst();
        assertEquals("balance", run.command());
        // The second reply, "again", never reaches the callback.
        assertEquals(List.of(new UiProto.Reply(run.request(), true, Component.literal("done"))), replies);
        server.disconnect();
        // Disconnecting clears the stored state.
        assertNull(RozbUi.state("bal"));
    }
}
