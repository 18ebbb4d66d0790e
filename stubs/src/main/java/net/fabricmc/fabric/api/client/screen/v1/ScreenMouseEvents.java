// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents: per-screen mouse events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    /** Any listener returning false stops the click before the screen sees it. */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return screen.events(AllowMouseClick.class);
    }

    /** Any listener returning false stops the release before the screen sees it. */
    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return screen.events(AllowMouseRelease.class);
    }

    /** Each listener gets whether the release was consumed and returns the new answer. */
    public static Event<AfterMouseRelease> afterMouseRelease(Screen screen) {
        return screen.events(AfterMouseRelease.class);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AfterMouseRelease {
        boolean afterMouseRelease(Screen screen, MouseButtonEvent event, boolean consumed);
    }
}
