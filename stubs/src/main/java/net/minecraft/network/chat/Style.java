// Stand-in for Minecraft's net.minecraft.network.chat.Style: immutable text style (colour, bold, insertion, font, click, hover).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

/** Every getter returns null when the field is unset. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final String insertion;
    private final FontDescription font;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, String insertion, FontDescription font, ClickEvent click,
                  HoverEvent hover) {
        this.color = color;
        this.bold = bold;
        this.insertion = insertion;
        this.font = font;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    public TextColor getColor() { return color; }

    /**
     * An unset bold gives null here, while Minecraft's isBold returns a primitive boolean that is
     * false unless bold was set to true.
     */
    public Boolean isBold() { return bold; }

    public String getInsertion() { return insertion; }

    public FontDescription getFont() { return font; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public Style withColor(TextColor c) { return new Style(c, bold, insertion, font, clickEvent, hoverEvent); }

    /** Null, or a formatting that is not a colour, clears the colour. */
    public Style withColor(ChatFormatting f) { return withColor(TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b, insertion, font, clickEvent, hoverEvent); }

    public Style withInsertion(String s) { return new Style(color, bold, s, font, clickEvent, hoverEvent); }

    public Style withFont(FontDescription f) { return new Style(color, bold, insertion, f, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, insertion, font, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, insertion, font, clickEvent, e); }

    /** RESET gives EMPTY, BOLD sets bold, a colour sets the colour. */
    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f == ChatFormatting.BOLD) return withBold(true);
        return f.isColor() ? withColor(f) : this;
    }

    /** This style over parent: fields unset here are taken from parent. */
    public Style applyTo(Style parent) {
        // EMPTY applied over a parent gives EMPTY here, while Minecraft returns the parent in that
        // case.
        if (this == EMPTY || parent == null) return this;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    public boolean isEmpty() { return equals(EMPTY); }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, insertion, font, clickEvent, hoverEvent); }

    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", insertion=" + insertion + ", font=" + font + ", click="
                + clickEvent + ", hover=" + hoverEvent + "}";
    }
}
