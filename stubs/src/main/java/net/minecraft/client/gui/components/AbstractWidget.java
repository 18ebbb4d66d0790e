// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a positioned, focusable, drawable control.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Holds bounds, message, focus and an optional tooltip; extractRenderState calls extractWidget
 * and, while the mouse is over the widget, queues the tooltip wrapped at 170 pixels. Narration is
 * absent, unlike Minecraft's AbstractWidget.
 */
public abstract class AbstractWidget implements GuiEventListener {
    protected int x, y, width, height;
    protected Component message;
    public boolean visible = true;
    public boolean active = true;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Draws the widget when visible, and its tooltip when hovered. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (!visible) return;
        extractWidget(g, mx, my);
        if (tooltip != null && isMouseOver(mx, my)) {
            var font = Minecraft.getInstance().font;
            g.setTooltipForNextFrame(font, font.split(tooltip.message(), 170), mx, my);
        }
    }

    protected abstract void extractWidget(GuiGraphicsExtractor g, int mx, int my);

    public static void playButtonClickSound(SoundManager sounds) {
        sounds.playClick();
    }
}
