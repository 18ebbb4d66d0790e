// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionProvider: the values an
// argument offers for the given source.
package com.mojang.brigadier.suggestion;

import java.util.List;

public interface SuggestionProvider<S> {
    List<String> values(S source);
}
