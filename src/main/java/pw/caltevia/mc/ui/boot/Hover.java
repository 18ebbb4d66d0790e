package pw.caltevia.mc.ui.boot;

import java.util.function.Consumer;

import net.minecraft.network.chat.Style;

/**
 * Общая точка для подсказки при наведении на стиль текста; обработчик задаёт игровой код мода.
 */
public final class Hover {

	/** Показывает подсказку для стиля; может быть null. */
	public static Consumer<Style> chat;

	/**
	 * Holds only the static handler and is never instantiated.
	 */
	private Hover() {}
}
