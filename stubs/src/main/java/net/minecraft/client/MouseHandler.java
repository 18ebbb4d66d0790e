// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the mouse position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
