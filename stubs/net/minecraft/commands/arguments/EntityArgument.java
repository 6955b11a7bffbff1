// Plain stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: not the class itself; only what this mod uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A single-player target: a player name, a UUID, @s, @p or @r. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(Component.m_237115_("argument.player.toomany"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.player.entities"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.selector.unknown"));

    private EntityArgument() {}

    public static EntityArgument m_91466_() { return new EntityArgument(); } // player

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { // getPlayer
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            switch (kind) {
                // Bracketed selector options are not parsed here, unlike Minecraft: the cursor
                // stops right after the letter, so any "[...]" stays unread.
                case 's', 'p', 'r' -> { return new EntitySelector(null, null, kind); }
                case 'a' -> { reader.setCursor(start); throw TOO_MANY.createWithContext(reader); }
                case 'e' -> { reader.setCursor(start); throw ONLY_PLAYERS.createWithContext(reader); }
                default -> { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader); }
            }
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Minecraft reads a possibly quoted string here and rejects an empty name or one over 16
        // characters; this stub takes everything up to the next space and accepts any text that is
        // not a UUID as a name.
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new EntitySelector(null, UUID.fromString(text), (char) 0);
        } catch (IllegalArgumentException notUuid) {
            return new EntitySelector(text, null, (char) 0);
        }
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(List.of("@p", "@r", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider provider) candidates.addAll(provider.m_5982_());
        return SharedSuggestionProvider.m_82981_(candidates.stream(), builder);
    }
}
