package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.UiConfig;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * A step-by-step tutorial drawn by the screen it teaches: a scrim dims the
 * frame, the current target is cut out of the dim, and a callout card carries
 * the wording with Skip, Next and a progress mark at its foot.
 *
 * <p>Clicking the highlighted control advances the tour and the click falls
 * through to the control. The card's Next advances too; Skip ends the tour.
 * Any other click is swallowed.
 *
 * <p>Targets the screen has not drawn yet are waited for a few frames and
 * then stepped over.
 */
public final class Coach {
    /** Ring around the cut-out and the card. */
    public static final int YELLOW = 0xFFFFD23F;

    private static final int DIM = 0xB4000000;
    private static final int BOX_W = 170;
    private static final int BTN_H = 14;
    /**
     * A missing target is stepped over on its third consecutive frame without it.
     */
    private static final int WAIT_FRAMES = 3;

    private final List<UiProto.Hint> steps;
    private int step;
    private int missing;
    private boolean done;

    private int[] skipRect, nextRect, holeRect;

    private Coach(List<UiProto.Hint> steps) {
        this.steps = steps;
    }

    /**
     * A tour the user has not yet seen, or null. Marked as seen the moment it
     * starts, not when it ends.
     */
    public static Coach start(String key, List<UiProto.Hint> steps) {
        // An empty tour returns null without being marked as seen.
        if (steps.isEmpty()) return null;
        UiConfig c = UiConfig.get();
        if (c.guideSeen.contains(key)) return null;
        // Marked and saved before the tour runs, so leaving mid-tour never shows it again.
        c.guideSeen.add(key);
        c.save();
        // Copied, so later changes to the caller's list cannot shift the steps.
        return new Coach(new ArrayList<>(steps));
    }

    public boolean done() {
        return done;
    }

    public String target() {
        // step is in range whenever done is false, because next() sets done as soon as step passes
        // the end.
        return done ? null : steps.get(step).target();
    }

    private void next() {
        missing = 0;
        if (++step >= steps.size()) done = true;
    }

