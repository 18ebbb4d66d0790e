/*
 * Adds a bank balance widget to container screens and runs economy commands from it. attach
 * decides for each opened screen what to install: nothing, a small balance label (other
 * containers), the full chip with a toggleable panel (player inventory), or the position editor
 * (when startEditing has set editReturn). Each frame, draw paints and rebuilds the list of
 * clickable rects. click and release then search that list from the end, so later-drawn items win,
 * and a button fires on release only over the rect that armed it. Mode, focus and form inputs are
 * static, so they outlast the screen, while chip, panel and tooltip rects belong to each instance.
 * Commands go through RozbUi.run, and its reply sets busy, result and the next mode.
 */
package pw.caltevia.mc.ui;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.mixin.ContainerScreenAccessor;
import pw.caltevia.mc.ui.screen.Theme;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Bank panel for the player inventory screen.
 *
 * <p>Shows a clickable balance chip (the server posts the {@code economy.*}
 * slots as state); clicking it toggles a small panel for paying, history,
 * deposit and withdrawal. Other containers only get a small balance label.
 * Servers without {@code economy.balance} get nothing.
 */
public final class BankPanel {

    /**
     * Panel width, used by placePanel, drawPanel and click; the inner content width is W - 12 =
     * 108.
     */
    private static final int W = 120;
    private static final int BTN_H = 16;
    private static final int WIN_TEXT = 0xFF404040;
    private static ItemStack ore;               // created on first use

    /**
     * Built on first draw and then shared by the chip, the container label and the panel row, so
     * every icon uses one stack.
     */
    private static ItemStack ore() {
        if (ore == null) ore = new ItemStack(Items.DEEPSLATE_DIAMOND_ORE);
        return ore;
    }

    /**
     * A clickable rect recorded during draw. field marks input boxes and the nick dropdown, which
     * act on press instead of release (see click); the short constructor is for ordinary buttons.
     */
    private record Hit(int x, int y, int w, int h, Runnable action, boolean field) {
        Hit(int x, int y, int w, int h, Runnable action) { this(x, y, w, h, action, false); }
    }

    private final AbstractContainerScreen<?> screen;
    private final boolean inventory;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Panel origin set by placePanel; ph is the height from measure, computed in drawPanel just
     * before placePanel reads it for float placement.
     */
    private int px, py, ph;
    /**
     * Tooltip lines and their hover rect from the last draw; the beforeExtract hook shows them
     * only while the mouse is inside that rect.
     */
    private List<Component> tip;
    private int tipX, tipY, tipW, tipH;
    /**
     * Written by placeChip and read by drawing, hit testing, placePanel and the editor; ch is 18
     * inside the window and 23 in float mode.
     */
    private int cx, cy, cw, ch = 18;            // chip rect, shared between draw and editor
    /**
     * Static because startEditing sets it before the new InventoryScreen exists, and attach reads
     * it when that screen initialises.
     */
    private static Screen editReturn;           // non-null while editing the icon position
    /**
     * Set by a left press on the chip in the editor and cleared by any release; grabX/grabY keep
     * the grabbed point under the cursor while dragging.
     */
    private boolean dragging;
    private int grabX, grabY;

    private BankPanel(AbstractContainerScreen<?> screen, boolean inventory) {
        this.screen = screen;
        this.inventory = inventory;
    }

