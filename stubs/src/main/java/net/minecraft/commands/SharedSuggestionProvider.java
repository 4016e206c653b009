// Stand-in for Minecraft's SharedSuggestionProvider: suggests the strings that start with what was typed.
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        for (String value : values) {
            // Prefix match only; Minecraft's also matches at each word after an underscore.
            if (value.toLowerCase(java.util.Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }
}
