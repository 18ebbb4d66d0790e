// Stand-in for Brigadier's com.mojang.brigadier.ParseResults: how far the input matched the tree:
// the node reached by the finished words and the word still being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;

public final class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandNode<S> node; // null when a finished word matched nothing
    private final int wordStart;

    ParseResults(String input, S source, CommandNode<S> node, int wordStart) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.wordStart = wordStart;
    }

    public String getInput() { return input; }
    public S getSource() { return source; }
    CommandNode<S> node() { return node; }
    int wordStart() { return wordStart; }
}
