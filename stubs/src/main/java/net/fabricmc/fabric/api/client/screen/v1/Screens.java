// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens: access to a screen's widgets.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's drawn widgets, live: a widget added here is drawn and takes input like the screen's own. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgetList();
    }
}
