// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: a command tree that parses typed
// input word by word and completes the word being typed from the literals and argument
// suggestions under the node the finished words reached.
package com.mojang.brigadier;

import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    public CommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String input, S source) {
        CommandNode<S> node = root;
        int start = 0;
        // Splits at every space; quotes are not honoured as in Brigadier.
        for (int space = input.indexOf(' '); space >= 0 && node != null; space = input.indexOf(' ', start)) {
            node = child(node, input.substring(start, space));
            start = space + 1;
        }
        return new ParseResults<>(input, source, node, start);
    }

    private CommandNode<S> child(CommandNode<S> node, String word) {
        for (CommandNode<S> c : node.getChildren()) if (c.isLiteral() && c.getName().equals(word)) return c;
        // Any non-empty word takes the first argument child whatever its type, where Brigadier
        // parses it with the argument's type.
        for (CommandNode<S> c : node.getChildren()) if (!c.isLiteral() && !word.isEmpty()) return c;
        return null;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestion> out = new ArrayList<>();
        if (parse.node() != null) {
            String typed = parse.getInput().substring(parse.wordStart()).toLowerCase(Locale.ROOT);
            for (CommandNode<S> c : parse.node().getChildren()) {
                List<String> values = c.isLiteral() ? List.of(c.getName()) : c.getSuggestions().values(parse.getSource());
                for (String v : values)
                    if (v.toLowerCase(Locale.ROOT).startsWith(typed)) out.add(new Suggestion(parse.wordStart(), v));
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(out));
    }
}
