// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos: debug shapes drawn in the world for one tick.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    /** Host: one gizmo drawn this tick: a box with its style, or a label with its position and text style. */
    public record Drawn(AABB box, GizmoStyle style, String text, Vec3 pos, TextGizmo.Style textStyle, boolean alwaysOnTop) {
    }

    private record Entry(AABB box, GizmoStyle style, String text, Vec3 pos, TextGizmo.Style textStyle, GizmoProperties props) {
    }

    private static final List<Entry> DRAWN = new ArrayList<>();

    private Gizmos() {
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return add(new Entry(box, style, null, null, null, new GizmoProperties()));
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return add(new Entry(null, null, text, pos, style, new GizmoProperties()));
    }

    private static synchronized GizmoProperties add(Entry e) {
        DRAWN.add(e);
        return e.props;
    }

    /** Host: what was drawn since the start of this tick. */
    public static synchronized List<Drawn> drawn() {
        return DRAWN.stream().map(e -> new Drawn(e.box, e.style, e.text, e.pos, e.textStyle, e.props.alwaysOnTop)).toList();
    }

    /** Host: forgets the last tick's gizmos (Minecraft.tick does this first). */
    public static synchronized void clear() {
        DRAWN.clear();
    }
}