    /** Dim everything but the target and draw the card. Called last in a frame. */
    public void draw(GuiGraphicsExtractor g, Font font,
            Map<String, int[]> targets, int sw, int sh, int mx, int my) {
        // Each skipped step resets missing, so every following step gets its own frames to appear.
        while (!done && !targets.containsKey(target())) {
            if (++missing < WAIT_FRAMES) return; // let it appear first
            next();
        }
        if (done) return;
        // Reset on a hit, so a target must vanish for consecutive frames before it is skipped.
        missing = 0;
        int[] t = targets.get(target());
        // The hole is 2 px larger than the target on each side, and the ring adds 2 px more beyond
        // that.
        int hx = t[0] - 2, hy = t[1] - 2, hw = t[2] + 4, hh = t[3] + 4;
        // Clicks are tested against the unpadded target rect.
        holeRect = new int[] {t[0], t[1], t[2], t[3]};

        // Four bands around the hole, then a ring around it.
        g.nextStratum();
        // The top and bottom bands span the full width. The side bands fill only the hole's rows,
        // so no area is dimmed twice.
        g.fill(0, 0, sw, hy, DIM);
        g.fill(0, hy + hh, sw, sh, DIM);
        g.fill(0, hy, hx, hy + hh, DIM);
        g.fill(hx + hw, hy, sw, hy + hh, DIM);
        g.fill(hx - 2, hy - 2, hx + hw + 2, hy, YELLOW);
        g.fill(hx - 2, hy + hh, hx + hw + 2, hy + hh + 2, YELLOW);
        g.fill(hx - 2, hy, hx, hy + hh, YELLOW);
        g.fill(hx + hw, hy, hx + hw + 2, hy + hh, YELLOW);

        UiProto.Hint h = steps.get(step);
        int bw = Math.min(BOX_W, sw - 16);
        List<FormattedCharSequence> lines =
                font.split(h.text(), bw - 12);
        // Text lines at 10 px each plus the padding and button row: 3 lines give 6+30+4+14+6 = 60.
        int bh = 6 + lines.size() * 10 + 4 + BTN_H + 6;
        // Below the target when there is room, else above, else beside, else centered.
        int bx, by;
        if (hy + hh + 6 + bh <= sh - 4) {
            bx = hx + hw / 2 - bw / 2;
            by = hy + hh + 6;
        } else if (hy - 6 - bh >= 4) {
            bx = hx + hw / 2 - bw / 2;
            by = hy - 6 - bh;
        } else if (hx + hw + 6 + bw <= sw - 4) {
            bx = hx + hw + 6;
            by = hy + hh / 2 - bh / 2;
        } else if (hx - 6 - bw >= 4) {
            bx = hx - 6 - bw;
            by = hy + hh / 2 - bh / 2;
        } else {
            bx = (sw - bw) / 2;
            by = (sh - bh) / 2;
        }
        // Kept 4 px inside the screen, since a centred card can hang off either side.
        bx = Math.max(4, Math.min(bx, sw - bw - 4));
        by = Math.max(4, Math.min(by, sh - bh - 4));

        Theme.rounded(g, bx - 1, by - 1, bw + 2, bh + 2, YELLOW);
        Theme.rounded(g, bx, by, bw, bh, Theme.PAGE);
        int ty = by + 6;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, bx + 6, ty, Theme.TEXT, false);
            ty += 10;
        }

        int fy = by + bh - 6 - BTN_H;
        // Shown 1-based, e.g. 1/3.
        String count = (step + 1) + "/" + steps.size();
        g.text(font, count, bx + 6, fy + 3, Theme.MUTED, false);
        Component nextLabel = Component.translatable(step + 1 < steps.size()
                ? "rozb_ui.guide.next" : "rozb_ui.guide.done");
        Component skipLabel = Component.translatable("rozb_ui.guide.skip");
        int nw = font.width(nextLabel) + 14;
        int kw = font.width(skipLabel) + 14;
        int nx = bx + bw - 6 - nw;
        int kx = nx - 4 - kw;
        nextRect = new int[] {nx, fy, nw, BTN_H};
        // There is no Skip on the last step, where Next reads as Done.
        skipRect = step + 1 < steps.size() ? new int[] {kx, fy, kw, BTN_H} : null;
        Theme.button(g, nx, fy, nw, BTN_H, Theme.Btn.PRIMARY,
                Theme.inside(mx, my, nextRect));
        Theme.label(g, font, nextLabel, nx, fy, nw, BTN_H, Theme.Btn.PRIMARY);
        if (skipRect != null) {
            Theme.button(g, kx, fy, kw, BTN_H, Theme.Btn.GHOST,
                    Theme.inside(mx, my, skipRect));
            Theme.label(g, font, skipLabel, kx, fy, kw, BTN_H, Theme.Btn.GHOST);
        }
    }

    /**
     * True when the click is swallowed by the overlay — the caller must not
     * also press what is beneath. A click on the highlighted target advances
     * and returns false.
     */
    public boolean click(double mx, double my) {
        // A finished tour swallows nothing, so the screen handles the click as usual.
        if (done) return false;
        if (nextRect != null && Theme.inside(mx, my, nextRect)) {
            next();
            return true;
        }
        if (skipRect != null && Theme.inside(mx, my, skipRect)) {
            done = true;
            return true;
        }
        if (holeRect != null && Theme.inside(mx, my, holeRect)) {
            next(); // the click goes on to the highlighted control
            return false;
        }
        return true;
    }

    public boolean key(int key) {
        if (done) return false;
        // Escape ends the tour. Enter and keypad Enter advance. Every other key is swallowed while
        // the tour runs.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            done = true;
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            next();
        }
        return true;
    }
}
