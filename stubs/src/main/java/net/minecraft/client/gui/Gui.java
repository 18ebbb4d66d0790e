// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen and the chat.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Removes the open screen (removed(), then its remove listeners) and initialises the new one. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
            for (var l : ScreenEvents.remove(old).listeners()) l.onRemove(old);
        }
        if (next != null && screen == next) {
            var w = minecraft.getWindow();
            next.initAt(minecraft, w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }

    public ChatComponent getChat() {
        return chat;
    }
}
