// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text made of styled runs that can be visited.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    /** Visits each styled run (its style merged over parent) until the consumer returns a present result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    /** One run of text with this style (merged over the visit's parent style). */
    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }
        };
    }

    /** Host: the parts one after another. */
    static FormattedText composite(List<? extends FormattedText> parts) {
        List<FormattedText> copy = List.copyOf(parts);
        return new FormattedText() {
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                for (FormattedText p : copy) {
                    Optional<T> r = p.visit(consumer, parent);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    /** All visited text concatenated. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }
}
