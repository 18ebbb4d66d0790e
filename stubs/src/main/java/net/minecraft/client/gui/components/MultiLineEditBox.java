// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a text area with line breaks.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final boolean background, decorations;
    private final int textColor, cursorColor;
    private int limit = Integer.MAX_VALUE;
    private String value = "";
    private Consumer<String> listener;

    private MultiLineEditBox(Font font, int width, int height, Component message, Builder b) {
        super(0, 0, width, height, message);
        this.font = font;
        this.background = b.background;
        this.decorations = b.decorations;
        this.textColor = b.textColor;
        this.cursorColor = b.cursorColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setCharacterLimit(int limit) {
        this.limit = limit;
        if (value.length() > limit) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
        if (listener != null) listener.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setValueListener(Consumer<String> listener) {
        this.listener = listener;
    }

    private void append(String s) {
        if (value.length() + s.length() <= limit) setValue(value + s);
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!visible || !isFocused() || e.codepoint() < 32 || e.codepoint() == 127) return false;
        append(e.codepointAsString());
        return true;
    }

    /**
     * Text is only ever added or removed at the end. Minecraft's box keeps a movable cursor and a
     * selection; this stub has no arrow keys, select-all, copy or cut. Ctrl+V (modifier bit 2)
     * appends the clipboard one code point at a time and drops control characters other than line
     * breaks.
     */
    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!visible || !isFocused()) return false;
        if (e.key() == 257 || e.key() == 335) append("\n");
        else if (e.key() == 259) {
            if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        } else if (e.key() == 86 && (e.modifiers() & 2) != 0) {
            Minecraft.getInstance().keyboardHandler.getClipboard().codePoints()
                    .filter(cp -> cp >= 32 || cp == '\n').forEach(cp -> append(Character.toString(cp)));
        } else return false;
        return true;
    }

    /**
     * A click only reports a left-button hit inside the box; unlike Minecraft's box, it never
     * moves a cursor or starts a selection.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        return e.button() == 0 && isMouseOver(e.x(), e.y());
    }

    /** The value as drawn: split at line breaks and wrapped at the inner width. */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        int room = width - 8;
        for (String line : value.split("\n", -1)) {
            StringBuilder b = new StringBuilder();
            int used = 0;
            for (int cp : line.codePoints().toArray()) {
                if (used + Font.advance(cp) > room && b.length() > 0) {
                    out.add(b.toString());
                    b.setLength(0);
                    used = 0;
                }
                b.appendCodePoint(cp);
                used += Font.advance(cp);
            }
            out.add(b.toString());
        }
        return out;
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor g, int mx, int my) {
        if (background) {
            g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        List<String> lines = lines();
        int rows = Math.max(1, (height - 8) / 9), first = Math.max(0, lines.size() - rows);
        for (int i = first; i < lines.size(); i++) {
            if (!lines.get(i).isEmpty()) g.text(font, lines.get(i), x + 4, y + 4 + (i - first) * 9, textColor, false);
        }
        if (isFocused()) {
            int cx = x + 4 + font.width(lines.get(lines.size() - 1)), cy = y + 4 + (lines.size() - 1 - first) * 9;
            g.fill(cx, cy - 1, cx + 1, cy + 9, cursorColor);
        }
        if (decorations && limit != Integer.MAX_VALUE) {
            String count = value.length() + "/" + limit;
            g.text(font, count, x + width - font.width(count), y + height + 4, 0xFFA0A0A0, false);
        }
    }

    public static class Builder {
        private boolean background = true, decorations = true;
        private int textColor = 0xFFE0E0E0, cursorColor = 0xFFD0D0D0;

        public Builder setShowBackground(boolean show) {
            background = show;
            return this;
        }

        public Builder setShowDecorations(boolean show) {
            decorations = show;
            return this;
        }

        public Builder setTextColor(int argb) {
            textColor = argb;
            return this;
        }

        public Builder setCursorColor(int argb) {
            cursorColor = argb;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, width, height, message, this);
        }
    }
}
