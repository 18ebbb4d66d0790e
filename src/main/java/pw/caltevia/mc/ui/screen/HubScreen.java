/*
 * Shows a launcher that lays out the server's menu entries and the user's own configured tiles in
 * a centred grid. Above the grid is a search row; typing in it replaces the grid with a ranked
 * list of matching tiles and settings. The constructor fixes the tile order once: tiles in the
 * saved order come first and the rest keep their natural order after them. If a hub guide exists,
 * the constructor also starts a coach tour that follows that order and ends on the search row and
 * the settings gear. Each drawBody pass rebuilds the tile rectangles, hit areas and guide targets;
 * mouseClicked arms a press, drawBody turns it into a drag, and mouseReleased moves the tile and
 * saves the new order to UiConfig. Opening a tile closes the screen, records the command with Nav
 * and sends it through RozbUi.
 */
package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.Nav;
import pw.caltevia.mc.ui.RozbUi;
import pw.caltevia.mc.ui.UiConfig;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Launcher: every tile as a big cell with a hover tooltip, drag to reorder.
 */
public final class HubScreen extends BrowserScreen {
    /**
     * TILE_W sets the width the window asks for and the column count; the width actually drawn
     * (tw) is recomputed from the content width.
     */
    private static final int TILE_W = 58, TILE_H = 58, GAP = 3;
    /**
     * SEARCH_H is the height of the search row and of each result button, while RES_H is the step
     * between result rows, which leaves a 2 px gap between them.
     */
    private static final int DRAG = 5, SEARCH_H = 16, RES_H = 18;

    /**
     * own is true for tiles from the user's config and false for server menu entries; own tiles
     * get a corner dot and are labelled as own in search.
     */
    private record Tile(String id, Component label, Component tooltip, ItemStack icon, String command, boolean own) {
    }

    private final UiProto.Welcome welcome;
    private List<Tile> tiles = List.of();
    private int cols;

    /**
     * Index into rects of the tile pressed with the left button, or -1 when no tile is pressed;
     * downX and downY hold the press position.
     */
    private int downIdx = -1;
    private double downX, downY;
    private boolean dragging;
    /**
     * Per-tile {x, y, w, h} from the last drawBody pass; it is emptied while results are shown, so
     * presses and drop targeting find no tile then.
     */
    private int[][] rects = new int[0][];

    private EditBox search;
    private String query = "";
    /**
     * Ranked matches for the current query, empty while the query is blank.
     */
    private List<Result> results = List.of();

    private record Result(Component label, Component kind, ItemStack icon, Runnable action) {
    }

    // Guide targets that live on the chrome, not on a tile.
    private static final String SETTINGS = "#settings";
    private static final String SEARCH = "#search";

    public HubScreen(UiProto.Welcome welcome) {
        super(Component.literal(welcome.serverName()));
        this.welcome = welcome;
        Themes.apply();
        // Depends on welcome, so it has to follow the assignment above.
        tiles = ordered();
        UiProto.Guide guide = RozbUi.hubGuide();
        if (guide != null) {
            // Steps follow the tiles' current order.
            List<UiProto.Hint> steps = new ArrayList<>();
            // Hints are collected in tile order, and a hint whose target matches no tile is
            // dropped.
            for (Tile t : tiles)
                for (UiProto.Hint h : guide.hints())
                    if (h.target().equals(t.id())) steps.add(h);
            // The two chrome steps are added only when at least one tile hint matched.
            if (!steps.isEmpty()) {
                // The two things a new user should find before anything else. They live
                // on the chrome (search row on top, gear button at the bottom), so the
                // tour points at them by target id.
                steps.add(new UiProto.Hint(SEARCH, Component.translatable("rozb_ui.guide.search")));
                steps.add(new UiProto.Hint(SETTINGS, Component.translatable("rozb_ui.guide.settings")));
            }
            // Whatever this returns decides, through the coach null checks in init and keyPressed,
            // whether search takes the initial focus and the Enter/Esc shortcuts.
            coach = Coach.start(guide.key(), steps);
        }
    }

