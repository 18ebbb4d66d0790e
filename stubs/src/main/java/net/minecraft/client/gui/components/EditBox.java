// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line field whose value, cursor and selection anchor (select) change through typing,
 * Backspace, Delete, arrows, Home, End and Ctrl+A, C and V, each edit passing through insert and
 * changed so the responder sees it; Ctrl+X, word-wise cursor moves and an editable flag are
 * absent, unlike Minecraft's EditBox.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor, select, displayPos, maxLength = 32, textColor = 0xFFE0E0E0;
    private boolean bordered = true;
    private Consumer<String> responder;
    private Component hint;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int argb) { this.textColor = argb; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    /** Grey text drawn after the value; null clears it. */
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    /** Host: the suggestion shown, or null. */
    public String getSuggestion() { return suggestion; }
    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    /** Replaces the text (cut to the maximum length), puts the cursor at the end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = select = value.length();
        changed();
    }

    private void changed() {
        cursor = Math.min(cursor, value.length());
        select = Math.min(select, value.length());
        displayPos = Math.min(displayPos, cursor);
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(b::appendCodePoint);
        int a = Math.min(cursor, select), e = Math.max(cursor, select);
        String s = b.toString();
        int room = Math.max(0, maxLength - (value.length() - (e - a)));
        if (s.length() > room) s = s.substring(0, room);
        if (s.isEmpty() && a == e) return;
        value = value.substring(0, a) + s + value.substring(e);
        cursor = select = a + s.length();
        changed();
    }

    private void delete(boolean back) {
        if (cursor == select) {
            int to = back ? (cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0)
                    : (cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor);
            select = to;
        }
        insert("");
    }

    private void move(int to, boolean shift) {
        cursor = to;
        if (!shift) select = to;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!visible || !isFocused() || e.codepoint() < 32 || e.codepoint() == 127) return false;
        insert(e.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!visible || !isFocused()) return false;
        boolean shift = (e.modifiers() & 1) != 0, ctrl = (e.modifiers() & 2) != 0;
        var keyboard = Minecraft.getInstance().keyboardHandler;
        switch (e.key()) {
            // Backspace removes one code point even with Ctrl held, whereas Minecraft's EditBox
            // deletes a whole word then.
            case 259 -> delete(true);
            case 261 -> delete(false);
            case 263 -> move(cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0, shift);
            case 262 -> move(cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor, shift);
            case 268 -> move(0, shift);
            case 269 -> move(value.length(), shift);
            case 65 -> {
                if (!ctrl) return false;
                select = 0;
                cursor = value.length();
            }
            case 67 -> {
                if (!ctrl) return false;
                if (cursor != select) keyboard.setClipboard(value.substring(Math.min(cursor, select), Math.max(cursor, select)));
            }
            case 86 -> {
                if (!ctrl) return false;
                insert(keyboard.getClipboard());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (e.button() != 0 || !isMouseOver(e.x(), e.y())) return false;
        move(end(displayPos, (int) e.x() - textX()), false);
        return true;
    }

    private int textX() { return bordered ? x + 4 : x; }

    /** The index after the last code point from {@code from} that fits in {@code room} pixels. */
    private int end(int from, int room) {
        return from + font.plainSubstrByWidth(value.substring(from), room, false).length();
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor g, int mx, int my) {
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = textX(), ty = bordered ? y + (height - 8) / 2 : y, room = bordered ? width - 8 : width;
        if (cursor < displayPos) displayPos = cursor;
        while (displayPos < cursor && font.width(value.substring(displayPos, cursor)) > room) displayPos = value.offsetByCodePoints(displayPos, 1);
        String shown = value.substring(displayPos, end(displayPos, room));
        if (cursor != select) {
            int a = Math.max(displayPos, Math.min(cursor, select)), b = Math.min(displayPos + shown.length(), Math.max(cursor, select));
            if (a < b) g.fill(tx + font.width(value.substring(displayPos, a)), ty - 1,
                    tx + font.width(value.substring(displayPos, b)), ty + 9, 0xFF3050C0);
        }
        if (!shown.isEmpty()) g.text(font, shown, tx, ty, textColor, true);
        if (value.isEmpty() && !isFocused() && hint != null) g.text(font, hint, tx, ty, 0xFF808080, false);
        if (suggestion != null && !suggestion.isEmpty()) g.text(font, suggestion, tx + font.width(shown), ty, 0xFF808080, true);
        // The cursor is drawn on every frame while focused, whereas Minecraft's EditBox blinks it.
        if (isFocused()) {
            int cx = tx + font.width(value.substring(displayPos, cursor));
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
