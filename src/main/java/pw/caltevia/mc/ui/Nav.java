package pw.caltevia.mc.ui;

/** The realm screen's navigation memory. Each screen is re-opened by a command or a button
 * press; the sealed [Origin] says where each screen was opened FROM, so every back chain is
 * explicit. An expected arrival is armed with a timeout and consumed by [arrive]. */
public final class Nav {
    private Nav() {}

    /** Where the CURRENT screen was opened from. */
    public sealed interface Origin permits Tile, Press {}

    /** Opened by a command. Reload = the captured command again. */
    public record Tile(String command) implements Origin {}

    /** Opened by pressing [button] in [parentTitle]'s screen, itself opened from [parent].
     * Reload = press that button again; back = the parent's origin. */
    public record Press(String parentTitle, int button, Origin parent) implements Origin {}

    /** A button to press and/or a command to deliver on the arriving screen. */
    public record Forward(int button, String command) {}

    /**
     * This counts calls to tick(). An expected arrival that hasn't happened after 100 calls is
     * dropped.
     */
    private static final int TIMEOUT = 100;

    private enum Kind { NONE, TILE, PRESS, BACK, RELOAD_BACK }

    private static Kind kind = Kind.NONE;
    private static int ticks;
    private static Origin fromOrigin;
    private static String fromTitle;
    private static int fromButton;
    private static String tileCommand;
    private static Forward keepForward;

    private static String hubForward;

    /**
     * Only one arrival is expected at a time; arming a new one replaces any pending one.
     */
    private static void expect(Kind k) { kind = k; ticks = TIMEOUT; }

    public static void tile(String command) {
        tileCommand = command; keepForward = null; expect(Kind.TILE);
    }

    public static void press(String title, Origin origin, int button) {
        fromTitle = title; fromOrigin = origin; fromButton = button; keepForward = null;
        expect(Kind.PRESS);
    }

    public static void back(String title, Origin origin) {
        fromTitle = title; fromOrigin = origin; expect(Kind.BACK);
    }

    /** Reload via the PARENT screen: back now, re-press the parent's button when it arrives. */
    public static void reloadViaBack(String title, Origin origin, Forward forward) {
        fromTitle = title; fromOrigin = origin; keepForward = forward;
        expect(Kind.RELOAD_BACK);
    }

    /** Reload in place — the tile case, with a forward handed to the fresh screen once. */
    public static void reloadTile(String command, Forward forward) {
        // tile() clears keepForward, so the forward must be set after it.
        tile(command); keepForward = forward;
    }

    public static boolean waiting() { return kind != Kind.NONE; }

    public static void tick() { if (kind != Kind.NONE && --ticks <= 0) kind = Kind.NONE; }

    public record Arrival(Origin origin, Forward forward, int autoPress) {}

    /** A screen titled [title]: who opened it and what forward to deliver. When a reload-back
     * lands on the parent screen, [autoPress] is the button to press again (a press is armed
     * here); otherwise -1. */
    public static Arrival arrive(String title) {
        Kind k = kind;
        // The expectation is consumed by any arrival, even one whose title doesn't match.
        kind = Kind.NONE;
        switch (k) {
            case TILE -> {
                Forward f = keepForward; keepForward = null;
                return new Arrival(new Tile(tileCommand), f, -1);
            }
            case PRESS -> {
                // The same title again means the screen re-opened itself. It keeps the caller's
                // origin instead of nesting a Press under itself.
                if (title.equals(fromTitle)) {
                    Forward f = keepForward; keepForward = null;
                    return new Arrival(fromOrigin, f, -1);
                }
                Forward f = keepForward; keepForward = null;
                return new Arrival(new Press(fromTitle, fromButton, fromOrigin), f, -1);
            }
            case BACK -> {
                if (fromOrigin instanceof Press p && title.equals(p.parentTitle())) {
                    // The parent gets back its own origin, plus a forward holding the button that
                    // had opened the child.
                    return new Arrival(p.parent(), new Forward(p.button(), null), -1);
                }
                return new Arrival(null, null, -1);
            }
            case RELOAD_BACK -> {
                if (fromOrigin instanceof Press p && title.equals(p.parentTitle())) {
                    // Landed on the parent: take its origin and arm a press of the same button,
                    // so the re-opened child learns where it came from.
                    fromTitle = title; fromOrigin = p.parent(); fromButton = p.button();
                    // This re-arms right after the disarm above, so the automatic press is tracked
                    // like a manual one.
                    expect(Kind.PRESS);
                    return new Arrival(p.parent(), null, p.button());
                }
                // On the wrong screen the pending forward is dropped, so it can't reach a later
                // arrival.
                keepForward = null;
                return new Arrival(null, null, -1);
            }
            default -> { return new Arrival(null, null, -1); }
        }
    }

    /** Back to the hub: remembers a command to forward from there and drops any wait. */
    public static void backToHub(String command) {
        // Only reset() clears hubForward; arrive() never does.
        hubForward = command; kind = Kind.NONE;
    }

    public static String hubForward() { return hubForward; }

    public static void reset() { kind = Kind.NONE; keepForward = null; hubForward = null; }
}
