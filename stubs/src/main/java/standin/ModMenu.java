// Stand-in host (not part of the mod): Mod Menu's config button for one mod, as the game has it: it
// calls the mod's "modmenu" entrypoint factory with the current screen as the parent and shows the
// screen it makes.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {}

    /** Presses the config button of the mod; returns the screen shown, or null when it made none. */
    public static Screen configButton(Minecraft mc, String modId) throws ReflectiveOperationException {
        Loader.Mod mod = (Loader.Mod) Loader.get().getModContainer(modId).orElseThrow();
        JsonObject eps = mod.json().getAsJsonObject("entrypoints");
        if (eps == null || !eps.has("modmenu")) return null;
        for (JsonElement e : eps.getAsJsonArray("modmenu")) {
            ModMenuApi api = (ModMenuApi) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
            Screen screen = api.getModConfigScreenFactory().create(mc.gui.screen());
            if (screen != null) {
                mc.gui.setScreen(screen);
                return screen;
            }
        }
        return null;
    }
}
