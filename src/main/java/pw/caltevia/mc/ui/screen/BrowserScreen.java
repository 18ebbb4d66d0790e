package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * A browser popup. The frame — title bar with its back/forward/refresh/close,
 * the content viewport, the scrollbar and the footer — is drawn here once; a
 * subclass only says how wide it wants to be, what its content is, and which
 * of the controls exist.
 */
public abstract class BrowserScreen extends Screen {
    /**
     * Padding on every side of the content, in GUI pixels.
     */
    public static final int PAD = 6;
    public static final int FOOTER = 24;
    /**
     * The window is never narrower than MIN_W, even when the screen is narrower still.
     */
    public static final int MIN_W = 200;
    public static final int MAX_W = 380;

    /**
     * The rect drawn most recently, so a screen opened right after another can
     * animate out of the same box.
     */
    private static int lastW;
    /**
     * Static, so the values carry over from one screen instance to the next.
     */
    private static int lastH;
    private static long lastDrawn;

    private int fromW, fromH;
    private long animStart;

    protected int winW, winH;
    protected int contentH, viewH;
    protected int scroll;

    /** Drawn position and size, tracked live so hit tests follow the animation. */
    protected int x, y, w, h;

    /**
     * Set only after the first frame, in close, back, forward, reload order. Null until then.
     */
    private int[][] chromeRects;
    private Runnable armed;
    private int armedX, armedY, armedW, armedH;

    /**
     * A clickable region. {@code now} marks a region that fires on the press
     * instead of being armed until the release.
     */
    protected record Hit(int x, int y, int w, int h, Runnable left, Runnable right,
            boolean now) {}

    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();

    /** Active tutorial, drawn over the frame and taking clicks while set. */
    protected Coach coach;
    /**
     * Cleared and refilled every frame, so only controls drawn this frame can be aimed at.
     */
    private final Map<String, int[]> targets = new HashMap<>();

    protected BrowserScreen(Component title) {
        super(title);
    }

    /** Width the content wants; the rect begins here and grows toward {@link #MAX_W}. */
    protected abstract int wantWidth();

    /** Content width in, total height out. */
    protected abstract int layout(int contentW);

    /** Draw the content inside the scissored viewport. */
    protected abstract void drawBody(GuiGraphicsExtractor g, int x, int y, int w,
            int mx, int my, float a);

    /** Footer content, or nothing. */
    protected abstract void drawFooter(GuiGraphicsExtractor g, int x, int y, int w,
            int mx, int my);

    protected boolean hasBack() { return false; }
    protected void back() {}
    protected boolean hasForward() { return false; }
    protected void forward() {}
    protected boolean canReload() { return false; }
    protected void reload() {}

    /** The X. */
    protected void closeByUser() {
        closeQuietly();
    }

    /** Leaving without asking. */
    public void closeQuietly() {
        minecraft.gui.setScreen(null);
    }

    @Override
    protected void init() {
        super.init();
        // MIN_W wins over the screen: a 180-wide screen still gets maxW 200.
        int maxW = Math.max(MIN_W, Math.min(MAX_W, width - 16));
        // Room left for content after a 16 px margin, the 30 px title bar, padding and footer. A
        // 240-high screen leaves 240-16-30-12-24 = 158.
        int avail = height - 16 - Theme.CHROME_H - PAD * 2 - FOOTER;
        int ww = Math.max(MIN_W, Math.min(maxW, wantWidth()));
        int ch = layout(ww - PAD * 2);
        // Too tall at the natural width: grow until the content fits.
        while (ch > avail && ww < maxW) {
            ww = Math.min(maxW, ww + 20);
            ch = layout(ww - PAD * 2);
        }
        winW = ww;
        contentH = ch;
        // The window is capped 16 px short of the screen height. viewH is whatever remains for
        // content.
        winH = Math.min(Theme.CHROME_H + PAD * 2 + contentH + FOOTER, height - 16);
        viewH = winH - Theme.CHROME_H - PAD * 2 - FOOTER;
        // init runs again on resize with scroll kept, so it is clamped back into range. Content
        // shorter than the view gives 0.
        scroll = Math.max(0, Math.min(scroll, contentH - viewH));
        // Only a rect drawn within the last 400 ms counts as the starting box. Otherwise the
        // window opens at its full size.
        boolean chained = lastW > 0 && System.currentTimeMillis() - lastDrawn < 400;
        fromW = chained ? lastW : winW;
        fromH = chained ? lastH : winH;
        animStart = System.currentTimeMillis();
        // Places the final rect at once, so hit tests before the first frame use real bounds.
        place(1f);
    }