    /**
     * Server entries come first, then own tiles, and the list is sorted by index in the saved
     * tileOrder; an unlisted tile sorts at 10000 plus its natural index. Example: order ["b"] with
     * tiles a, b, c gives keys 10002... no: 10000, 0, 10002, which yields b, a, c.
     */
    private List<Tile> ordered() {
        List<Tile> all = new ArrayList<>();
        for (UiProto.MenuEntry e : welcome.menu())
            all.add(new Tile(e.id(), e.label(), e.tooltip(), e.icon(), e.command(), false));
        for (UiConfig.Tile t : UiConfig.get().tiles)
            all.add(new Tile(t.id(), Component.literal(t.label),
                    Component.translatable("rozb_ui.tiles.own_tip", "/" + t.command),
                    TilesUi.item(t.icon), t.command, true));

        List<String> order = UiConfig.get().tileOrder;
        Map<Tile, Integer> natural = new HashMap<>();
        for (int i = 0; i < all.size(); i++) natural.put(all.get(i), i);
        all.sort(Comparator.comparingInt(t -> {
            int i = order.indexOf(t.id());
            return i >= 0 ? i : 10000 + natural.get(t);
        }));
        return all;
    }

    @Override
    protected void init() {
        super.init();
        // Built once, kept across layout changes, so the guide coach can point into it.
        if (search == null) {
            search = new EditBox(font, 0, 0, 100, 10, Component.translatable("rozb_ui.search.hint"));
            search.setBordered(false);
            search.setMaxLength(64);
            search.setTextColor(Theme.TEXT);
            // find runs on every text change.
            search.setResponder(this::find);
        }
        addWidget(search);
        // While the guide runs the search does not take the initial focus.
        if (coach == null) setInitialFocus(search);
    }

    // ---------------------------------------------------------------- search

