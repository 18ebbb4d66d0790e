// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a literal word or an argument in
// a command tree; an argument offers completions through its suggestion provider.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public final class CommandNode<S> {
    private final String name;
    private final SuggestionProvider<S> suggestions; // null for a literal
    private final List<CommandNode<S>> children = new ArrayList<>();

    private CommandNode(String name, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.suggestions = suggestions;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null);
    }

    /** Adds (or finds) a literal child and returns it. */
    public CommandNode<S> literal(String word) {
        for (CommandNode<S> c : children) if (c.suggestions == null && c.name.equals(word)) return c;
        CommandNode<S> c = new CommandNode<>(word, null);
        children.add(c);
        return c;
    }

    /** Adds an argument child and returns it. */
    public CommandNode<S> argument(String name, SuggestionProvider<S> suggestions) {
        CommandNode<S> c = new CommandNode<>(name, suggestions);
        children.add(c);
        return c;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return suggestions == null;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }
}
