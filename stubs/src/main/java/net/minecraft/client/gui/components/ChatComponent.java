// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat history.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    /** Host: adds a message at the bottom of the chat. */
    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Host: the messages, oldest first. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** Handles the style of the chat character under the mouse: shows its hover text. */
    public static class DrawingFocusedGraphicsAccess {
        private final GuiGraphicsExtractor graphics;
        private final Font font;
        private final int mouseX, mouseY;

        public DrawingFocusedGraphicsAccess(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
            this.graphics = graphics;
            this.font = font;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        /** Shows a ShowText hover event as the frame's tooltip, unless the frame already has one. */
        public void accept(Style style) {
            if (graphics.tooltip().isEmpty() && style.getHoverEvent() instanceof HoverEvent.ShowText text) {
                graphics.setComponentTooltipForNextFrame(font, List.of(text.value()), mouseX, mouseY);
            }
        }
    }
}
