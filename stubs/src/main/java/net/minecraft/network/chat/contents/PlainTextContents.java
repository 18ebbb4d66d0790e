// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: literal text content.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

/**
 * A record here, while Minecraft's PlainTextContents is an interface.
 */
public record PlainTextContents(String text) implements ComponentContents {
    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text);
    }

    @Override public String toString() { return "literal{" + text + "}"; }
}
