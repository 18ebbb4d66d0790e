// Stand-in for Mod Menu's com.terraformersmc.modmenu.api.ModMenuApi: a mod's "modmenu" entrypoint.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The factory behind the mod's config button; by default the mod has no config screen. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
