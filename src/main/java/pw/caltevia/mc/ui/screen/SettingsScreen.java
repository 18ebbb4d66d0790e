/*
 * Draws a settings page inside the browser frame, laying out rows top to bottom in drawBody, where
 * each helper paints a row, registers its click region and returns the y just below it. Each
 * change writes to the shared UiConfig and saves it immediately; closing saves once more and
 * returns to the parent screen. entries() lists the same ids that drawBody passes to mark(), so a
 * search result can open this screen focused on one row, which is scrolled into view once and
 * outlined for 2.5 seconds.
 */
package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.BankPanel;
import pw.caltevia.mc.ui.RozbUi;
import pw.caltevia.mc.ui.UiConfig;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * The settings view: balance display, bank panel side, toggles, theme, tiles and guide.
 * Done returns to the screen it was opened from.
 */
public final class SettingsScreen extends BrowserScreen {
    public SettingsScreen(Screen parent) {
        this(parent, null);
    }

    /** @param focus a settings entry id to highlight on open, or null. */
    public SettingsScreen(Screen parent, String focus) {
        super(Component.translatable("rozb_ui.settings.title"));
        this.parent = parent;
        this.focus = focus;
        // The flash window counts from construction, not from when the row first becomes visible;
        // mark() compares the clock against this value.
        this.focusUntil = System.currentTimeMillis() + 2500;
    }

    private static final int ROW = 16;
    /**
     * Array order is the cycle order; "off" hides the balance and disables the move row (see the
     * shown flag in drawBody).
     */
    private static final String[] PLACES = {"book", "bottom", "off"};
    private static final String[] SIDES = {"auto", "left", "right"};

    private final Screen parent;
    private final String focus; // section to highlight, or null
    private long focusUntil; // stop flashing after this

    /** A searchable settings entry: id, translated title, and extra search keywords. */
    public record Entry(String id, Component label, String keywords) {
    }

    /**
     * Each id must match the id drawBody passes to mark() and the rozb_ui.search.kw.<id> key; the
     * second element is the title's translation key.
     */
    private static final String[][] ENTRIES = {
            {"place", "rozb_ui.settings.place"},
            {"move", "rozb_ui.settings.move"},
            {"side", "rozb_ui.settings.side"},
            {"cash", "rozb_ui.settings.cash"},
            {"containers", "rozb_ui.settings.containers"},
            {"cards", "rozb_ui.settings.cards"},
            {"theme", "rozb_ui.settings.theme"},
            {"tiles", "rozb_ui.tiles.title"},
            {"guide", "rozb_ui.settings.guide"}};

