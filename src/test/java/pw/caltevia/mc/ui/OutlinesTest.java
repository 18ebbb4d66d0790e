/*
 * Checks that Outlines payloads set or clear named groups of boxes. While a level exists they are
 * drawn as gizmos every tick, and disconnect drops them. A payload replaces its key's whole group,
 * and an empty list removes it.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.uiproto.UiProto;

/** Boxes a server highlights are drawn every tick while the client is in a world. */
class OutlinesTest {
    static UiProto.Outlines set(String key, UiProto.Box... boxes) {
        return new UiProto.Outlines(key, List.of(boxes));
    }

    static List<AABB> boxes() {
        // Keeps only box gizmos; label gizmos have a null box.
        return Gizmos.drawn().stream().filter(d -> d.box() != null).map(Gizmos.Drawn::box).toList();
    }

    @Test
    void boxesFromTheServerAreDrawnEveryTick() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        // Corners are inclusive block coordinates: 10..12, 64, -3..-2 becomes the AABB 10..13,
        // 64..65, -3..-1. The fill uses the colour with alpha 0x22, and the label sits 0.6 above
        // the top centre: 11.5, 65.6, -2.
        Play.send(server, set("plot", new UiProto.Box(10, 64, -3, 12, 64, -2, 0xFFFF0000, "Plot")));
        mc.tick();
        assertEquals(List.of(
                new Gizmos.Drawn(new AABB(10, 64, -3, 13, 65, -1), new GizmoStyle(0xFFFF0000, 3f, 0x22FF0000), null, null, null, true),
                new Gizmos.Drawn(null, null, "Plot", new Vec3(11.5, 65.6, -2), new TextGizmo.Style(0xFFFF0000, true, 1f), true)),
                Gizmos.drawn());
        server.disconnect();
    }

    @Test
    void keysAreReplacedAndRemovedTheLevelGatesDrawingAndDisconnectClears() throws Exception {
        var mc = Play.start();
        var server = Play.join(Play.server());
        // The second a replaces the first, leaving boxes at 1 and 5.
        Play.send(server, set("a", new UiProto.Box(0, 0, 0, 0, 0, 0, 0xFF00FF00, "")),
                set("b", new UiProto.Box(5, 5, 5, 5, 5, 5, 0xFF0000FF, "")),
                set("a", new UiProto.Box(1, 1, 1, 1, 1, 1, 0xFF00FF00, "")));
        assertEquals(List.of(new AABB(1, 1, 1, 2, 2, 2), new AABB(5, 5, 5, 6, 6, 6)),
                boxes().stream().sorted((x, y) -> Double.compare(x.minX, y.minX)).toList());
        Play.send(server, set("a"));
        assertEquals(List.of(new AABB(5, 5, 5, 6, 6, 6)), boxes());

        var level = mc.level;
        // With no level the tick draws nothing; restoring the level brings the box back.
        mc.level = null;
        mc.tick();
        assertTrue(Gizmos.drawn().isEmpty());
        mc.level = level;
        mc.tick();
        assertEquals(1, boxes().size());

        server.disconnect();
        // A new join after the disconnect finds no boxes left.
        Play.join(Play.server());
        assertTrue(Gizmos.drawn().isEmpty());
    }
}