    // Russian ё and е are one letter for search: people type "еще" for "ещё" all the time.
    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    // A query word has to start where a word starts, not anywhere inside one.
    private static boolean has(String text, String w) {
        // Tries each occurrence of w, not just the first. Example: "my home" contains "home" at
        // index 3 after a space, which counts; "перезапуск" contains "запуск" only after a letter,
        // which does not.
        for (int i = text.indexOf(w); i >= 0; i = text.indexOf(w, i + 1))
            if (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1))) return true;
        return false;
    }

    /**
     * Each non-empty word of q, which find has already normalised, must start a word somewhere in
     * the label or the rest, or the score is 0. The score is 3 if the label begins with the whole
     * query, 2 if the query starts a word inside the label, and 1 otherwise. Example: q "home"
     * against label "Go home" scores 2.
     */
    private static int score(String q, String label, String rest) {
        // The space keeps the last label word and the first rest word from merging into one.
        String l = norm(label), all = l + " " + norm(rest);
        for (String word : q.split("\\s+"))
            if (!word.isEmpty() && !has(all, word)) return 0;
        return l.startsWith(q) ? 3 : has(l, q) ? 2 : 1;
    }

    // One list for everything: a section is a place to go, a setting is something to
    // change.
    private void find(String value) {
        // query keeps the raw text; drawBody and keyPressed test its trimmed form to choose
        // between the grid and the results.
        query = value;
        String q = norm(value.trim());
        if (q.isEmpty()) {
            results = List.of();
            return;
        }
        // Maps each guide target to its hint text, so a tile also matches words from its tour
        // step.
        Map<String, String> about = new HashMap<>();
        UiProto.Guide guide = RozbUi.hubGuide();
        if (guide != null)
            for (UiProto.Hint h : guide.hints()) about.put(h.target(), h.text().getString());
        // A ranked search entry; `order` keeps insertion order among equal scores.
        record Scored(int score, int order, Result r) {
        }
        List<Scored> found = new ArrayList<>();
        // Tiles are added before settings, so on an equal score a tile ranks above a setting.
        for (Tile t : tiles) {
            int s = score(q, t.label().getString(),
                t.tooltip().getString() + " " + t.command() + " " + about.getOrDefault(t.id(), ""));
            if (s > 0) found.add(new Scored(s, found.size(), new Result(t.label(),
                    Component.translatable(t.own() ? "rozb_ui.search.own" : "rozb_ui.search.section"),
                    t.icon(), () -> { click(); open(t.command()); })));
        }
        for (SettingsScreen.Entry e : SettingsScreen.entries()) {
            int s = score(q, e.label().getString(), e.keywords());
            if (s > 0) found.add(new Scored(s, found.size(), new Result(e.label(),
                    Component.translatable("rozb_ui.search.setting"), null, () -> {
                click();
                // Opens settings with this screen as parent, focused on the matched entry.
                minecraft.gui.setScreen(new SettingsScreen(this, e.id()));
            })));
        }
        // Sorts by score, highest first, with ties kept in insertion order. Example: scores 1, 3,
        // 3 at orders 0, 1, 2 end up as 1, 2, 0.
        found.sort(Comparator.comparingInt((Scored x) -> -x.score()).thenComparingInt(Scored::order));
        results = found.stream().map(Scored::r).toList();
    }

    @Override
    protected int wantWidth() {
        // Asks for at most four columns: 6 tiles give 4*58+3*3+12 = 253, and no tiles still give
        // room for one cell, which is 70.
        int n = Math.max(1, tiles.size()), c = Math.min(4, n);
        return c * TILE_W + (c - 1) * GAP + 12;
    }

    @Override
    protected int layout(int cw) {
        // Fits as many cells of TILE_W+GAP as cw+GAP allows, capped by the tile count and kept at
        // least 1. Example: cw=200 gives 203/61 = 3.
        cols = Math.max(1, Math.min(tiles.size(), (cw + GAP) / (TILE_W + GAP)));
        // Ceiling division: 7 tiles in 3 columns make 3 rows, so the body height is 16+4+max(58,
        // 54, 180) = 200.
        int rows = (tiles.size() + cols - 1) / cols;
        // Reserve the taller of the two states, so the window does not snap in height
        // the first keystroke.
        return SEARCH_H + 4 + Math.max(Math.max(TILE_H, RES_H * 3), rows * (TILE_H + GAP) - GAP);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int cx, int cy, int cw, int mx, int my, float partialTick) {
        // The field frame is drawn here; the borderless EditBox is placed inside it, 19 px in,
        // which leaves room for the icon.
        Theme.button(g, cx, cy, cw, SEARCH_H, Theme.Btn.FIELD, search.isFocused());
        Theme.icon(g, "search", 11, cx + 4, cy + 3, search.isFocused() ? Theme.LABEL : Theme.ICON);
        search.setX(cx + 19);
        search.setY(cy + 4);
        search.setWidth(cw - 23);
        // Shown only while the whole search row is inside the viewport.
        search.visible = visible(cy) && visible(cy + SEARCH_H - 1);
        search.extractRenderState(g, mx, my, partialTick);
        // The placeholder is drawn by hand while the box is empty.
        if (search.visible && search.getValue().isEmpty())
            g.text(font, Component.translatable("rozb_ui.search.hint"), cx + 21, cy + 4, Theme.MUTED, false);
        // The icon strip at the left also focuses the box.
        if (search.visible) hit(cx, cy, 18, SEARCH_H, () -> setFocused(search), null);
        if (search.visible) target(SEARCH, cx, cy, cw, SEARCH_H);
        // Moves past the search row and its 4 px gap, the same amount layout reserves.
        cy += SEARCH_H + 4;

        // The results list replaces the grid, and rects is cleared so presses cannot arm tiles
        // hidden under it.
        if (!query.trim().isEmpty()) {
            rects = new int[0][];
            drawResults(g, cx, cy, cw, mx, my);
            return;
        }

        // Example: cw=200 with 3 columns gives (200-6)/3 = 64.
        int tw = (cw - (cols - 1) * GAP) / cols;

        // A press becomes a drag only after the pointer moves more than DRAG px from it.
        if (downIdx >= 0 && !dragging && Math.hypot(mx - downX, my - downY) > DRAG) {
            dragging = true;
            disarm();
        }
        // at() reads the rects from the previous frame, since rects is rebuilt just below.
        int target = dragging ? at(mx, my) : -1;

        rects = new int[tiles.size()][];
        for (int i = 0; i < tiles.size(); i++) {
            Tile e = tiles.get(i);
            int row = i / cols, col = i % cols;
            // Centre every row on its own, so a lone last tile stays under the others
            // instead of dropping to the left.
            int inRow = Math.min(cols, tiles.size() - row * cols);
            // Example: cw=200, tw=64, with a lone tile on the last row, gives rowX = cx+68.
            int rowX = cx + (cw - (inRow * tw + (inRow - 1) * GAP)) / 2;
            int tx = rowX + col * (tw + GAP);
            int ty = cy + row * (TILE_H + GAP);
            rects[i] = new int[]{tx, ty, tw, TILE_H};

            // The dragged tile's own slot shows as an empty OFF button.
            if (dragging && i == downIdx) {
                Theme.button(g, tx, ty, tw, TILE_H, Theme.Btn.OFF, false);
                continue;
            }

            boolean hover = !dragging && visible(my) && Theme.inside(mx, my, tx, ty, tw, TILE_H);
            // The whole tile face sinks while pressed, like a button.
            drawTile(g, e, tx, ty, tw, hover, Theme.pressed(tx, ty, tw, TILE_H) && !dragging ? 1 : 0);

            // Landing mark for the reorder drop.
            if (dragging && i == target) Theme.rounded(g, tx - 1, ty - 1, tw + 2, 2, Theme.LINK);

            if (hover) {
                tooltip(g, Component.empty()
                        .append(e.label()).append("\n")
                        .append(e.tooltip()).append("\n")
                        .append(Component.translatable("rozb_ui.tiles.drag")), mx, my);
            }

            // A tile cut off by the viewport gets no hit slot.
            if (!dragging && visible(ty + TILE_H / 2)) {
                // Hit areas and guide targets are registered only while no drag is in progress.
                hit(tx, ty, tw, TILE_H, () -> { click(); open(e.command()); }, null);
                target(e.id(), tx, ty, tw, TILE_H);
            }
        }

        // Drawn last and centred on the pointer, so it lies above every other tile.
        if (dragging && downIdx < tiles.size())
            drawTile(g, tiles.get(downIdx), mx - tw / 2, my - TILE_H / 2, tw, true, 0);
    }

    private void drawResults(GuiGraphicsExtractor g, int cx, int cy, int cw, int mx, int my) {
        if (results.isEmpty()) {
            g.text(font, Component.translatable("rozb_ui.search.none"), cx + 4, cy + 5,
                    Theme.MUTED, false);
            return;
        }
        // Counts how many result rows fit under the search row. Example: contentH 200 gives
        // (200-20)/18 = 10.
        int room = Math.max(1, (contentH - (SEARCH_H + 4)) / RES_H);
        // One short of `room` when there is more, so the overflow line fits.
        int shown = results.size() > room ? room - 1 : results.size();
        for (int i = 0; i < shown; i++) {
            Result r = results.get(i);
            int ry = cy + i * RES_H;
            // Hover uses the button height, so the gap between rows does not count.
            boolean hover = visible(my) && Theme.inside(mx, my, cx, ry, cw, SEARCH_H);
            // The first row also lights up while the box is focused, because Enter runs it.
            Theme.button(g, cx, ry, cw, SEARCH_H, Theme.Btn.NORMAL, hover || i == 0 && search.isFocused());
            // Only settings entries have no icon; they get a gear instead.
            if (r.icon() != null) g.item(r.icon(), cx + 2, ry);
            else Theme.icon(g, "gear", 11, cx + 5, ry + 3, Theme.ICON);
            int kw = font.width(r.kind());
            g.text(font, r.kind(), cx + cw - kw - 5, ry + 4, Theme.MUTED, false);
            // The label width leaves room for the icon on the left and the kind text on the right.
            g.text(font, Theme.fit(font, r.label(), cw - kw - 32), cx + 22, ry + 4, Theme.LABEL, false);
            // A hidden row gets no hit slot.
            if (visible(ry + RES_H / 2)) hit(cx, ry, cw, SEARCH_H, r.action(), null);
        }
        if (shown < results.size()) {
            g.text(font, Component.translatable("rozb_ui.search.more", results.size() - shown),
                    cx + 4, cy + shown * RES_H + 4, Theme.MUTED, false);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The shortcuts apply only when no coach is set and init has already built the box.
        if (coach == null && search != null) {
            boolean enter = e.key() == GLFW.GLFW_KEY_ENTER
                    || e.key() == GLFW.GLFW_KEY_KP_ENTER;
            // Enter runs the top-ranked result, the same one highlighted in drawResults.
            if (enter && !query.trim().isEmpty() && !results.isEmpty()) {
                results.getFirst().action().run();
                return true;
            }
            // Esc clears a typed query before it closes the screen.
            if (e.key() == GLFW.GLFW_KEY_ESCAPE) {
                // Tests the raw text, so a query of only spaces is still cleared before Esc closes
                // the screen.
                if (!query.isEmpty()) {
                    search.setValue("");
                    setFocused(search);
                } else closeByUser();
                return true;
            }
        }
        // Other keys, and every key while a coach is set, go to BrowserScreen.
        return super.keyPressed(e);
    }

    private void drawTile(GuiGraphicsExtractor g, Tile e, int tx, int ty, int tw, boolean hover, int press) {
        Theme.button(g, tx, ty, tw, TILE_H, Theme.Btn.NORMAL, hover);
        // Icon and label both sink by `press` pixels.
        g.pose().pushMatrix();
        // 24 is a 16 px item scaled by 1.5, so this centres the icon; translating before scaling
        // keeps the offset in screen pixels.
        g.pose().translate(tx + (tw - 24) / 2f, ty + 8 + press);
        g.pose().scale(1.5f, 1.5f);
        g.item(e.icon(), 0, 0);
        g.pose().popMatrix();
        FormattedCharSequence label = Theme.fit(font, e.label(), tw - 2);
        // At y 41 the label sits below the scaled icon, which ends at 8+24 = 32.
        g.text(font, label, tx + (tw - font.width(label)) / 2, ty + 41 + press,
                Theme.LABEL, true);
        // Marks the user's own tiles.
        if (e.own()) Theme.rounded(g, tx + tw - 6, ty + 3, 3, 3, Theme.LINK);
    }

    /**
     * Returns the tile whose centre is nearest the point, wherever the point lies, so a drop far
     * from the grid still lands on the closest tile; it returns -1 only when no rect exists.
     */
    private int at(double x, double y) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < rects.length; i++) {
            int[] r = rects[i];
            if (r == null) continue;
            double d = Math.hypot(x - (r[0] + r[2] / 2.0), y - (r[1] + r[3] / 2.0));
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Every click clears the drag state; only a left press over a tile arms a new one.
        downIdx = -1;
        dragging = false;
        if (e.button() == 0)
            for (int i = 0; i < rects.length; i++)
                if (rects[i] != null && Theme.inside(e.x(), e.y(), rects[i])) {
                    downIdx = i;
                    downX = e.x();
                    downY = e.y();
                }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // The order changes only if the press actually turned into a drag.
        if (dragging) {
            int to = at(e.x(), e.y());
            if (to >= 0 && to != downIdx && downIdx < tiles.size()) {
                List<Tile> list = new ArrayList<>(tiles);
                // Remove then insert puts the dragged tile at the target's index. Example: moving
                // 0 to 2 in a, b, c, d gives b, c, a, d.
                list.add(to, list.remove(downIdx));
                tiles = list;
                UiConfig c = UiConfig.get();
                // The saved order lists every current tile id, server tiles included; it is copied
                // because Stream.toList is unmodifiable.
                c.tileOrder = new ArrayList<>(list.stream().map(Tile::id).toList());
                c.save();
                click();
            }
            dragging = false;
            downIdx = -1;
            disarm();
        }
        // A plain click that never dragged also clears the press here.
        downIdx = -1;
        return super.mouseReleased(e);
    }

    private void open(String command) {
        // Closes without the user-close path, records the command with Nav, then sends it through
        // RozbUi.
        closeQuietly();
        Nav.tile(command);
        RozbUi.command(command);
    }

    @Override
    protected boolean hasForward() {
        // Forward is offered only while Nav holds a hub forward command, which forward() opens
        // like a tile.
        return Nav.hubForward() != null;
    }

    @Override
    protected void forward() {
        if (Nav.hubForward() != null) open(Nav.hubForward());
    }

    // Close button on the left, settings gear on the right.
    @Override
    protected void drawFooter(GuiGraphicsExtractor g, int fx, int fy, int fw, int mx, int my) {
        Component close = Component.translatable("rozb_ui.close");
        // The close button is at least 64 px wide, or the text width plus 20 if that is wider.
        int ew = Math.max(64, font.width(close) + 20);
        boolean hover = Theme.inside(mx, my, fx, fy, ew, 16);
        Theme.button(g, fx, fy, ew, 16, Theme.Btn.GHOST, hover);
        Theme.label(g, font, close, fx, fy, ew, 16, Theme.Btn.GHOST);
        // Unlike a tile open, closing this way resets Nav.
        hit(fx, fy, ew, 16, () -> { Nav.reset(); closeQuietly(); }, null);

        // Pinned to the bottom-right corner.
        int sx = fx + fw - 16;
        boolean sh = Theme.inside(mx, my, sx, fy, 16, 16);
        Theme.button(g, sx, fy, 16, 16, Theme.Btn.NORMAL, sh);
        Theme.icon(g, "gear", 11, sx + 3, fy + 3 + (Theme.pressed(sx, fy, 16, 16) ? 1 : 0), sh ? Theme.LABEL : Theme.ICON);
        if (sh) tooltip(g, Component.translatable("rozb_ui.settings.title"), mx, my);
        hit(sx, fy, 16, 16, () -> {
            click();
            minecraft.gui.setScreen(new SettingsScreen(this));
        }, null);
        // Gives the tour step added in the constructor under SETTINGS a spot to point at.
        target(SETTINGS, sx, fy, 16, 16);
    }
}
