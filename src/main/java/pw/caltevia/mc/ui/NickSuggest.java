package pw.caltevia.mc.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.screen.Theme;

/** Inline nick autocomplete for text fields: names matching the typed prefix appear as a
 * dropdown and as a ghost completion (the untyped tail). Source: the client's online players
 * plus an optional extra list set via `known`. */
public final class NickSuggest {
    /**
     * Each row is 11 px high, and at most 6 names are shown.
     */
    public static final int ROW = 11, MAX = 6;

    private List<String> list = List.of();
    private String forValue;
    private int selected;
    private int lx, ly, lw; // last popup rect, for click tests

    /** Extra suggestion source beyond online players. */
    private static List<String> known = List.of();

    public static void known(List<String> names) { known = List.copyOf(names); }

    /** Online players first (sorted), then `known` names — capped at MAX, deduped, and never
     * the exact prefix itself. */
    public static List<String> match(String prefix) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // An empty prefix yields nothing, so an empty field shows no dropdown.
        if (conn == null || prefix.isEmpty()) return List.of();
        String p = prefix.toLowerCase(Locale.ROOT);
        // The set is case-insensitive, so names differing only by case collapse into one entry,
        // sorted ignoring case.
        TreeSet<String> online = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            String n = info.getProfile().name();
            if (n.toLowerCase(Locale.ROOT).startsWith(p) && !n.equalsIgnoreCase(prefix)) online.add(n);
        }
        List<String> out = new ArrayList<>(online);
        for (String n : known) {
            // Online names are never cut here; the final subList caps the total at MAX.
            if (out.size() >= MAX) break;
            // contains() ignores case, so a known name matching an online one in any case is
            // skipped.
            if (n.toLowerCase(Locale.ROOT).startsWith(p) && !n.equalsIgnoreCase(prefix)
                    && !online.contains(n)) out.add(n);
        }
        return out.subList(0, Math.min(MAX, out.size()));
    }

    /** Recompute the matches when the field's value changed. */
    public void update(String value) {
        // forValue starts null, so the first call always computes. The value must not be null.
        if (value.equals(forValue)) return;
        forValue = value;
        list = match(value);
        // The list was replaced, so the selection resets to keep it in range.
        selected = 0;
    }

    public boolean visible() { return !list.isEmpty(); }

    /** The untyped tail of the selected match. */
    public String ghost() {
        if (list.isEmpty() || forValue == null) return "";
        String n = list.get(selected);
        // For example, typing "ab" with match "abcDe" gives the ghost "cDe", in the match's own
        // casing.
        return n.length() > forValue.length() ? n.substring(forValue.length()) : "";
    }

    public String chosen() { return list.isEmpty() ? null : list.get(selected); }

    public void draw(GuiGraphicsExtractor g, Font font, int x, int y, int fieldH,
                                int screenH, int mx, int my) {
        if (list.isEmpty()) return;
        lw = 0;
        for (String n : list) lw = Math.max(lw, font.width(n));
        lw += 8;
        // The extra 2 px is a 1 px margin at the top and the bottom; 3 rows give 35 px.
        int h = list.size() * ROW + 2;
        // Below the field if it fits on screen, otherwise above it.
        lx = x; ly = y + h <= screenH ? y : y - fieldH - h;
        Theme.rounded(g, lx - 1, ly - 1, lw + 2, h + 2, 0x66000000);
        Theme.rounded(g, lx, ly, lw, h, 0xF00B0F1A);
        for (int i = 0; i < list.size(); i++) {
            int ry = ly + 1 + i * ROW;
            boolean hv = Theme.inside(mx, my, lx, ry, lw, ROW);
            // The selected row and the hovered row are both highlighted, in different shades.
            if (i == selected || hv)
                g.fill(lx + 1, ry, lx + lw - 1, ry + ROW, i == selected ? 0xFF334155 : 0xFF1E293B);
            g.text(font, list.get(i), lx + 4, ry + 2,
                    i == selected ? 0xFFFFFF55 : Theme.TEXT, false);
        }
    }

    /** The last-drawn popup rect. */
    public int[] rect() { return new int[]{lx, ly, lw, list.size() * ROW + 2}; }

    /** The nick under a click on the popup; null = not on the popup. */
    public String click(double mx, double my) {
        if (list.isEmpty() || !Theme.inside(mx, my, lx, ly, lw, list.size() * ROW + 2)) return null;
        // Row index counts from the 1 px top margin: my = ly + 13 gives row 1.
        int i = (int) ((my - ly - 1) / ROW);
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    /** Consumes Up/Down while open (selection cycle); caller handles Enter itself. */
    public boolean key(KeyEvent e) {
        if (list.isEmpty()) return false;
        // Both wrap around, so Up on row 0 selects the last row.
        if (e.key() == GLFW.GLFW_KEY_DOWN) { selected = (selected + 1) % list.size(); return true; }
        if (e.key() == GLFW.GLFW_KEY_UP) { selected = (selected + list.size() - 1) % list.size(); return true; }
        return false;
    }

    /** The field accepted a value programmatically — drop suggestions. */
    public void accepted(String value) { forValue = value; list = List.of(); }
}
