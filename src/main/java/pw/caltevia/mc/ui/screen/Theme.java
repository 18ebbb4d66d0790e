package pw.caltevia.mc.ui.screen;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Browser-style chrome painted with solid fills. Colors live here as mutable fields so a theme
 * can replace them at runtime.
 *
 * The page area under the chrome stays square-cornered; only the browser frame gets a rounded
 * border.
 */
public final class Theme {
    private Theme() {
    }

    // --- palette (mutable fields so a theme can change them) ---------------------------------
    public static int FRAME = 0xFF0B1120;         // outer border
    public static int CHROME = 0xFF0F172A;        // title bar background
    public static int TOOLBAR = 0xFF1E293B;
    public static int ADDRESS = 0xFF0F172A;       // address bar
    public static int ADDRESS_BORDER = 0xFF334155;
    public static int ICON = 0xFF94A3B8;          // muted glyphs
    public static int ICON_OFF = 0xFF475569;      // disabled nav glyphs
    public static int PAGE = 0xFF111827;          // page area
    public static int PAGE_EDGE = 0xFF374151;     // edge line above the page

    public static int TEXT = 0xFFE2E8F0;          // on-page text
    public static int MUTED = 0xFF94A3B8;         // secondary text
    public static int LABEL = 0xFFF8FAFC;         // bright label text
    public static int LOCK = 0xFF28C840;          // padlock
    // Window control dots: red, yellow, green.
    public static final int[] DOTS = {0xFFFF5F57, 0xFFFEBC2E, 0xFF28C840};
    public static int CLOSE_HOVER = 0xFFDC2626;   // hovered close button fill
    public static int CHECK = 0xFF22C55E;         // checkbox tick
    public static int LINK = 0xFF7DD3FC;
    public static int NAV_HOVER = 0xFF334155;     // hovered nav-button fill
    public static int NAV_DOWN = 0xFF0F172A;     // pressed nav-button fill

    // geometry: title bar and toolbar heights
    public static final int TITLE_H = 12;
    public static final int TOOLBAR_H = 18;
    public static final int CHROME_H = TITLE_H + TOOLBAR_H; // content origin, page area starts after this

    // --- button styles (NORMAL / PRIMARY / DANGER / GHOST / FIELD, plus OFF for disabled) -----
    public enum Btn {
        // fill, top highlight, bottom shade, outline (0 = bevel instead of outline)
        NORMAL(0xFF334155, 0xFF475569, 0xFF1E293B, 0),
        PRIMARY(0xFF166534, 0xFF228B46, 0xFF14532D, 0),
        DANGER(0xFF7F1D1D, 0xFFA62D2D, 0xFF631616, 0),
        GHOST(0xFF111827, 0xFF111827, 0xFF111827, 0xFF475569),
        // Text field / dropdown: one solid fill + single outline.
        FIELD(0xFF0B0F1A, 0xFF0B0F1A, 0xFF0B0F1A, 0xFF475569),
        // disabled: one solid fill + single outline + muted text.
        OFF(0xFF1E293B, 0xFF1E293B, 0xFF1E293B, 0xFF334155);

        int fill, light, dark, border;

        Btn(int fill, int light, int dark, int border) {
            this.fill = fill;
            this.light = light;
            this.dark = dark;
            this.border = border;
        }
    }

    /** A label-derived style: green labels read PRIMARY, red read DANGER, anything else NORMAL. */
    public static Btn styleOf(Component label) {
        // visit stops at the first present result. The first non-blank segment with an explicit
        // color decides, and blank colored segments are skipped.
        Optional<TextColor> c = label.visit((s, t) ->
                (!t.isBlank() && s.getColor() != null) ? Optional.of(s.getColor()) : Optional.<TextColor>empty(),
            Style.EMPTY);
        if (c.isEmpty()) return Btn.NORMAL;
        // Alpha is masked off. Only the vanilla green/dark green and red/dark red chat colors map
        // to a style; any other color stays NORMAL.
        int v = c.get().getValue() & 0xFFFFFF;
        if (v == 0x55FF55 || v == 0x00AA00) return Btn.PRIMARY;
        if (v == 0xFF5555 || v == 0xAA0000) return Btn.DANGER;
        return Btn.NORMAL;
    }

