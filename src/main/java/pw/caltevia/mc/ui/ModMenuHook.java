/*
 * Hands Mod Menu a factory that builds the Settings screen when its config button is pressed.
 */
package pw.caltevia.mc.ui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import pw.caltevia.mc.ui.screen.SettingsScreen;

/** Mod Menu's config button -> the Settings screen. */
public final class ModMenuHook implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference is the factory, so each open builds a fresh Settings screen.
        return SettingsScreen::new;
    }
}
