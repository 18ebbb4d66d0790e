// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a lang key with format args.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Resolved through Language.getInstance() at every visit. Format: %s, %N$s (1-based), %d (as %s)
 * and %%. A Component arg is visited with its style over this one's; other args use String.valueOf.
 * A malformed format, or one naming a missing arg, is shown as the raw text.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args.clone();
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args.clone(); }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().getOrDefault(key);
        for (Object part : parse(format)) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, style)
                    : consumer.accept(style, part instanceof String s ? s : String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** Literal runs (String) and args, in order; the whole format as one run when it is malformed. */
    private List<Object> parse(String format) {
        List<Object> out = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') {
                lit.append(c);
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            int index;
            if (j == i + 1 && j < format.length() && format.charAt(j) == '%') {
                lit.append('%');
                i = j;
                continue;
            } else if (j == i + 1 && j < format.length() && (format.charAt(j) == 's' || format.charAt(j) == 'd')) {
                index = next++;
            } else if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$'
                    && (format.charAt(j + 1) == 's' || format.charAt(j + 1) == 'd')) {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                j++;
            } else {
                return List.of(format);
            }
            if (index < 0 || index >= args.length) return List.of(format);
            if (!lit.isEmpty()) out.add(lit.toString());
            lit.setLength(0);
            Object arg = args[index];
            out.add(arg instanceof Component ? arg : String.valueOf(arg));
            i = j;
        }
        if (!lit.isEmpty() || out.isEmpty()) out.add(lit.toString());
        return out;
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.deepEquals(args, t.args);
    }

    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.deepHashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
