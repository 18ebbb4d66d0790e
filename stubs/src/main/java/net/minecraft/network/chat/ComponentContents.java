// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: a component's own content (literal or translatable).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** Visits this content's text runs with the given (already merged) style. */
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