    private void place(float t) {
        // Linear blend from the start size to the target: fromW 200, winW 300, t 0.5 gives 250.
        w = Math.round(fromW + (winW - fromW) * t);
        h = Math.round(fromH + (winH - fromH) * t);
        x = (width - w) / 2;
        y = (height - h) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        // The animation lasts 140 ms. After that t stays at 1.
        float t = Math.min(1f, (System.currentTimeMillis() - animStart) / 140f);
        // Eased: t 0.5 becomes 0.75.
        t = 1f - (1f - t) * (1f - t); // ease-out: fast start, settle into rest
        place(t);
        lastW = w;
        lastH = h;
        lastDrawn = System.currentTimeMillis();
        // Regions are rebuilt every frame as widgets draw.
        pending.clear();
        targets.clear();
        boolean[] nav = {hasBack(), hasForward(), canReload()};
        int hover = -1;
        // Hover is tested against the rects from the previous frame, because frame() returns the
        // new ones only after drawing.
        if (chromeRects != null) {
            for (int i = 0; i < 4; i++) {
                if (Theme.inside(mx, my, chromeRects[i])) hover = i;
            }
        }
        chromeRects = Theme.frame(g, font, x, y, w, h, title, nav, hover);

        int cx = x + PAD;
        int cy = y + Theme.CHROME_H + PAD;
        int cw = w - PAD * 2;
        int vh = h - Theme.CHROME_H - PAD * 2 - FOOTER;
        g.enableScissor(x + 1, cy - PAD + 1, x + w - 1, cy + vh + 3);
        // Uses the settled width that layout() was computed with, so content does not reflow while
        // the rect animates.
        drawBody(g, cx, cy - scroll, winW - PAD * 2, mx, my, a);
        g.disableScissor();

        if (contentH > viewH) {
            // Thumb height is in proportion to the view, at least 12 px. A 100 px view over 400 px
            // of content gives 25.
            int barH = Math.max(12, vh * vh / Math.max(1, contentH));
            // scroll 0 puts the thumb at the top; the maximum scroll puts it at the bottom.
            int barY = cy + (vh - barH) * scroll / Math.max(1, contentH - viewH);
            g.fill(x + w - 4, cy, x + w - 2, cy + vh, 0x40FFFFFF);
            g.fill(x + w - 4, barY, x + w - 2, barY + barH, 0xA0FFFFFF);
        }
        int fy = y + h - FOOTER;
        g.fill(x + 1, fy, x + w - 1, fy + 1, Theme.PAGE_EDGE);
        drawFooter(g, cx, fy + 4, cw, mx, my);

        // Swapped in only once the frame is complete, so mouse handlers always see one whole
        // frame's regions.
        hits.clear();
        hits.addAll(pending);
        // Drawn last, after every target has been registered, so the scrim covers the whole frame.
        if (coach != null) {
            coach.draw(g, font, targets, width, height, mx, my);
            if (coach.done()) coach = null;
        }
    }

    /** Mark a control for a tutorial to aim at. Called every frame the control is drawn. */
    protected void target(String id, int tx, int ty, int tw, int th) {
        targets.put(id, new int[] {tx, ty, tw, th});
    }

    /** Register a clickable region; called as widgets are drawn. */
    protected void hit(int hx, int hy, int hw, int hh, Runnable left, Runnable right) {
        pending.add(new Hit(hx, hy, hw, hh, left, right, false));
    }

    /** A region that fires the moment it is pressed. */
    protected void hitNow(int hx, int hy, int hw, int hh, Runnable left) {
        pending.add(new Hit(hx, hy, hw, hh, left, null, true));
    }

    /** Can this y be seen right now — not above the title bar, not in the footer. */
    protected boolean visible(double my) {
        // Starts 1 px below the title bar's bottom edge.
        int top = y + Theme.CHROME_H + 1;
        return my >= top && my < y + h - FOOTER;
    }

