// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle: how a debug box is stroked and filled.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle strokeAndFill(int strokeArgb, float width, int fillArgb) {
        return new GizmoStyle(strokeArgb, width, fillArgb);
    }
}