    /** The searchable settings index: titles plus localized extra keywords, so a query can match a
     *  [rozb_ui.search.kw.*] alias that isn't in the visible title. */
    public static List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        for (String[] e : ENTRIES) {
            // Keywords are resolved to a plain string at call time, so they follow the language
            // active when entries() runs.
            out.add(new Entry(e[0], Component.translatable(e[1]),
                    Component.translatable("rozb_ui.search.kw." + e[0]).getString()));
        }
        return out;
    }

    /** Highlight a setting that was just searched for, scrolling to it once it's on screen. */
    private void mark(GuiGraphicsExtractor g, String id, int rx, int ry, int rw, int rh) {
        // With a null focus, equals returns false for every row, so nothing is marked.
        if (!id.equals(focus)) return;
        if (!focusScrolled) {
            focusScrolled = true;
            // Scrolls only when the row's first or last pixel row falls outside the view.
            if (!visible(ry) || !visible(ry + rh - 1)) {
                int top = y + Theme.CHROME_H + PAD;
                // Puts the row 8px below the page top, clamped to [0, contentH - viewH]; e.g.
                // scroll 0, ry 300, top 50 gives 242. If content is shorter than the view, max
                // forces 0.
                scroll = Math.max(0, Math.min(contentH - viewH, scroll + ry - top - 8));
            }
        }
        // The one-time scroll above still runs after the flash has expired; only the outline
        // stops.
        if (System.currentTimeMillis() > focusUntil) return;
        // Four 2px fills make a frame just outside the row without covering it.
        g.fill(rx - 2, ry - 2, rx + rw + 2, ry, Coach.YELLOW);
        g.fill(rx - 2, ry + rh, rx + rw + 2, ry + rh + 2, Coach.YELLOW);
        g.fill(rx - 2, ry, rx, ry + rh, Coach.YELLOW);
        g.fill(rx + rw, ry, rx + rw + 2, ry + rh, Coach.YELLOW);
    }
    /**
     * One-shot flag, so later scrolling by the user isn't pulled back to the focused row.
     */
    private boolean focusScrolled;

    private List<Themes.Entry> themeList;

    private List<Themes.Entry> themes() {
        // Loaded once per screen instance and reused on every frame.
        if (themeList == null) themeList = Themes.list();
        return themeList;
    }

    private static UiConfig c() {
        return UiConfig.get();
    }

    @Override
    protected int wantWidth() {
        return 210;
    }

    @Override
    protected int layout(int cw) {
        return 184;
    }

    // --- behavior plumbing -------------------------------------------------------------------

    private static String next(String[] all, String cur, int d) {
        // An unknown current value gives indexOf -1, which is clamped to 0 and treated as the
        // first entry.
        int i = Math.max(0, List.of(all).indexOf(cur));
        // Adding the length keeps the index non-negative when stepping back: i=0, d=-1, length 3
        // gives 2.
        return all[(i + d + all.length) % all.length];
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float a) {
        // Balance section
        mark(g, "place", x, y, w, ROW);
        // cycle returns the y below its row; +4 adds the gap before the next row.
        y = cycle(g, x, y, w, mx, my, Component.translatable("rozb_ui.settings.place"),
            Component.translatable("rozb_ui.settings.place." + c().balancePlace),
            d -> {
                c().balancePlace = next(PLACES, c().balancePlace, d);
                c().save();
            }) + 4;

        boolean shown = !"off".equals(c().balancePlace);
        // Moving the panel needs a player in the world; outside a world the button is drawn OFF
        // and hovering shows a tooltip instead.
        boolean canMove = shown && minecraft.player != null;
        // The reset button takes 62px and a 3px gap; at the 184px layout width the move button
        // gets 119px.
        int rw = 62, mw = w - rw - 3;
        mark(g, "move", x, y, w, ROW);
        Component move = Component.translatable("rozb_ui.settings.move");
        boolean hv = canMove && Theme.inside(mx, my, x, y, mw, ROW);
        Theme.button(g, x, y, mw, ROW, canMove ? Theme.Btn.NORMAL : Theme.Btn.OFF, hv);
        Theme.label(g, font, move, x, y, mw, ROW, canMove ? Theme.Btn.NORMAL : Theme.Btn.OFF);
        if (canMove) hit(x, y, mw, ROW, () -> {
            click();
            BankPanel.startEditing(minecraft, this);
        }, null);
        else if (shown && Theme.inside(mx, my, x, y, mw, ROW))
            tooltip(g, Component.translatable("rozb_ui.settings.move.in_game"), mx, my);

        // Any offset or float mode counts as moved, which is the only case where reset is enabled.
        boolean moved = c().balanceDx != 0 || c().balanceDy != 0 || c().balanceFloat;
        boolean rh = moved && Theme.inside(mx, my, x + mw + 3, y, rw, ROW);
        Theme.Btn rs = moved ? Theme.Btn.GHOST : Theme.Btn.OFF;
        Theme.button(g, x + mw + 3, y, rw, ROW, rs, rh);
        Theme.label(g, font, Component.translatable("rozb_ui.settings.reset"), x + mw + 3, y, rw, ROW, rs);
        if (moved) hit(x + mw + 3, y, rw, ROW, () -> {
            click();
            c().balanceDx = 0;
            c().balanceDy = 0;
            c().balanceFloat = false;
            c().save();
        }, null);
        y += ROW + 2;
        // Float mode takes precedence over the dx/dy offset text, which takes precedence over the
        // "none" text.
        Component where = c().balanceFloat ? Component.translatable("rozb_ui.settings.offset.float")
            : moved ? Component.translatable("rozb_ui.settings.offset", c().balanceDx, c().balanceDy)
            : Component.translatable("rozb_ui.settings.offset.none");
        g.text(font, where, x, y + 1, Theme.ICON_OFF, false);
        y += ROW;

        mark(g, "side", x, y, w, ROW);
        y = cycle(g, x, y, w, mx, my, Component.translatable("rozb_ui.settings.side"),
            Component.translatable("rozb_ui.settings.side." + c().bankPanelSide),
            d -> {
                c().bankPanelSide = next(SIDES, c().bankPanelSide, d);
                c().save();
            }) + 6;

        // Booleans
        mark(g, "cash", x, y, w, 12);
        y = check(g, x, y, w, mx, my, "rozb_ui.settings.cash", c().balanceCash,
            v -> c().balanceCash = v) + 4;
        mark(g, "containers", x, y, w, 12);
        y = check(g, x, y, w, mx, my, "rozb_ui.settings.containers", c().balanceInContainers,
            v -> c().balanceInContainers = v) + 4;
        mark(g, "cards", x, y, w, 12);
        y = check(g, x, y, w, mx, my, "rozb_ui.settings.cards", c().chatCards,
            v -> c().chatCards = v) + 8;

        // Theme cycle
        List<Themes.Entry> themes = themes();
        int cur = 0;
        // The last matching id wins; with no match cur stays 0, so the first theme is shown and
        // stepping starts from it.
        for (int i = 0; i < themes.size(); i++) if (themes.get(i).id().equals(c().theme)) cur = i;
        // Copied into an effectively final local so the lambda can capture it.
        int at = cur;
        mark(g, "theme", x, y, w, ROW);
        y = cycle(g, x, y, w, mx, my, Component.translatable("rozb_ui.settings.theme"),
            Component.literal(themes.get(cur).name()),
            d -> {
                // Same wrap-around arithmetic as next(), but over theme ids.
                c().theme = themes.get((at + d + themes.size()) % themes.size()).id();
                c().save();
                Themes.apply();
            }) + 4;

        // Tiles link
        Component tiles = Component.translatable("rozb_ui.settings.tiles", c().tiles.size());
        mark(g, "tiles", x, y, w, ROW);
        boolean th = Theme.inside(mx, my, x, y, w, ROW);
        Theme.button(g, x, y, w, ROW, Theme.Btn.NORMAL, th);
        Theme.label(g, font, tiles, x, y, w, ROW, Theme.Btn.NORMAL);
        // The tile editor receives this screen as the one to return to.
        hit(x, y, w, ROW, () -> {
            click();
            // Tile editor, returning to this screen.
            TilesUi.open(this, null, "", "", "minecraft:paper");
        }, null);

        y += ROW + 4;
        Component guide = Component.translatable("rozb_ui.settings.guide");
        mark(g, "guide", x, y, w, ROW);
        boolean gh = Theme.inside(mx, my, x, y, w, ROW);
        Theme.button(g, x, y, w, ROW, Theme.Btn.NORMAL, gh);
        Theme.label(g, font, guide, x, y, w, ROW, Theme.Btn.NORMAL);
        if (gh) tooltip(g, Component.translatable("rozb_ui.settings.guide.tip"), mx, my);
        hit(x, y, w, ROW, () -> {
            click();
            // Guide progress is cleared and saved even when no hub can be opened; the hub opens
            // only with welcome data and a player.
            c().guideSeen.clear();
            c().save();
            UiProto.Welcome welcome = RozbUi.welcome();
            if (welcome != null && minecraft.player != null) minecraft.gui.setScreen(new HubScreen(welcome));
        }, null);
    }

    // --- widgets -----------------------------------------------------------------------------

    private int check(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, String key,
                      boolean on, Consumer<Boolean> set) {
        Component cl = Component.translatable(key);
        // The hit width is capped at w - 14 so it matches the truncated text; 14 is the 10px box
        // plus a 4px gap.
        int lw = Math.min(w - 14, font.width(cl));
        boolean th = Theme.inside(mx, my, x, y, 14 + lw, 12);
        Theme.button(g, x, y + 1, 10, 10, Theme.Btn.FIELD, th);
        if (on) g.fill(x + 2, y + 3, x + 8, y + 9, Theme.CHECK);
        g.text(font, Theme.fit(font, cl, w - 14), x + 14, y + 2, Theme.TEXT, false);
        hit(x, y, 14 + lw, 12, () -> {
            click();
            // Toggles the value captured when the row was drawn.
            set.accept(!on);
            c().save();
        }, null);
        // Checkbox rows are 12px tall, shorter than the 16px ROW.
        return y + 12;
    }

    /** A row that cycles on left-click forward, right-click back. */
    private int cycle(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my,
                      Component label, Component value, IntConsumer step) {
        boolean hv = Theme.inside(mx, my, x, y, w, ROW);
        Theme.button(g, x, y, w, ROW, Theme.Btn.NORMAL, hv);
        Theme.label(g, font, Component.empty().append(label).append(": ").append(value)
            .append("  ▸"), x, y, w, ROW, Theme.Btn.NORMAL);
        // The first action runs on left-click and steps forward; the second runs on right-click
        // and steps back.
        hit(x, y, w, ROW, () -> {
            click();
            step.accept(1);
        }, () -> {
            click();
            step.accept(-1);
        });
        return y + ROW;
    }

    @Override
    protected void drawFooter(GuiGraphicsExtractor g, int fx, int fy, int fw, int mx, int my) {
        Component done = Component.translatable("rozb_ui.settings.done");
        // Width is at least 64px, otherwise the text width plus 20px padding.
        int ew = Math.max(64, font.width(done) + 20);
        boolean hv = Theme.inside(mx, my, fx, fy, ew, ROW);
        Theme.button(g, fx, fy, ew, ROW, Theme.Btn.PRIMARY, hv);
        Theme.label(g, font, done, fx, fy, ew, ROW, Theme.Btn.PRIMARY);
        hit(fx, fy, ew, ROW, this::closeByUser, null);
    }

    @Override
    protected void closeByUser() {
        // Saves before leaving, so every close path (Done button and Enter key) persists the
        // config.
        c().save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter closes like Done.
        if (event.key() == GLFW.GLFW_KEY_ENTER) {
            // Enter is handled before the superclass sees it and is reported as consumed.
            closeByUser();
            return true;
        }
        return super.keyPressed(event);
    }
}
