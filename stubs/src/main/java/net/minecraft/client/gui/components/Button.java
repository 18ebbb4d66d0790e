// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a clickable labelled button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Presses on a left click inside its bounds, or on Enter, Space or keypad Enter while focused,
 * playing the click sound and then calling onPress; it draws flat fills and centred text where
 * Minecraft's button draws sprites.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    private void pressed() {
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.onPress(this);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (!active || e.button() != 0 || !isMouseOver(e.x(), e.y())) return false;
        pressed();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!active || !visible || !isFocused() || (e.key() != 257 && e.key() != 32 && e.key() != 335)) return false;
        pressed();
        return true;
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor g, int mx, int my) {
        boolean hover = active && isMouseOver(mx, my);
        g.fill(x, y, x + width, y + height, isFocused() || hover ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF3A3A3A : hover ? 0xFF8C8CA8 : 0xFF6F6F6F);
        var font = Minecraft.getInstance().font;
        g.centeredText(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
