// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a component that can be appended to and restyled.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Copy here clones each sibling, while Minecraft's copy puts the same sibling objects into a new
 * list.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) {
        this.contents = Objects.requireNonNull(contents);
    }

    @Override public ComponentContents getContents() { return contents; }

    @Override public Style getStyle() { return style; }

    /** A read-only view; use append to add. */
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.style = style;
        for (Component s : siblings) c.siblings.add(s.copy());
        return c;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling));
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style s) {
        // Null becomes EMPTY here, while Minecraft's setStyle stores the argument as given.
        style = s == null ? Style.EMPTY : s;
        return this;
    }

    /** The given style's set fields win over this one's. */
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }

    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    @Override public String toString() {
        String s = contents.toString();
        if (!style.isEmpty()) s += "[style=" + style + "]";
        if (!siblings.isEmpty()) s += "[siblings=" + siblings + "]";
        return s;
    }
}
