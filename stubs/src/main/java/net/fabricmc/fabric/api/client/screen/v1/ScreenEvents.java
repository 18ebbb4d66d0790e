// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents: screen init, draw and removal events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Unlike Fabric API, this stub has no BEFORE_INIT event and no per-screen tick events.
 */
public final class ScreenEvents {
    /** Fired after every screen init (also on resize), when the per-screen events are fresh. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>();

    private ScreenEvents() {
    }

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return screen.events(BeforeExtract.class);
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return screen.events(AfterExtract.class);
    }

    public static Event<AfterBackground> afterBackground(Screen screen) {
        return screen.events(AfterBackground.class);
    }

    public static Event<Remove> remove(Screen screen) {
        return screen.events(Remove.class);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
