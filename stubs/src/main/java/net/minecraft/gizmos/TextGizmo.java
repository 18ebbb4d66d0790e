// Stand-in for Minecraft's net.minecraft.gizmos.TextGizmo: a debug label in the world; holds its Style.
package net.minecraft.gizmos;

public final class TextGizmo {
    private TextGizmo() {
    }

    public record Style(int color, boolean centered, float scale) {
        public static Style forColorAndCentered(int argb) {
            return new Style(argb, true, 1f);
        }

        public Style withScale(float scale) {
            return new Style(color, centered, scale);
        }
    }
}