    /** Brighten (or, with a negative amount, darken) an ARGB color, keeping its alpha. */
    public static int lighten(int argb, int by) {
        // Each channel is clamped to 0..255. lighten(0xFF334155, 18) gives 0xFF455367, and large
        // negative amounts bottom out at black.
        int r = Math.max(0, Math.min(255, ((argb >> 16) & 0xFF) + by));
        int g = Math.max(0, Math.min(255, ((argb >> 8) & 0xFF) + by));
        int b = Math.max(0, Math.min(255, (argb & 0xFF) + by));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    // --- rounded shapes ----------------------------------------------------------------------

    /**
     * A rectangle with its four corner pixels cut off, painted as three fills.
     */
    public static void rounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Assumes w and h are at least 2. The caps skip the top and bottom rows, leaving the four
        // corner pixels unpainted.
        g.fill(x + 1, y, x + w - 1, y + h, color);     // body, trimmed 1px at each end
        g.fill(x, y + 1, x + 1, y + h - 1, color);     // left cap
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color); // right cap
    }

    // Press feedback: press() records the position, and after release() a widget under that
    // position still reads as pressed for PRESS_MS, so even a quick click shows.
    private static double pressX = -1, pressY = -1;
    private static boolean held;
    private static long releasedAt;
    private static final long PRESS_MS = 50;

    public static void press(double mx, double my) {
        pressX = mx;
        pressY = my;
        held = true;
    }

    public static void release() {
        // A release with no press in progress leaves releasedAt untouched, so a stray release
        // doesn't restart the flash.
        if (!held) return;
        held = false;
        releasedAt = System.currentTimeMillis();
    }

    public static boolean pressed(int x, int y, int w, int h) {
        if (pressX < 0 || !inside(pressX, pressY, x, y, w, h)) return false;
        // The press point is never cleared. After the 50 ms window, only a held press counts.
        return held || System.currentTimeMillis() - releasedAt < PRESS_MS;
    }

    /** Paints a button in style s: outlined styles get a fill inside a single outline, the
     *  others a fill with a highlight on top and a shade below. While pressed (see
     *  press/release) it draws a darker, sunken state instead. */
    public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, Btn s, boolean hover) {
        // Disabled buttons never draw the pressed state.
        if (s != Btn.OFF && pressed(x, y, w, h)) {
            int fill = lighten(s.fill, -26);
            if (s.border != 0) {
                rounded(g, x, y, w, h, lighten(s.border, 10));
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
                // pressed: shade along the top, inside the outline
                g.fill(x + 1, y + 1, x + w - 1, y + 2, lighten(s.dark, -10));
            } else {
                rounded(g, x, y, w, h, fill);
                // Fills down to y+h, covering the bottom shade row, so a pressed bevel button has
                // no shade below.
                g.fill(x + 1, y + 1, x + w - 1, y + h, fill);
                // recessed shadow along the top
                g.fill(x + 1, y, x + w - 1, y + 1, lighten(s.dark, -10));
            }
            return;
        }
        int fill = hover ? lighten(s.fill, 18) : s.fill;
        if (s.border != 0) {
            // one solid fill + one single outline; hover brightens both
            rounded(g, x, y, w, h, hover ? lighten(s.border, 24) : s.border);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        } else {
            rounded(g, x, y, w, h, fill);
            g.fill(x + 1, y, x + w - 1, y + 1, hover ? lighten(s.light, 18) : s.light); // highlight
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, s.dark);                          // shade
        }
    }

    /** Centered, possibly truncated label on a button (truncation ends in a …). */
    public static void label(GuiGraphicsExtractor g, Font font, Component label,
                             int x, int y, int w, int h, Btn s) {
        FormattedCharSequence text = fit(font, label, w - 6);
        // The text was already fitted to w - 6, leaving 3 px of padding on each side.
        int tw = font.width(text);
        int tx = x + (w - tw) / 2;
        // (h - 8) / 2 centers an 8 px text line; for h = 16 the text starts at y + 4. A press
        // shifts it 1 px down to match the sunken fill.
        int ty = y + (h - 8) / 2 + (s != Btn.OFF && pressed(x, y, w, h) ? 1 : 0);
        if (s == Btn.OFF) {
            // disabled: always dim, never restyled by any colored label literal it carries
            g.text(font, fit(font, Component.literal(label.getString()), w - 6), tx, ty, ICON_OFF, false);
        } else if (s == Btn.PRIMARY || s == Btn.DANGER) {
            // colored buttons always use plain LABEL text: drop the label's own styling, keep the words
            g.text(font, fit(font, Component.literal(label.getString()), w - 6), tx, ty, LABEL, true);
        } else {
            g.text(font, text, tx, ty, LABEL, true); // NORMAL/GHOST honor embedded color literals
        }
    }

    /** Truncates c to width pixels, ending with an ellipsis when it doesn't fit. */
    public static FormattedCharSequence fit(Font font, Component c, int width) {
        if (font.width(c) <= width) return c.getVisualOrderText();
        int dots = font.width("…");
        // max(0, …) means a width narrower than the ellipsis yields just "…", which can overflow.
        FormattedText cut = font.substrByWidth(c, Math.max(0, width - dots));
        return FormattedCharSequence.composite(
            Language.getInstance().getVisualOrder(cut),
            FormattedCharSequence.forward("…", Style.EMPTY));
    }

    // --- browser frame -----------------------------------------------------------------------

    /** Nav button boxes in frame-local coords: { x, w } — back, forward, reload; the reload
     *  box is slightly wider. */
    public static final int[][] NAV = {{3, 15}, {19, 15}, {35, 18}};
    public static final int NAV_Y = 2;   // nav-button y within the toolbar
    public static final int NAV_H = 14;  // nav-button height

    /**
     * Paints the whole browser frame and returns the clickable regions: { close, back, forward,
     * reload } rects, painted with hover/press states. nav[i] tells whether back, forward and
     * reload are enabled; hover is the index of the hovered region.
     */
    public static int[][] frame(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                Component title, boolean[] nav, int hover) {
        // hover indexes the rects returned below: 0 is close, 1..3 are back, forward and reload.
        boolean closeHover = hover == 0;
        // The shadow extends 1 px beyond the frame on every side.
        rounded(g, x - 1, y - 1, w + 2, h + 2, 0x66000000);          // drop shadow
        rounded(g, x, y, w, h, FRAME);                                // outer border
        g.fill(x + 1, y + 1, x + w - 1, y + TITLE_H, CHROME);         // title bar background

        // window control dots; the close × gets a filled box on hover
        for (int i = 0; i < 3; i++) {
            // Dots are 5 px wide at 8 px steps: x + 6, x + 14, x + 22.
            int dx = x + 6 + i * 8;
            rounded(g, dx, y + 3, 5, 5, DOTS[i]);
        }
        // The close box is 12×11, 1 px inside the right and top edges.
        int cx = x + w - 13, cy = y + 1;
        if (closeHover) rounded(g, cx, cy, 12, 11, CLOSE_HOVER);
        g.text(font, "×", cx + 3, cy + 1, closeHover ? LABEL : ICON, false);

        int ty = y + TITLE_H;                            // toolbar row: 3 nav buttons + address bar
        g.fill(x + 1, ty, x + w - 1, ty + TOOLBAR_H, TOOLBAR);

        // back/forward as text arrows, reload as an icon
        String[] glyph = {"←", "→", "↻"};
        // All four rects are returned even for disabled nav buttons, so callers must check nav[i]
        // before acting on a hit.
        int[][] rects = new int[4][];
        rects[0] = new int[]{cx, cy, 12, 11}; // the close ×
        for (int i = 0; i < 3; i++) {
            int bx = x + NAV[i][0];
            int bw = NAV[i][1];
            int by = ty + NAV_Y;
            rects[i + 1] = new int[]{bx, by, bw, NAV_H};
            boolean on = nav[i];
            // Disabled buttons ignore hover and press.
            boolean hv = on && hover == i + 1;
            boolean down = on && pressed(bx, by, bw, NAV_H);
            if (down) rounded(g, bx, by, bw, NAV_H, NAV_DOWN);
            else if (hv) rounded(g, bx, by, bw, NAV_H, NAV_HOVER);
            int col = !on ? ICON_OFF : hv ? LABEL : ICON;
            // The 10 px icon is centered in the 18 px reload box, 4 px in from each side.
            if (i == 2) icon(g, "reload", 10, bx + (bw - 10) / 2, by + 2 + (down ? 1 : 0), col);
            else g.text(font, glyph[i], bx + (bw - font.width(glyph[i])) / 2, by + 3 + (down ? 1 : 0), col, false);
        }

        // address bar: rounded field with a padlock and the title, right after the nav buttons
        int ax = x + 57, aw = w - 57 - 6;
        rounded(g, ax, ty + 3, aw, 12, ADDRESS_BORDER);
        g.fill(ax + 1, ty + 4, ax + aw - 1, ty + 14, ADDRESS);
        // padlock: body + shackle
        g.fill(ax + 4, ty + 8, ax + 9, ty + 12, LOCK);          // body
        g.fill(ax + 5, ty + 6, ax + 6, ty + 8, LOCK);           // shackle left
        g.fill(ax + 7, ty + 6, ax + 8, ty + 8, LOCK);           // shackle right
        g.fill(ax + 5, ty + 5, ax + 8, ty + 6, LOCK);           // shackle top
        // The title starts after the padlock and gets aw - 16 px, truncated with an ellipsis.
        g.text(font, fit(font, title, aw - 16), ax + 12, ty + 5, TEXT, false);

        // page area: square corners, with an edge line along its top
        g.fill(x + 1, y + CHROME_H, x + w - 1, y + h - 1, PAGE);
        g.fill(x + 1, y + CHROME_H, x + w - 1, y + CHROME_H + 1, PAGE_EDGE);

        return rects;
    }

    /** A glyph icon from rozb_ui:textures/gui/icon/<name>.png, tinted with color. */
    public static void icon(GuiGraphicsExtractor g, String name, int size, int x, int y, int color) {
        // Draws the whole texture scaled to size × size, tinted by color.
        g.blit(RenderPipelines.GUI_TEXTURED,
            Identifier.fromNamespaceAndPath("rozb_ui", "textures/gui/icon/" + name + ".png"),
            x, y, 0, 0, size, size, size, size, color);
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, matching fill's end-exclusive coordinates, so
        // neighboring widgets never both hit.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Hit test against a { x, y, w, h } rect, such as one returned by frame(); null never hits. */
    public static boolean inside(double mx, double my, int[] r) {
        return r != null && inside(mx, my, r[0], r[1], r[2], r[3]);
    }

}
