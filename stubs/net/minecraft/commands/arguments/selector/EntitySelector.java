// Plain stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: not the class itself; only what this mod uses.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: a name, a UUID, or one of @s, @p, @r, @a. */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));
    private static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.selector.not_allowed"));
    @Nullable private final String playerName;
    @Nullable private final UUID uuid;
    private final char kind; // 's', 'p', 'r', 'a', or 0 for a name/UUID

    /**
     * Minecraft's selector also carries a result limit, filters, a range and a sort order; this
     * stub keeps only a name, a UUID or a selector letter.
     */
    public EntitySelector(@Nullable String playerName, @Nullable UUID uuid, char kind) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.kind = kind;
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException { // findSinglePlayer
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) throw NO_PLAYERS.create();
        return players.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException { // findPlayers
        if (kind != 0 && !source.m_6761_(2)) throw NOT_ALLOWED.create();
        List<ServerPlayer> all = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.m_81373_() instanceof ServerPlayer p) out.add(p); }
            case 'a' -> out.addAll(all);
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(ThreadLocalRandom.current().nextInt(all.size()))); }
            case 'p' -> { // nearest player in the source's level
                ServerPlayer best = null;
                double bestDistance = Double.MAX_VALUE;
                for (ServerPlayer p : all) {
                    if (p.m_9236_() != source.m_81372_()) continue;
                    double d = p.m_20182_().m_82557_(source.m_81371_());
                    if (d < bestDistance) { bestDistance = d; best = p; }
                }
                if (best != null) out.add(best);
            }
            default -> {
                ServerPlayer p = uuid != null ? source.m_81377_().m_6846_().m_11259_(uuid) : source.m_81377_().m_6846_().m_11255_(playerName);
                if (p != null) out.add(p);
            }
        }
        return out;
    }
}
