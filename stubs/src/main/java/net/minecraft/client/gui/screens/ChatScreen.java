// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen: the chat history with an input line.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initialText;

    public ChatScreen(String initialText) {
        super(Component.translatable("chat_screen.title"));
        this.initialText = initialText;
    }

    @Override
    protected void init() {
        String text = input == null ? initialText : input.getValue();
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat_screen.title"));
        input.setBordered(false);
        input.setMaxLength(256);
        input.setValue(text);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    /** The wrapped chat lines, oldest first. */
    private List<FormattedCharSequence> lines() {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component m : minecraft.gui.getChat().messages()) out.addAll(font.split(m, Math.min(320, width - 8)));
        return out;
    }

    /** The style of the chat character at (mx, my), or null. Lines go up from y height-40, 9 px each. */
    private Style styleUnder(int mx, int my) {
        List<FormattedCharSequence> lines = lines();
        int i = lines.size() - 1 + Math.floorDiv(my - height + 40, 9);
        if (i < 0 || i >= lines.size() || mx < 4) return null;
        Style[] found = new Style[1];
        int[] left = {mx - 4};
        lines.get(i).accept((index, style, cp) -> {
            left[0] -= Font.advance(cp);
            if (left[0] < 0) found[0] = style;
            return left[0] >= 0;
        });
        return found[0];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        List<FormattedCharSequence> lines = lines();
        for (int i = lines.size() - 1, y = height - 40; i >= 0 && y > -9; i--, y -= 9) {
            g.fill(2, y - 1, 4 + Math.min(320, width - 8), y + 8, 0x80000000);
            g.text(font, lines.get(i), 4, y, 0xFFFFFFFF, true);
        }
        Style style = styleUnder(mouseX, mouseY);
        if (style != null) new ChatComponent.DrawingFocusedGraphicsAccess(g, font, mouseX, mouseY).accept(style);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        Style style = styleUnder((int) e.x(), (int) e.y());
        if (e.button() == 0 && style != null && style.getClickEvent() != null) {
            defaultHandleClickEvent(style.getClickEvent(), minecraft, this);
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    /** Enter sends a /command through the connection (plain chat is not sent here) and closes. */
    @Override
    public boolean keyPressed(KeyEvent e) {
        // Minecraft sends plain text as a chat message, but here only text starting with a slash
        // reaches the server, and other text is dropped on Enter. There is also no command
        // completion and no Up/Down history.
        if (e.key() != 257 && e.key() != 335) return super.keyPressed(e);
        String text = input.getValue().trim();
        if (text.startsWith("/") && minecraft.getConnection() != null) minecraft.getConnection().sendCommand(text.substring(1));
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