    /**
     * Runs for each opened screen. The editor check comes before the economy checks, so the editor
     * works without economy state and drawEditor then shows a sample amount.
     */
    static void attach(Minecraft mc, Screen screen) {
        // Position editor mode: the inventory opened by startEditing.
        if (editReturn != null && screen instanceof InventoryScreen invScreen) {
            new BankPanel(invScreen, true).attachEditor(mc, screen);
            return;
        }
        // No widget of any kind is installed until RozbUi.welcome() and the economy.balance state
        // are both non-null.
        if (RozbUi.welcome() == null || RozbUi.state("economy.balance") == null) return;
        // The creative inventory is excluded even though it is a container screen.
        if (!(screen instanceof AbstractContainerScreen<?> acs)
                || screen instanceof CreativeModeInventoryScreen) return;
        boolean inv = screen instanceof InventoryScreen;
        if (!inv && !UiConfig.get().balanceInContainers) return;
        // Server-drawn windows (titles in the rozb_ui font) get no label.
        if (!inv && serverWindow(screen)) return;
        // "off" hides only the inventory chip; other containers follow balanceInContainers
        // instead.
        if (inv && "off".equals(UiConfig.get().balancePlace)) return;

        BankPanel p = new BankPanel(acs, inv);
        // A new inventory drops an unfinished form back to IDLE but keeps RESULT, so a reply that
        // arrived while it was closed is still shown; typed inputs are kept either way.
        if (mode != Mode.RESULT) mode = Mode.IDLE;
        focus = 0;
        // Painting and hit-rect rebuilding happen in the afterBackground hook, and the tooltip
        // check uses the rect from that same frame.
        ScreenEvents.afterBackground(screen).register((s, g, mx, my, d) -> p.draw(g, mx, my));
        ScreenEvents.beforeExtract(screen).register((s, g, mx, my, d) -> {
            if (p.tip != null && Theme.inside(mx, my, p.tipX, p.tipY, p.tipW, p.tipH)) {
                g.setComponentTooltipForNextFrame(Minecraft.getInstance().font, p.tip, mx, my);
            }
        });
        if (!inv) return;         // only the label in other containers
        // A left press is also passed to Theme.press so the chip can be drawn pressed; click's
        // return value decides whether the screen still gets the click.
        ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> {
            if (e.button() == 0) Theme.press(e.x(), e.y());
            return p.click(e);
        });
        // release returns true when nothing was armed, so ordinary releases reach the screen.
        ScreenMouseEvents.allowMouseRelease(screen).register((s, e) -> p.release(e));
        // After every release the Theme press state is cleared, and the handled flag passes
        // through unchanged.
        ScreenMouseEvents.afterMouseRelease(screen).register((s, e, handled) -> { Theme.release(); return handled; });
        // key and chr return true (let the screen act) only when no field has focus; while typing
        // they swallow keys, so letters do not trigger inventory shortcuts.
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, e) -> p.key(e));
        ScreenKeyboardEvents.allowCharType(screen).register((s, e) -> p.chr(e));
    }

    /**
     * True when the screen title uses the rozb_ui font, i.e. a window drawn
     * by the server.
     */
    private static boolean serverWindow(Screen screen) {
        // visit stops at the first styled segment that returns a value, so the result is true when
        // any segment's font id string contains "rozb_ui" and false otherwise.
        return screen.getTitle().visit((style, text) -> {
            FontDescription f = style.getFont();
            return f != null && f.toString().contains("rozb_ui")
                    ? Optional.of(true) : Optional.empty();
        }, Style.EMPTY).orElse(false);
    }

    /** Compact balance: "12,3к", "340к", "1,2м", "123м". */
    static String shortAmount(long n) {
        // Values below 10 000 are printed in full. 12 345 gives 123 tenths, then "12,3к"; 340 000
        // gives "340к"; 1 234 567 gives 12 tenths, then "1,2м"; 123 456 789 gives "123м". Division
        // truncates, so 99 999 becomes "99,9к".
        if (n < 10_000) return Long.toString(n);
        if (n < 1_000_000) return n < 100_000 ? oneDecimal(n / 100) + "к" : (n / 1_000) + "к";
        return n < 100_000_000 ? oneDecimal(n / 100_000) + "м" : (n / 1_000_000) + "м";
    }

    private static String oneDecimal(long tenths) {
        // A zero tenth is dropped, so 120 tenths prints "12" instead of "12,0".
        long whole = tenths / 10, frac = tenths % 10;
        return frac == 0 ? Long.toString(whole) : whole + "," + frac;
    }

    /** "12 345" grouping with regular spaces. */
    static String fullAmount(long n) {
        String s = Long.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before each digit whose remaining count is a multiple of 3: for
            // "1234567" that is before index 1 (6 left) and index 4 (3 left), giving "1 234 567".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Open a real inventory in position-edit mode to drag the chip anywhere. */
    public static void startEditing(Minecraft mc, Screen back) {
        if (mc.player == null) return;
        // editReturn must be set before setScreen, because attach runs during the new screen's
        // init and takes the editor branch only when it is non-null.
        editReturn = back;          // hook fires on init, ours is already set
        mc.gui.setScreen(new InventoryScreen(mc.player));
    }

    /** The instance bound to the actual inventory screen; its chip becomes the drag handle. */
    private void attachEditor(Minecraft mc, Screen screen) {
        // The captured back screen lets the remove hook clear editReturn only if it still belongs
        // to this editing session.
        Screen back = editReturn;
        ScreenEvents.afterExtract(screen).register((s, g, mx, my, d) -> drawEditor(g, mx, my));
        // Saving on remove persists whatever offsets or float fractions the drag wrote.
        ScreenEvents.remove(screen).register(s -> {
            if (editReturn == back) editReturn = null;
            UiConfig.get().save();
        });
        // Returning false cancels every click, so slots cannot be touched while editing. A left
        // press on the chip starts a drag; a right press on it clears the offsets and float mode.
        ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> {
            if (e.button() == 0 && Theme.inside(e.x(), e.y(), cx, cy, cw, ch)) {
                dragging = true;
                grabX = (int) e.x() - cx;
                grabY = (int) e.y() - cy;
            } else if (e.button() == 1 && Theme.inside(e.x(), e.y(), cx, cy, cw, ch)) {
                UiConfig.get().balanceDx = 0;
                UiConfig.get().balanceDy = 0;
                UiConfig.get().balanceFloat = false;       // back to the default spot
            }
            return false;
        });
        ScreenMouseEvents.afterMouseRelease(screen).register((s, e, handled) -> {
            dragging = false;
            return handled;
        });
        // ESC and Enter leave the editor for the previous screen; all keys are swallowed.
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, e) -> {
            // ESC and Enter clear editReturn before switching screens, so the next inventory
            // opened is a normal one.
            if (e.key() == GLFW.GLFW_KEY_ESCAPE || e.key() == GLFW.GLFW_KEY_ENTER) {
                editReturn = null;
                mc.gui.setScreen(back);
            }
            return false;
        });
    }

    private void drawEditor(GuiGraphicsExtractor g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        // Uses the real balance when known, else the sample 12 345, so the chip has a realistic
        // width.
        UiProto.State bal = RozbUi.state("economy.balance");
        String text = shortAmount(bal == null ? 12_345 : bal.number());
        // During a drag the offsets and float flag are zeroed first, so placeChip yields the
        // default anchor (ax, ay) against which the new inside offset is measured.
        if (dragging) {
            UiConfig c = UiConfig.get();
            c.balanceDx = 0;
            c.balanceDy = 0;
            c.balanceFloat = false;
            placeChip(font, text);
            int ax = cx, ay = cy;
            // The target is clamped on screen using the inside height of 18, not the float height.
            int nx = Math.max(0, Math.min(screen.width - cw, mx - grabX));
            int ny = Math.max(0, Math.min(screen.height - 18, my - grabY));
            // Snap first: near the window -> back to inside mode at that exact spot.
            ContainerScreenAccessor acs = (ContainerScreenAccessor) screen;
            // The window rect is grown by this margin on every side for the snap test.
            int m = 6;
            int il = acs.rozb$left() - m, it = acs.rozb$top() - m;
            int ir = acs.rozb$left() + acs.rozb$width() + m, ib = acs.rozb$top() + acs.rozb$height() + m;
            // Overlap test between the chip at (nx, ny, cw, 18) and the grown window rect;
            // touching it snaps back to inside mode.
            boolean near = nx < ir && nx + cw > il && ny < ib && ny + 18 > it;
            if (near) {
                // The offset is stored relative to the default anchor, so placeChip rebuilds
                // exactly this spot.
                c.balanceDx = nx - ax;
                c.balanceDy = ny - ay;
            } else {
                c.balanceFloat = true;
                // Float positions are stored as fractions of free space: screen width 480, cw 60
                // and nx 210 give 210 / 420 = 0.5, so the chip keeps its relative place across
                // window sizes.
                c.balanceFx = screen.width > cw ? (double) nx / (screen.width - cw) : 0;
                // ny is capped at height - 23 so the fraction stays at most 1 for the taller float
                // chip.
                c.balanceFy = screen.height > 23 ? (double) Math.min(ny, screen.height - 23) / (screen.height - 23) : 0;
            }
        }
        // Runs again so drawing uses the mode and offsets just stored, or the saved ones when not
        // dragging.
        placeChip(font, text);          // final position after the drag step
        boolean hover = dragging || Theme.inside(mx, my, cx, cy, cw, ch);
        drawChipBody(g, font, text, hover, false);
        // Dashed outline around the draggable chip.
        int c1 = hover ? 0xFFFFFFFF : 0xC0FFFFFF;
        // Dotted outline of 1-pixel dots every 2 pixels, two pixels outside the chip rect.
        for (int i = cx - 2; i < cx + cw + 2; i += 2) {
            g.fill(i, cy - 2, i + 1, cy - 1, c1);
            g.fill(i, cy + ch + 1, i + 1, cy + ch + 2, c1);
        }
        for (int j = cy - 2; j < cy + ch + 2; j += 2) {
            g.fill(cx - 2, j, cx - 1, j + 1, c1);
            g.fill(cx + cw + 1, j, cx + cw + 2, j + 1, c1);
        }
        Component hint = Component.translatable("rozb_ui.move.hint");
        Component hint2 = Component.translatable("rozb_ui.move.hint2");
        // The hint box is as wide as the longer of the two lines plus 12 pixels of padding.
        int hw = Math.max(font.width(hint), font.width(hint2)) + 12;
        int hx = (screen.width - hw) / 2, hy = 4;
        Theme.rounded(g, hx, hy, hw, 24, 0xE00F172A);
        g.centeredText(font, hint, screen.width / 2, hy + 4, Theme.LABEL);
        g.centeredText(font, hint2, screen.width / 2, hy + 14, Theme.MUTED);
    }

    /** Lay the chip rect out for the current mode and offsets. */
    private void placeChip(Font font, String text) {
        // The chip width is 18 for the icon area, plus the text, a 3-pixel gap, and the cash
        // section.
        ContainerScreenAccessor acs = (ContainerScreenAccessor) screen;
        int left = acs.rozb$left(), top = acs.rozb$top();
        UiConfig c = UiConfig.get();
        // cash() must run before the width is computed, because cashWidth depends on cashCount.
        cash();                     // computes cashCount + icon, before cw
        cw = 18 + font.width(text) + 3 + cashWidth(font);
        if (c.balanceFloat) {
            ch = 23;                    // taller: title bar on top
            // The stored fractions are clamped to 0..1 and scaled by the free space, so the chip
            // never leaves the screen.
            cx = (int) Math.round(Math.max(0, Math.min(1, c.balanceFx)) * Math.max(0, screen.width - cw));
            cy = (int) Math.round(Math.max(0, Math.min(1, c.balanceFy)) * Math.max(0, screen.height - ch));
        } else {
            ch = 18;
            if ("bottom".equals(c.balancePlace)) {
                // "bottom" centres the chip under the window, starting 2 pixels above its bottom
                // edge.
                cx = left + (acs.rozb$width() - cw) / 2;
                cy = top + acs.rozb$height() - 2;
            } else {
                cx = left + 126;
                cy = screen.height / 2 - 22;
            }
            // User offsets are added to the anchor, then clamped so the chip stays fully on
            // screen.
            cx = Math.max(0, Math.min(screen.width - cw, cx + c.balanceDx));
            cy = Math.max(0, Math.min(screen.height - ch, cy + c.balanceDy));
        }
    }

    /**
     * Chooses the panel side. It prefers the left when bankPanelSide is "left", or when it is
     * "auto" and jei, emi or roughlyenoughitems is loaded. It falls back to the other side if the
     * preferred one does not fit.
     */
    private void placePanel() {
        ContainerScreenAccessor acc = (ContainerScreenAccessor) screen;
        int left = acc.rozb$left(), right = left + acc.rozb$width();
        String side = UiConfig.get().bankPanelSide;
        boolean recipes = FabricLoader.getInstance().isModLoaded("jei")
                || FabricLoader.getInstance().isModLoaded("emi")
                || FabricLoader.getInstance().isModLoaded("roughlyenoughitems");
        boolean preferLeft = "left".equals(side) || "auto".equals(side) && recipes;
        // In inside mode the right edge is the farther of the window and the chip, so a chip
        // sticking out to the right is not covered.
        int edge = UiConfig.get().balanceFloat ? right : Math.max(right, cx + cw);
        int rx = edge + 4;
        int lx = left - 4 - W;
        boolean fitsR = rx + W <= screen.width - 2;
        boolean fitsL = lx >= 2;
        px = preferLeft ? (fitsL ? lx : rx) : (fitsR ? rx : lx);
        px = Math.max(0, Math.min(screen.width - W, px));   // both full: never off-screen
        py = acc.rozb$top();
        // Float mode: under the chip if it fits, above otherwise.
        if (UiConfig.get().balanceFloat) {
            px = Math.max(0, Math.min(screen.width - W, cx));
            // Below the chip if it fits, otherwise above it: cy 200, ch 23, ph 150 on a 300-high
            // screen gives 376 > 300, so py = max(0, 200 - 3 - 150) = 47.
            py = cy + ch + 3 + ph <= screen.height ? cy + ch + 3 : Math.max(0, cy - 3 - ph);
        }
    }

    /**
     * IDLE shows the action buttons, PAY and WITHDRAW show input forms, CONFIRM and CONFIRM_W ask
     * yes/no, and RESULT shows a reply or error with an OK button.
     */
    private enum Mode { IDLE, PAY, CONFIRM, WITHDRAW, CONFIRM_W, RESULT }

    // Inputs are static, so they survive closing and reopening the inventory.
    private static Mode mode = Mode.IDLE;
    private static String to = "";
    private static String amount = "";
    private static String wAmount = "";
    private static int focus;           // 0 none, 1 receiver, 2 amount, 3 withdraw
    private static String suggestion = ""; // ghost completion tail while typing the nick
    private static int suggestFor;      // request id: only the latest reply counts
    /**
     * Text shown in RESULT mode: a server reply or the missing-input message from payNext.
     */
    private static Component result;
    /**
     * True from run until the reply callback; while set, buttons draw disabled, register no hits,
     * and an ellipsis is shown.
     */
    private static boolean busy;

    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        UiProto.State bal = RozbUi.state("economy.balance");
        if (bal == null) return;
        String text = shortAmount(bal.number());
        // Hits are rebuilt every frame, so only rects drawn this frame can be clicked.
        hits.clear();

        if (!inventory) {
            drawContainerLabel(g, font, text, bal.number(), mx, my);
            return;
        }

        // The chip is laid out before the panel, because placePanel reads the chip rect.
        placeChip(font, text);
        // Panel under the chip first, chip on top of its header.
        if (UiConfig.get().bankPanelOpen) drawPanel(g, font, mx, my, bal);
        drawChip(g, font, text, bal.number(), mx, my);
        // Dropdowns above everything, own hit rects.
        if (UiConfig.get().bankPanelOpen) drawNicks(g, font, mx, my);
    }

    /**
     * The tooltip lists the full balance, the cash count when there is any, and an open or close
     * hint that matches the current state.
     */
    private void drawChip(GuiGraphicsExtractor g, Font font, String text, long amount, int mx, int my) {
        boolean hover = Theme.inside(mx, my, cx, cy, cw, ch);
        drawChipBody(g, font, text, hover, Theme.pressed(cx, cy, cw, ch));
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("rozb_ui.bank.chip", fullAmount(amount)));
        if (cashCount > 0) {
            lines.add(Component.translatable("rozb_ui.bank.chip_cash", fullAmount(cashCount)));
        }
        lines.add(Component.translatable(UiConfig.get().bankPanelOpen
                ? "rozb_ui.bank.chip_close" : "rozb_ui.bank.chip_open").withStyle(ChatFormatting.GRAY));
        tip(lines, cx, cy, cw, ch);
        // Clicking the chip toggles the panel and saves the config at once.
        hits.add(new Hit(cx, cy, cw, ch, () -> {
            AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
            setOpen(!UiConfig.get().bankPanelOpen);
        }));
    }

    /**
     * Chip background + the diamond-ore icon: raised gray button by default,
     * pressed in while held. Float mode draws its own framed body.
     */
    private void drawChipBody(GuiGraphicsExtractor g, Font font, String text, boolean hover, boolean down) {
        if (UiConfig.get().balanceFloat) {
            drawFloatBody(g, font, text, hover, down);
            return;
        }
        int x = cx, y = cy, w = cw, h = ch;
        // Pressed look is a flat fill with a top shadow line. The raised look adds a 1-pixel drop
        // shadow, a light top-left bevel and a dark bottom-right bevel.
        if (down) {
            Theme.rounded(g, x, y, w, h, 0xFF2A2A2A);
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF7A7A7A);     // top shadow line
            g.fill(x + 1, y + 2, x + w - 1, y + h - 1, 0xFFB0B0B0); // even flat fill
        } else {
            Theme.rounded(g, x + 1, y + 1, w, h, 0x30000000);
            Theme.rounded(g, x, y, w, h, 0xFF2A2A2A);
            int fill = hover ? 0xFFDADADA : 0xFFC6C6C6;
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            g.fill(x + 1, y + 1, x + w - 2, y + 2, 0xFFFFFFFF);
            g.fill(x + 1, y + 2, x + 2, y + h - 2, 0xFFFFFFFF);
            g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, 0xFF8B8B8B);
            g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, 0xFF8B8B8B);
        }
        // While pressed, the icon and text shift down 1 pixel.
        int d = down ? 1 : 0;
        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 3 + d);
        // A scale of 0.75 draws the 16-pixel item as a 12-pixel icon.
        g.pose().scale(0.75f, 0.75f);
        g.item(ore(), 0, 0);
        g.pose().popMatrix();
        g.text(font, text, x + 18, y + 5 + d, WIN_TEXT, false);
        drawCash(g, font, x + 18 + font.width(text), y + 3 + d, WIN_TEXT, 0xFF8B8B8B);
    }

    /** Float mode: dark rim, outer shadow, chrome bar with colored dots, page. */
    private void drawFloatBody(GuiGraphicsExtractor g, Font font, String text, boolean hover, boolean down) {
        int x = cx, y = cy, w = cw, h = ch;
        // The shadow rect is 1 pixel larger on every side than the framed body.
        Theme.rounded(g, x - 1, y - 1, w + 2, h + 2, 0x40000000);
        Theme.rounded(g, x, y, w, h, hover ? Theme.ADDRESS_BORDER : Theme.FRAME);
        g.fill(x + 1, y + 1, x + w - 1, y + 7, Theme.CHROME);
        for (int i = 0; i < 3; i++) {
            g.fill(x + 3 + i * 4, y + 3, x + 5 + i * 4, y + 5, Theme.DOTS[i]);
        }
        // The page is lightened on hover and darkened while pressed.
        int page = down ? Theme.lighten(Theme.PAGE, -6) : hover ? Theme.lighten(Theme.PAGE, 14) : Theme.PAGE;
        g.fill(x + 1, y + 7, x + w - 1, y + h - 1, page);
        int d = down ? 1 : 0;   // same +1 dip as the inventory chip
        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 9 + d);
        g.pose().scale(0.75f, 0.75f);
        g.item(ore(), 0, 0);
        g.pose().popMatrix();
        g.text(font, text, x + 18, y + 11 + d, Theme.TEXT, false);
        drawCash(g, font, x + 18 + font.width(text), y + 9 + d, Theme.TEXT, Theme.ICON_OFF);
    }

    // Cash carried as currency items in the inventory.
    private long cashCount;
    private ItemStack cashIcon = ItemStack.EMPTY;

    /** Count currency items (by the server's economy.currency id list) in the inventory. */
    private void cash() {
        cashCount = 0;
        cashIcon = ItemStack.EMPTY;
        LocalPlayer player = Minecraft.getInstance().player;
        UiProto.State cur = RozbUi.state("economy.currency");
        if (!UiConfig.get().balanceCash || player == null || cur == null) return;
        // The currency state text is split on commas with no trimming, and each item's registry
        // key string must match an entry exactly.
        Set<String> ids = new HashSet<>(List.of(cur.text().getString().split(",")));
        Inventory inv = player.getInventory();
        Map<Item, Long> byItem = new HashMap<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && ids.contains(BuiltInRegistries.ITEM.getKey(s.getItem()).toString())) {
                cashCount += s.getCount();
                byItem.merge(s.getItem(), (long) s.getCount(), Long::sum);
            }
        }
        // The icon is the currency item with the largest total count across all stacks.
        byItem.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .ifPresent(e -> cashIcon = new ItemStack(e.getKey()));
    }

    private int cashWidth(Font font) {
        if (cashCount <= 0) return 0;
        // Mirrors drawCash's offsets, so cw covers the divider, the scaled icon and the compact
        // count.
        return 3 /* divider */ + 14 /* 0.75 icon */ + 1 + font.width(shortAmount(cashCount));
    }

    private void drawCash(GuiGraphicsExtractor g, Font font, int x, int y, int color, int sep) {
        if (cashCount <= 0) return;
        // A 1-pixel divider, drawn in the separator colour, sits between the balance text and the
        // cash icon.
        g.fill(x + 2, y + 1, x + 3, y + 11, sep);
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y);
        g.pose().scale(0.75f, 0.75f);
        g.item(cashIcon, 0, 0);
        g.pose().popMatrix();
        g.text(font, shortAmount(cashCount), x + 4 + 14, y + 2, color, false);
    }

    private void tip(List<Component> lines, int x, int y, int w, int h) {
        // Only one tooltip rect is kept, so the last caller in a frame owns it.
        tip = lines; tipX = x; tipY = y; tipW = w; tipH = h;
    }

    private static void setOpen(boolean open) {
        // Saved immediately; closing also drops focus so keys go back to the screen.
        UiConfig.get().bankPanelOpen = open;
        UiConfig.get().save();
        if (!open) focus = 0;
    }

    /** Inside other containers: a small balance label right-aligned on the inventory label row. */
    private void drawContainerLabel(GuiGraphicsExtractor g, Font font, String text, long amount, int mx, int my) {
        ContainerScreenAccessor acs = (ContainerScreenAccessor) screen;
        // Local cy (the label row) shadows the chip field here.
        int cy = acs.rozb$top() + acs.rozb$invLabelY();
        int w = 10 + font.width(text);
        // The right edge sits 8 pixels inside the window; the icon is half scale (8 pixels) with
        // the text 10 pixels to the right of it.
        int x = acs.rozb$left() + acs.rozb$width() - 8 - w;   // right-aligned like vanilla labels
        g.pose().pushMatrix();
        g.pose().translate(x, cy);
        g.pose().scale(0.5f, 0.5f);
        g.item(ore(), 0, 0);
        g.pose().popMatrix();
        g.text(font, text, x + 10, cy, WIN_TEXT, false);
        tip(List.of(Component.translatable("rozb_ui.bank.chip", fullAmount(amount))), x, cy - 1, w, 10);
    }

    private void drawPanel(GuiGraphicsExtractor g, Font font, int mx, int my, UiProto.State bal) {
        int iw = W - 12;
        // measure must mirror the row heights drawn below: it gives placePanel the height before
        // anything is drawn, so a row change here needs the same change there.
        ph = measure(font, iw);
        placePanel();                       // final rect, stable across frames
        int x = px, y = py;
        // Content starts below the 12-pixel title bar plus 4 pixels of padding.
        int ix = x + 6, rowY = y + 12 + 4;

        // Frame: shadow, rim, title bar with three dots, page.
        Theme.rounded(g, x - 1, y - 1, W + 2, ph + 2, 0x66000000);
        Theme.rounded(g, x, y, W, ph, Theme.FRAME);
        g.fill(x + 1, y + 1, x + W - 1, y + 12, Theme.CHROME);
        for (int i = 0; i < 3; i++) {
            Theme.rounded(g, x + 5 + i * 7, y + 3, 5, 5, Theme.DOTS[i]);
        }
        g.text(font, Component.translatable("rozb_ui.bank.title"), x + 28, y + 2, Theme.MUTED, false);
        boolean closeHover = Theme.inside(mx, my, x + W - 12, y + 1, 11, 10);
        g.text(font, "×", x + W - 9, y + 1, closeHover ? Theme.LABEL : Theme.ICON, false);
        // The close button is a plain hit: it plays no click sound and stays active while busy.
        hits.add(new Hit(x + W - 12, y + 1, 11, 10, () -> setOpen(false)));
        g.fill(x + 1, y + 12, x + W - 1, y + ph - 1, Theme.PAGE);

        g.item(ore(), ix, rowY);
        Component balText = Component.literal(fullAmount(bal.number()) + " АР");
        g.text(font, Theme.fit(font, balText, iw - 22), ix + 20, rowY + 4, Theme.LABEL, true);
        rowY += 22;

        UiProto.State zone = RozbUi.state("economy.inZone");
        // Deposit and withdraw appear only when the inZone state equals 1; otherwise its text is
        // shown as a note, if the state exists.
        boolean inZone = zone != null && zone.number() == 1;

        switch (mode) {
            case IDLE -> {
                // Each helper returns the y of the next row, so rows stack without fixed
                // positions.
                rowY = button(g, font, ix, rowY, iw, "rozb_ui.bank.pay", Theme.Btn.PRIMARY,
                        mx, my, () -> { mode = Mode.PAY; focus = 1; });
                rowY = button(g, font, ix, rowY, iw, "rozb_ui.bank.history", Theme.Btn.NORMAL,
                        mx, my, () -> run("bank history", Mode.IDLE));
                if (inZone) {
                    rowY = button(g, font, ix, rowY, iw, "rozb_ui.bank.deposit_all", Theme.Btn.NORMAL,
                            mx, my, () -> run("bank deposit all", Mode.IDLE));
                    rowY = button(g, font, ix, rowY, iw, "rozb_ui.bank.withdraw", Theme.Btn.NORMAL,
                            mx, my, () -> { mode = Mode.WITHDRAW; focus = 3; });
                }
                rowY = button(g, font, ix, rowY, iw, "rozb_ui.bank.open", Theme.Btn.GHOST,
                        mx, my, () -> RozbUi.command("bank"));
                if (zone != null && !inZone) {
                    small(g, font, zone.text(), ix, rowY, iw);
                }
            }
            case PAY -> {
                rowY = field(g, font, ix, rowY, iw, "rozb_ui.bank.to", to, 1, mx, my);
                rowY = field(g, font, ix, rowY, iw, "rozb_ui.bank.amount", amount, 2, mx, my);
                pair(g, font, ix, rowY, iw, "rozb_ui.bank.next", this::payNext,
                        "rozb_ui.bank.cancel", this::cancel, mx, my);
            }
            case CONFIRM -> {
                rowY = small(g, font, Component.translatable("rozb_ui.bank.confirm", amount, to), ix, rowY, iw);
                pair(g, font, ix, rowY, iw, "rozb_ui.bank.yes", () -> run("pay " + to + " " + amount, Mode.IDLE),
                        "rozb_ui.bank.no", () -> mode = Mode.PAY, mx, my);
            }
            case WITHDRAW -> {
                rowY = field(g, font, ix, rowY, iw, "rozb_ui.bank.amount", wAmount, 3, mx, my);
                pair(g, font, ix, rowY, iw, "rozb_ui.bank.next", () -> { if (!wAmount.isEmpty()) mode = Mode.CONFIRM_W; },
                        "rozb_ui.bank.cancel", this::cancel, mx, my);
            }
            case CONFIRM_W -> {
                rowY = small(g, font, Component.translatable("rozb_ui.bank.confirm_withdraw", wAmount), ix, rowY, iw);
                pair(g, font, ix, rowY, iw, "rozb_ui.bank.yes", () -> run("bank withdraw " + wAmount, Mode.IDLE),
                        "rozb_ui.bank.no", () -> mode = Mode.WITHDRAW, mx, my);
            }
            case RESULT -> {
                // A null result shows an empty line rather than failing.
                rowY = small(g, font, result == null ? Component.empty() : result, ix, rowY, iw);
                button(g, font, ix, rowY, iw, "rozb_ui.bank.ok", Theme.Btn.NORMAL,
                        mx, my, () -> { mode = Mode.IDLE; result = null; });
            }
        }
        // Drawn after the mode content so the busy marker sits in the panel's bottom-right corner.
        if (busy) g.text(font, "…", x + W - 12, y + ph - 11, Theme.MUTED, false);
    }

    /** Nick dropdown: above the panel, registered last so it gets the clicks. */
    private void drawNicks(GuiGraphicsExtractor g, Font font, int mx, int my) {
        // The dropdown shows only while the receiver field is focused in PAY mode. Its anchor
        // (nickX, nickY) was set by field() earlier in the same frame.
        if (mode != Mode.PAY || focus != 1 || !NICKS.visible()) return;
        NICKS.draw(g, font, nickX, nickY, 16, screen.height, mx, my);
        int[] r = NICKS.rect();
        // A field hit, so it acts on press. The Runnable gets no event, so it reads the mouse
        // position and divides by the GUI scale to get GUI coordinates.
        hits.add(new Hit(r[0], r[1], r[2], r[3], () -> {
            var m = Minecraft.getInstance().mouseHandler;
            double sc = Minecraft.getInstance().getWindow().getGuiScale();
            String n = NICKS.click(m.xpos() / sc, m.ypos() / sc);
            if (n != null) acceptNick(n);
        }, true));
    }

    // ===================== layout (measure == draw) =====================

    private int measure(Font font, int iw) {
        // Starts at 38 (12 title + 4 padding + 22 balance row). b is BTN_H 16 plus the 3 gap. IDLE
        // adds 5 or 3 buttons. PAY adds two 28-pixel fields plus a pair; WITHDRAW adds one field
        // plus a pair.
        int h = 38;
        UiProto.State zone = RozbUi.state("economy.inZone");
        boolean inZone = zone != null && zone.number() == 1;
        int b = 19;
        switch (mode) {
            case IDLE -> {
                h += b * (inZone ? 5 : 3);
                if (zone != null && !inZone) h += lines(font, zone.text(), iw) * 10 + 3;
            }
            case PAY -> h += 56 + b;
            case CONFIRM -> h += lines(font, Component.translatable("rozb_ui.bank.confirm", amount, to), iw) * 10 + 3 + b;
            case WITHDRAW -> h += 28 + b;
            case CONFIRM_W -> h += lines(font, Component.translatable("rozb_ui.bank.confirm_withdraw", wAmount), iw) * 10 + 3 + b;
            case RESULT -> h += lines(font, result == null ? Component.empty() : result, iw) * 10 + 3 + b;
        }
        // Plus 3 for bottom padding.
        return h + 3;
    }

    private static int lines(Font font, Component c, int w) {
        // Capped at 14 lines, the same as small, so measured and drawn heights match.
        return Math.min(14, font.split(c, w).size());
    }

    private int button(GuiGraphicsExtractor g, Font font, int x, int y, int w, String key, Theme.Btn s,
                       int mx, int my, Runnable r) {
        // While a command runs, buttons are drawn disabled and take no clicks.
        boolean hover = !busy && Theme.inside(mx, my, x, y, w, BTN_H);
        Theme.button(g, x, y, w, BTN_H, busy ? Theme.Btn.OFF : s, hover);
        Theme.label(g, font, Component.translatable(key), x, y, w, BTN_H, busy ? Theme.Btn.OFF : s);
        if (!busy) hits.add(new Hit(x, y, w, BTN_H, () -> {
            AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
            r.run();
        }));
        // Returns the y below the button plus a 3-pixel gap, matching b = 19 in measure.
        return y + BTN_H + 3;
    }

    private int pair(GuiGraphicsExtractor g, Font font, int x, int y, int w, String yes, Runnable ry,
                     String no, Runnable rn, int mx, int my) {
        // The second button takes the remainder, so odd widths still total w: iw 108 gives 52, a 3
        // gap and 53.
        int bw = (w - 3) / 2;
        button(g, font, x, y, bw, yes, Theme.Btn.PRIMARY, mx, my, ry);
        return button(g, font, x + bw + 3, y, w - bw - 3, no, Theme.Btn.GHOST, mx, my, rn);
    }

    /**
     * Wraps the text to the width, draws at most 14 lines of 10 pixels, and returns the y below
     * them plus 3.
     */
    private int small(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int w) {
        List<FormattedCharSequence> l = font.split(text, w);
        for (int i = 0; i < Math.min(14, l.size()); i++) {
            g.text(font, l.get(i), x, y + i * 10, Theme.TEXT, false);
        }
        return y + Math.min(14, l.size()) * 10 + 3;
    }

    private int field(GuiGraphicsExtractor g, Font font, int x, int y, int w, String label, String value,
                      int id, int mx, int my) {
        g.text(font, Component.translatable(label), x, y, Theme.MUTED, false);
        // A 10-pixel label row, a 14-pixel box and a 4-pixel gap make the 28 pixels that measure
        // counts per field.
        int fy = y + 10;
        boolean on = focus == id;
        // Input box, highlighted when focused.
        Theme.button(g, x, fy, w, 14, Theme.Btn.FIELD, on);
        // With the tail flag set, the end of a long value is shown, so the caret stays at the
        // visible end.
        String shown = font.plainSubstrByWidth(value, w - 10, true);
        g.text(font, shown, x + 3, fy + 3, Theme.TEXT, false);
        int tx = x + 3 + font.width(shown);
        if (on && id == 1) {
            // Ghost completion: from the nick dropdown when shown, else the server suggestion.
            NICKS.update(to);
            String ghost = NICKS.visible() ? NICKS.ghost() : suggestion;
            if (!ghost.isEmpty()) g.text(font, ghost, tx, fy + 3, Theme.ICON_OFF, false);
            nickX = x;
            nickY = fy + 15;
        }
        // The caret blinks on for 500 ms and off for 500 ms.
        if (on && (System.currentTimeMillis() / 500) % 2 == 0) {
            g.fill(tx, fy + 2, tx + 1, fy + 12, Theme.TEXT);
        }
        // A field hit, so focus moves on press.
        hits.add(new Hit(x, fy, w, 14, () -> focus = id, true));
        return fy + 14 + 4;
    }

    // ===================== input =====================

    private static final NickSuggest NICKS = new NickSuggest();
    private int nickX, nickY;

    /**
     * Clears the ghost tail so it is not appended again, and tells the dropdown the nick was
     * taken.
     */
    private void acceptNick(String n) {
        to = n;
        suggestion = "";
        NICKS.accepted(n);
    }

    /**
     * Set by click on a button press and consumed by release; fields and dropdown never arm.
     */
    private Hit armed;  // button pressed, fires on release

    private void payNext() {
        // An empty receiver or amount goes to RESULT with the rozb_ui.bank.need message; there is
        // no check beyond what typing allowed.
        if (to.isEmpty() || amount.isEmpty()) {
            result = Component.translatable("rozb_ui.bank.need");
            focus = 0;
            mode = Mode.RESULT;
            return;
        }
        focus = 0;
        mode = Mode.CONFIRM;
    }

    private void cancel() {
        focus = 0;
        mode = Mode.IDLE;
    }

    private void run(String command, Mode after) {
        // busy and focus are set before the request so nothing else can be clicked or typed while
        // it runs.
        busy = true;
        focus = 0;
        RozbUi.run(command, reply -> {
            busy = false;
            result = reply.text();
            // An empty reply text goes straight to the after mode; any other text is shown in
            // RESULT.
            mode = result.getString().isEmpty() ? after : Mode.RESULT;
            // After any pay reply the amount is cleared, so a repeat needs retyping; the receiver
            // is kept.
            if (command.startsWith("pay ")) amount = "";
        });
    }

    private boolean click(MouseButtonEvent e) {
        Hit hit = null;
        // A copy, because actions may change the hit list.
        List<Hit> all = List.copyOf(hits);
        // Searched from the end, so the dropdown (added last) beats the chip, which beats the
        // panel.
        for (int i = all.size() - 1; i >= 0; i--) {
            Hit hh = all.get(i);
            if (Theme.inside(e.x(), e.y(), hh.x, hh.y, hh.w, hh.h)) { hit = hh; break; }
        }
        boolean inPanel = UiConfig.get().bankPanelOpen
                && Theme.inside(e.x(), e.y(), px, py, W, ph);
        // A miss drops focus. Clicks on empty panel area are swallowed so they do not reach slots
        // behind it; clicks outside pass through.
        if (hit == null) { focus = 0; return !inPanel; }
        // Non-left clicks on a hit are swallowed without acting.
        if (e.button() != 0) return false;
        if (hit.field) {
            // Fields act on press, not on release.
            hit.action.run();
            return false;
        }
        focus = 0;
        // Buttons only arm here; release runs them.
        armed = hit;
        return false;
    }

    private boolean release(MouseButtonEvent e) {
        Hit target = armed;
        armed = null;
        // Nothing armed means the press was not ours, so the screen handles the release.
        if (target == null) return true;
        Theme.release();
        // The action runs only if the release is still inside the armed rect, so dragging off
        // cancels.
        if (Theme.inside(e.x(), e.y(), target.x, target.y, target.w, target.h)) target.action.run();
        return false;
    }

    private boolean key(KeyEvent e) {
        // Without focus every key goes to the screen; with focus every key is swallowed, including
        // ESC, which only drops focus.
        if (focus == 0) return true;
        int k = e.key();
        boolean ctrl = (e.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (k) {
            case GLFW.GLFW_KEY_ESCAPE -> focus = 0;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter moves receiver to amount, submits the pay form from amount, and confirms a
                // non-empty withdrawal.
                if (focus == 1) focus = 2;
                else if (focus == 2) payNext();
                else if (focus == 3 && !wAmount.isEmpty()) { focus = 0; mode = Mode.CONFIRM_W; }
            }
            case GLFW.GLFW_KEY_TAB -> {
                // Tab takes the dropdown choice first, then the server ghost tail, and otherwise
                // switches between the two pay fields.
                if (focus == 1 && NICKS.visible() && NICKS.chosen() != null) {
                    acceptNick(NICKS.chosen());
                } else if (focus == 1 && !suggestion.isEmpty()) {
                    to = to + suggestion;               // accept the ghost
                    suggestion = "";
                } else if (focus == 1) focus = 2;
                else if (focus == 2) focus = 1;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> set(cut(get()));
            case GLFW.GLFW_KEY_V -> {
                // Clipboard text goes through type one char at a time, so the same filters and
                // length limits apply.
                if (ctrl) for (char c : Minecraft.getInstance().keyboardHandler.getClipboard().toCharArray()) type(c);
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                if (focus == 1) NICKS.key(e);
            }
            default -> { }
        }
        return false;
    }

    private boolean chr(CharacterEvent e) {
        if (focus == 0) return true;
        String s = e.codepointAsString();
        // A codepoint may be a surrogate pair; each half is rejected by type's filters.
        for (char c : s.toCharArray()) type(c);
        return false;
    }

    private void type(char c) {
        String v = get();
        if (focus == 1) {           // nick: ASCII letters, digits, underscore
            // Nicks take at most 16 ASCII letters, digits or underscores; amounts take at most 9
            // digits.
            if (v.length() >= 16) return;
            if (!(Character.isLetterOrDigit(c) && c < 0x80) && c != '_') return;
        } else {                    // amount: digits only
            if (v.length() >= 9 || !Character.isDigit(c)) return;
        }
        set(v + c);
    }

    private static String cut(String s) { return s.isEmpty() ? s : s.substring(0, s.length() - 1); }

    /**
     * Any focus other than 1 or 2 maps to wAmount; key and chr reach this only with focus 1 to 3.
     */
    private String get() { return focus == 1 ? to : focus == 2 ? amount : wAmount; }

    private void set(String v) {
        // Every receiver edit asks again for a completion.
        if (focus == 1) { to = v; suggest(); }
        else if (focus == 2) amount = v;
        else wAmount = v;
    }

    /** Ask the server for a nick completion: the client-side /pay suggestions. */
    private static void suggest() {
        // The old ghost is cleared at once, so a stale tail never shows after an edit.
        suggestion = "";
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null || to.isEmpty()) return;
        // Each request bumps the counter; replies with an older id are ignored.
        int req = ++suggestFor;
        String prefix = to;
        try {
            CommandDispatcher<ClientSuggestionProvider> dispatcher = conn.getCommands();
            // Parses "pay <prefix>" with the client's command tree so brigadier returns the same
            // completions as the chat /pay command.
            ParseResults<ClientSuggestionProvider> parse = dispatcher.parse(
                    "pay " + prefix, conn.getSuggestionsProvider());
            dispatcher.getCompletionSuggestions(parse)
                    .thenAccept(s -> Minecraft.getInstance().execute(() -> {
                        if (req != suggestFor) return;          // stale reply
                        for (Suggestion sug : s.getList()) {
                            String t = sug.getText();
                            // The first suggestion that extends the prefix case-insensitively
                            // gives the tail: prefix "ab" and "Abcd" give "cd".
                            if (t.length() > prefix.length()
                                    && t.toLowerCase().startsWith(prefix.toLowerCase())) {
                                suggestion = t.substring(prefix.length());
                                return;
                            }
                        }
                    }));
        } catch (Exception ignored) { }
    }
}
