// Stand-in for Minecraft's net.minecraft.gizmos.GizmoProperties: the handle of a gizmo drawn this tick.
package net.minecraft.gizmos;

public final class GizmoProperties {
    boolean alwaysOnTop;

    GizmoProperties() {
    }

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }
}
