// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: the network codec for whole component trees.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import java.net.URI;
import java.util.Optional;

/**
 * Layout: contents (0 literal text | 1 key + VarInt arg count + args), style (flag byte, then the set
 * fields), VarInt sibling count + siblings. Args are tagged: 0 component, 1 string, 2 int, 3 long,
 * 4 float, 5 double; any other object goes as its String.valueOf.
 * Caps (IllegalArgumentException on write, IllegalStateException on read): strings 32767 chars,
 * 512 args or siblings, nesting depth 32.
 */
public final class ComponentSerialization {
    private static final int MAX_STR = 32767, MAX_LIST = 512, MAX_DEPTH = 32;
    private static final int COLOR = 1, BOLD = 2, INSERTION = 4, FONT = 8, CLICK = 16, HOVER = 32;

    /**
     * Uses its own byte layout, so bytes from this stub and from Minecraft can't be read by each
     * other; Minecraft's stream codec sends whole components as NBT through the component Codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> write(buf, c, 0), buf -> read(buf, 0));

    private ComponentSerialization() {}

    private static void write(RegistryFriendlyByteBuf buf, Component c, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Component nested deeper than " + MAX_DEPTH);
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeByte(1);
            buf.writeUtf(t.getKey(), MAX_STR);
            Object[] args = t.getArgs();
            buf.writeVarInt(writeCount(args.length));
            for (Object a : args) writeArg(buf, a, depth);
        } else {
            // Any other contents is sent as a literal of its first text run; Minecraft's codec
            // keeps keybind, score, selector and NBT contents as their own types.
            String text = c.getContents() instanceof PlainTextContents p ? p.text()
                    : c.getContents().visit((s, t) -> Optional.of(t), Style.EMPTY).orElse("");
            buf.writeByte(0);
            buf.writeUtf(text, MAX_STR);
        }
        writeStyle(buf, c.getStyle(), depth);
        buf.writeVarInt(writeCount(c.getSiblings().size()));
        for (Component s : c.getSiblings()) write(buf, s, depth + 1);
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object a, int depth) {
        switch (a) {
            case Component c -> { buf.writeByte(0); write(buf, c, depth + 1); }
            case Integer i -> { buf.writeByte(2); buf.writeVarInt(i); }
            case Long l -> { buf.writeByte(3); buf.writeVarLong(l); }
            case Float f -> { buf.writeByte(4); buf.writeFloat(f); }
            case Double d -> { buf.writeByte(5); buf.writeDouble(d); }
            case null, default -> { buf.writeByte(1); buf.writeUtf(String.valueOf(a), MAX_STR); }
        }
    }

    private static void writeStyle(RegistryFriendlyByteBuf buf, Style s, int depth) {
        Identifier font = s.getFont() instanceof FontDescription.Resource r ? r.id() : null;
        int flags = (s.getColor() != null ? COLOR : 0) | (s.isBold() != null ? BOLD : 0)
                | (s.getInsertion() != null ? INSERTION : 0) | (font != null ? FONT : 0)
                | (s.getClickEvent() != null ? CLICK : 0) | (s.getHoverEvent() instanceof HoverEvent.ShowText ? HOVER : 0);
        buf.writeByte(flags);
        if (s.getColor() != null) buf.writeInt(s.getColor().getValue());
        if (s.isBold() != null) buf.writeBoolean(s.isBold());
        if (s.getInsertion() != null) buf.writeUtf(s.getInsertion(), MAX_STR);
        if (font != null) buf.writeUtf(font.toString(), MAX_STR);
        switch (s.getClickEvent()) {
            case null -> { }
            case ClickEvent.RunCommand e -> { buf.writeByte(0); buf.writeUtf(e.command(), MAX_STR); }
            case ClickEvent.SuggestCommand e -> { buf.writeByte(1); buf.writeUtf(e.command(), MAX_STR); }
            case ClickEvent.OpenUrl e -> { buf.writeByte(2); buf.writeUtf(e.uri().toString(), MAX_STR); }
            case ClickEvent.CopyToClipboard e -> { buf.writeByte(3); buf.writeUtf(e.value(), MAX_STR); }
            default -> throw new IllegalArgumentException("Unknown click event " + s.getClickEvent());
        }
        if (s.getHoverEvent() instanceof HoverEvent.ShowText t) write(buf, t.value(), depth + 1);
    }

    private static Component read(RegistryFriendlyByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalStateException("Component nested deeper than " + MAX_DEPTH);
        int kind = buf.readByte();
        MutableComponent c;
        if (kind == 0) {
            c = Component.literal(buf.readUtf(MAX_STR));
        } else if (kind == 1) {
            String key = buf.readUtf(MAX_STR);
            Object[] args = new Object[count(buf)];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf, depth);
            c = Component.translatable(key, args);
        } else {
            throw new IllegalStateException("Unknown component contents " + kind);
        }
        c.setStyle(readStyle(buf, depth));
        int n = count(buf);
        for (int i = 0; i < n; i++) c.append(read(buf, depth + 1));
        return c;
    }

    private static Object readArg(RegistryFriendlyByteBuf buf, int depth) {
        int tag = buf.readByte();
        return switch (tag) {
            case 0 -> read(buf, depth + 1);
            case 1 -> buf.readUtf(MAX_STR);
            case 2 -> buf.readVarInt();
            case 3 -> buf.readVarLong();
            case 4 -> buf.readFloat();
            case 5 -> buf.readDouble();
            default -> throw new IllegalStateException("Unknown argument tag " + tag);
        };
    }

    private static Style readStyle(RegistryFriendlyByteBuf buf, int depth) {
        int flags = buf.readByte();
        Style s = Style.EMPTY;
        if ((flags & COLOR) != 0) s = s.withColor(buf.readInt());
        if ((flags & BOLD) != 0) s = s.withBold(buf.readBoolean());
        if ((flags & INSERTION) != 0) s = s.withInsertion(buf.readUtf(MAX_STR));
        if ((flags & FONT) != 0) {
            Identifier id = Identifier.tryParse(buf.readUtf(MAX_STR));
            if (id == null) throw new IllegalStateException("Bad font id");
            s = s.withFont(new FontDescription.Resource(id));
        }
        if ((flags & CLICK) != 0) {
            int kind = buf.readByte();
            String v = buf.readUtf(MAX_STR);
            s = s.withClickEvent(switch (kind) {
                case 0 -> new ClickEvent.RunCommand(v);
                case 1 -> new ClickEvent.SuggestCommand(v);
                case 2 -> {
                    try {
                        yield new ClickEvent.OpenUrl(new URI(v));
                    } catch (Exception e) {
                        throw new IllegalStateException("Bad URL " + v);
                    }
                }
                case 3 -> new ClickEvent.CopyToClipboard(v);
                default -> throw new IllegalStateException("Unknown click event " + kind);
            });
        }
        if ((flags & HOVER) != 0) s = s.withHoverEvent(new HoverEvent.ShowText(read(buf, depth + 1)));
        return s;
    }

    private static int writeCount(int n) {
        if (n > MAX_LIST) throw new IllegalArgumentException("List of " + n + " (max " + MAX_LIST + ")");
        return n;
    }

    private static int count(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_LIST) throw new IllegalStateException("List of " + n + " (max " + MAX_LIST + ")");
        return n;
    }
}
