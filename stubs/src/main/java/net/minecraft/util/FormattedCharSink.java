// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink: receives styled code points one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** index is the char offset within the run; return false to stop. */
    boolean accept(int index, Style style, int codePoint);
}
