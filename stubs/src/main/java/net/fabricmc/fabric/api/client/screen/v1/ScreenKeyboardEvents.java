// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents: per-screen key and character events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    /** Any listener returning false stops the key before the screen sees it. */
    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return screen.events(AllowKeyPress.class);
    }

    /** Any listener returning false stops the character before the screen sees it. */
    public static Event<AllowCharType> allowCharType(Screen screen) {
        return screen.events(AllowCharType.class);
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AllowCharType {
        boolean allowCharType(Screen screen, CharacterEvent event);
    }
}