    /** Wrapped tooltip; suppressed while a tutorial is showing. */
    protected void tooltip(GuiGraphicsExtractor g, Component text,
            int mx, int my) {
        if (text == null || text.getString().isEmpty() || coach != null) return;
        List<FormattedCharSequence> lines =
                font.split(text, 170);
        g.setTooltipForNextFrame(font, lines, mx, my);
    }

    /** The button click sound. */
    protected void click() {
        AbstractWidget.playButtonClickSound(
                minecraft.getSoundManager());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        boolean left = e.button() == 0;
        // Every press drops the earlier armed action, so at most one can fire.
        armed = null;
        if (coach != null) {
            // The overlay sits above everything: a click on the highlighted
            // control advances the tour and falls through to the control;
            // anywhere else it is swallowed.
            if (coach.click(mx, my)) {
                if (coach.done()) coach = null;
                return true;
            }
        }
        if (left) Theme.press(mx, my);
        // The four window controls win over content.
        if (left && chromeRects != null) {
            // Order matches chromeRects. A null entry makes its rect ignored, so a hidden control
            // cannot be clicked.
            Runnable[] acts = {
                    withClick(this::closeByUser),
                    hasBack() ? withClick(this::back) : null,
                    hasForward() ? withClick(this::forward) : null,
                    canReload() ? withClick(this::reload) : null};
            for (int i = 0; i < 4; i++) {
                if (acts[i] != null && Theme.inside(mx, my, chromeRects[i])) {
                    arm(chromeRects[i][0], chromeRects[i][1], chromeRects[i][2],
                            chromeRects[i][3], acts[i]);
                    return true;
                }
            }
        }
        // A body widget sits above the regions under it.
        if (super.mouseClicked(e, dbl)) return true;
        // Searched newest first, so a region registered later, and drawn on top, wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hh = hits.get(i);
            if (Theme.inside(mx, my, hh.x, hh.y, hh.w, hh.h)) {
                // Right button uses right, left button uses left, any other button gets nothing. A
                // region with no action lets the search go on beneath it.
                Runnable r = e.button() == 1 ? hh.right : (left ? hh.left : null);
                if (r != null) {
                    // Clear any widget focus first so a focused text box does
                    // not keep taking input.
                    setFocused(null);
                    if (hh.now) r.run(); else arm(hh.x, hh.y, hh.w, hh.h, r);
                    return true;
                }
            }
        }
        // A click on nothing also drops focus.
        setFocused(null);
        return false;
    }

    /** A frame click: the click sound, then the action. */
    private Runnable withClick(Runnable r) {
        return () -> {
            click();
            r.run();
        };
    }

    /** Fire on release inside the same target — a mis-aimed press cancels. */
    private void arm(int ax, int ay, int aw, int ah, Runnable r) {
        armed = r;
        armedX = ax;
        armedY = ay;
        armedW = aw;
        armedH = ah;
    }

    /** Abandon an armed click. */
    protected void disarm() {
        armed = null;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        Theme.release();
        Runnable r = armed;
        armed = null;
        // A release outside the armed rect cancels the click and passes the release on.
        if (r != null && Theme.inside(e.x(), e.y(), armedX, armedY, armedW, armedH)) {
            // Only act while this screen is still the one shown.
            if (minecraft.gui.screen() == this) r.run();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // A list inside the page takes the wheel before the page scrolls.
        if (super.mouseScrolled(mx, my, dx, dy)) return true;
        if (contentH <= viewH) return false;
        // 14 px per wheel notch. A positive dy scrolls toward the top: dy 1 takes 14 off scroll.
        scroll = Math.max(0, Math.min(contentH - viewH,
                scroll - (int) Math.round(dy * 14)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (coach != null && coach.key(e.key())) {
            if (coach.done()) coach = null;
            return true;
        }
        // Escape leaves a focused widget first, then leaves a page.
        if (e.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (getFocused() != null) {
                setFocused(null);
                return true;
            }
            // Escape steps back a page while there is one. It closes only from the first page.
            if (hasBack()) back(); else closeByUser();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
