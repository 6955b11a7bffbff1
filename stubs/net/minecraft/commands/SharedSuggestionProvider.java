// Plain stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: not the class itself; only what this mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> m_5982_(); // getOnlinePlayerNames

    /** Suggests each candidate that the typed remainder starts, or starts one of its '_'/'.'/'/'-separated parts. */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) { // suggest
        String typed = builder.getRemainingLowerCase();
        candidates.filter(c -> m_82949_(typed, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static boolean m_82949_(String typed, String candidate) { // matchesSubStr
        for (int i = 0; i <= candidate.length(); i++) {
            if (candidate.startsWith(typed, i)) return true;
            int next = -1;
            for (int j = i; j < candidate.length(); j++) {
                char c = candidate.charAt(j);
                // This also splits on '.', '/' and ':'; Minecraft splits on '_' only.
                if (c == '_' || c == '.' || c == '/' || c == ':') { next = j; break; }
            }
            if (next < 0) return false;
            i = next;
        }
        return false;
    }
}
