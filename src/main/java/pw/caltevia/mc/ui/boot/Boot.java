package pw.caltevia.mc.ui.boot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Точка входа мода: запускает автообновление, а настоящий код мода грузит через рефлексию,
 * только если версия игры подходит под вариант этой сборки.
 */
public final class Boot implements ClientModInitializer {

	public static final Logger LOG = LoggerFactory.getLogger("rozb_ui");

	/** Под какой Minecraft собран игровой код мода. */
	public static final String VARIANT = "26.2";

	private static Boolean nativeGame;

	/**
	 * true, если версия игры относится к варианту {@link #VARIANT}. Если false — мод только
	 * качает подходящий jar и больше ничего не делает.
	 */
	public static boolean isNative() {
		// Computed on the first call and cached after that.
		if (nativeGame == null) nativeGame = matches(gameVersion(), VARIANT);
		return nativeGame;
	}

	/** Версия Minecraft по данным Fabric, «?» если её нет. */
	public static String gameVersion() {
		return FabricLoader.getInstance().getModContainer("minecraft")
			.map(c -> c.getMetadata().getVersion().getFriendlyString())
			.orElse("?");
	}

	/** Совпадают версии 26.2 и 26.2.1, но не 26.20. */
	public static boolean matches(String game, String variant) {
		// `variant + "."` keeps 26.20 from matching 26.2.
		return game.equals(variant) || game.startsWith(variant + ".");
	}

	@Override
	public void onInitializeClient() {
		// The updater starts before the version check, so a mismatched game still gets its
		// variant.
		Updater.start();

		if (!isNative()) {
			LOG.warn("rozb-ui собран под Minecraft {}, а игра — {}: мод выключен, скачиваю вариант под эту версию",
				VARIANT, gameVersion());
			return;
		}

		// Loaded by name so that classes built for `VARIANT` are never loaded into another game
		// version.
		try {
			((ClientModInitializer) Class.forName("pw.caltevia.mc.ui.RozbUi")
				.getDeclaredConstructor().newInstance()).onInitializeClient();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("rozb-ui: не запустить мод", e);
		}
	}
}
