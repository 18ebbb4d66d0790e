/*
 * Keeps server-sent box outlines grouped by key in one shared map and draws all of them on every
 * tick while the player is in a world. `set` replaces or removes a key's whole list, and `reset`
 * drops every key. `tick` turns each block-coordinate box into a stroked cuboid with a faint fill
 * of the same colour, and adds a centred text label above the box when the label is non-empty.
 */
package pw.caltevia.mc.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import pw.caltevia.mc.uiproto.UiProto;

/**
 * Подсветка сервером. Сервер шлёт коробки, они складываются по ключу и
 * рисуются каждый тик, пока ключ жив. Всегда поверх стен.
 */
public final class Outlines {
    /**
     * Key to the complete box list last received for it; a new message for a key replaces the old
     * list rather than adding to it.
     */
    private static final Map<String, List<UiProto.Box>> SETS = new HashMap<>();

    private Outlines() {}

    public static void set(UiProto.Outlines o) {
        // An empty box list is how a key is withdrawn.
        if (o.boxes().isEmpty()) SETS.remove(o.key());
        else SETS.put(o.key(), o.boxes());
    }

    public static void reset() { SETS.clear(); }

    public static void tick(Minecraft mc) {
        // Nothing to draw without a loaded level.
        if (SETS.isEmpty() || mc.level == null) return;
        for (var list : SETS.values()) {
            for (var b : list) {
                // Блочные координаты, коробка +1 включает последний блок.
                var box = new AABB(b.x1(), b.y1(), b.z1(), b.x2() + 1, b.y2() + 1, b.z2() + 1);
                // Тот же цвет полупрозрачной заливкой.
                int fill = (b.argb() & 0x00FFFFFF) | 0x22000000;
                // The fill keeps the stroke's RGB with alpha forced to 0x22, so a red 0xFFFF0000
                // box gets a 0x22FF0000 fill.
                Gizmos.cuboid(box, GizmoStyle.strokeAndFill(b.argb(), 3f, fill)).setAlwaysOnTop();
                if (!b.label().isEmpty()) {
                    // Centre of the inclusive block range: x1=0, x2=2 gives (0+2+1)/2 = 1.5, and
                    // the label sits 1.6 above the top face.
                    Vec3 top = new Vec3((b.x1() + b.x2() + 1) / 2.0, b.y2() + 1.6,
                            (b.z1() + b.z2() + 1) / 2.0);
                    Gizmos.billboardText(b.label(), top,
                            TextGizmo.Style.forColorAndCentered(b.argb()).withScale(1f))
                            .setAlwaysOnTop();
                }
            }
        }
    }
}
