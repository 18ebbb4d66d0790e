// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window's size at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiWidth, guiHeight;

    /** Host: a window for the given GUI size. */
    public Window(int guiWidth, int guiHeight) {
        setGuiSize(guiWidth, guiHeight);
    }

    /** Host: a new GUI size; the window is twice as large. */
    public void setGuiSize(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public double getGuiScale() {
        return 2;
    }

    public int getGuiScaledWidth() {
        return guiWidth;
    }

    public int getGuiScaledHeight() {
        return guiHeight;
    }

    public int getWidth() {
        return guiWidth * 2;
    }

    public int getHeight() {
        return guiHeight * 2;
    }
}
