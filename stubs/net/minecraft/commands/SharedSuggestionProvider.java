// Stand-in for Minecraft (the host): suggests the given words that start with what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;

public interface SharedSuggestionProvider {

    static Suggestions suggest(Iterable<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(word);
            }
        }
        return builder.build();
    }
}
