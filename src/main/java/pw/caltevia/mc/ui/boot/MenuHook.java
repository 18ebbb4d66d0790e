package pw.caltevia.mc.ui.boot;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Кнопка мода в Mod Menu. Настоящую фабрику экрана даёт игровой код мода — только если версия
 * игры подходит; иначе экрана нет.
 */
public final class MenuHook implements ModMenuApi {

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		// A factory that returns null means no screen is shown.
		if (!Boot.isNative()) return parent -> null;
		try {
			// Loaded by name for the same reason as in `Boot`.
			var hook = (ModMenuApi)
				Class.forName("pw.caltevia.mc.ui.ModMenuHook").getDeclaredConstructor().newInstance();
			return hook.getModConfigScreenFactory();
		} catch (ReflectiveOperationException e) {
			return parent -> null;
		}
	}
}
