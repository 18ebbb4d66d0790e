// Stand-in for Minecraft's net.minecraft.client.gui.Font: text measuring and wrapping with a fixed advance per code point.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Every code point advances {@link #advance(int)} pixels: 4 for a space, 6 for anything else. */
public class Font {
    public final int lineHeight = 9;

    public Font() {
    }

    /** Host: the advance of one code point, the same for measuring and drawing. */
    public static int advance(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int width(String text) {
        return text == null ? 0 : text.codePoints().map(Font::advance).sum();
    }

    public int width(FormattedText text) {
        int[] w = {0};
        text.visit((style, s) -> {
            w[0] += width(s);
            return Optional.empty();
        }, Style.EMPTY);
        return w[0];
    }

    public int width(FormattedCharSequence seq) {
        int[] w = {0};
        seq.accept((i, style, cp) -> {
            w[0] += advance(cp);
            return true;
        });
        return w[0];
    }

    /**
     * Word wrap: breaks at the last space of the line (dropping that space), else before the code
     * point that overflows (a line holds at least one code point); '\n' always ends a line. An
     * empty text gives one empty line. Styles are kept.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0, width = 0, space = -1;
        for (int i = 0; i < cps.size(); i++) {
            int cp = cps.get(i);
            if (cp == '\n') {
                lines.add(line(cps, styles, start, i));
                start = i + 1;
                width = 0;
                space = -1;
                continue;
            }
            width += advance(cp);
            if (width > maxWidth && i > start) {
                // An overflowing space ends the line and is dropped; else break at the last space, else here.
                int end = cp == ' ' || space <= start ? i : space;
                lines.add(line(cps, styles, start, end));
                start = cp == ' ' ? i + 1 : end == space ? space + 1 : i;
                space = -1;
                width = 0;
                for (int j = start; j <= i; j++) {
                    width += advance(cps.get(j));
                    if (cps.get(j) == ' ') space = j;
                }
            } else if (cp == ' ') {
                space = i;
            }
        }
        lines.add(line(cps, styles, start, cps.size()));
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from && !styles.get(i).equals(styles.get(i - 1))) {
                runs.add(FormattedCharSequence.forward(sb.toString(), styles.get(i - 1)));
                sb.setLength(0);
            }
            sb.appendCodePoint(cps.get(i));
        }
        if (!sb.isEmpty()) runs.add(FormattedCharSequence.forward(sb.toString(), styles.get(to - 1)));
        return FormattedCharSequence.composite(runs);
    }

    /** The longest prefix (tail = false) or suffix (tail = true) that fits in width. */
    public String plainSubstrByWidth(String text, int width, boolean tail) {
        int[] cps = text.codePoints().toArray();
        int w = 0, n = 0;
        while (n < cps.length) {
            int a = advance(cps[tail ? cps.length - 1 - n : n]);
            if (w + a > width) break;
            w += a;
            n++;
        }
        return tail ? new String(cps, cps.length - n, n) : new String(cps, 0, n);
    }

    /** The styled prefix of text that fits in width. */
    public FormattedText substrByWidth(FormattedText text, int width) {
        List<FormattedText> parts = new ArrayList<>();
        int[] left = {width};
        text.visit((style, s) -> {
            String fit = plainSubstrByWidth(s, left[0], false);
            if (!fit.isEmpty()) parts.add(FormattedText.of(fit, style));
            left[0] -= width(fit);
            return fit.length() < s.length() ? Optional.of(true) : Optional.empty();
        }, Style.EMPTY);
        return FormattedText.composite(parts);
    }
}
