/*
 * Forces progression changes to disk right after they are made by saving every player's data and
 * then the overworld's saved data storage, on the server thread only. A call from another thread
 * is queued onto the server thread and reports false at once. A failure in either save is caught
 * so the other still runs, then logged and shown to the player at most once until a later flush
 * succeeds.
 */
package br.com.zalrerix.tog.character;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Explicit durability boundary for Tower Ascension's authoritative progression writes. */
public final class TowerCheckpointService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TowerCheckpointService.class);
    /**
     * Players who have already been shown the failure message; an entry is removed after that
     * player's next successful flush, so a new failure warns again.
     */
    private static final Set<UUID> WARNED_PLAYERS = ConcurrentHashMap.newKeySet();

    private TowerCheckpointService() {
    }

    /** Flushes all player data and the overworld's saved data storage. */
    public static boolean flushAfterMutation(ServerPlayer player) {
        var server = player.f_8924_;
        if (!server.m_18695_()) {
            LOGGER.error(
                    "Tower checkpoint for {} was requested outside the server thread; scheduling a safe flush.",
                    player.m_36316_().getName());
            // Returns false here even though the queued flush may later succeed, so callers cannot
            // read false as a definite failure.
            server.execute(() -> flushAfterMutation(player));
            return false;
        }
        // The first exception is kept and any later one is attached as suppressed, so both the
        // player-data save and the storage save are attempted even if one throws.
        RuntimeException failure = null;
        try {
            server.m_6846_().m_11302_();
        } catch (RuntimeException exception) {
            failure = exception;
        }
        try {
            server.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            } else if (failure != exception) {
                failure.addSuppressed(exception);
            }
        }
        if (failure == null) {
            WARNED_PLAYERS.remove(player.m_20148_());
            return true;
        }
        LOGGER.error("Tower checkpoint flush failed for {}. The in-memory transaction remains active.",
                player.m_36316_().getName(), failure);
        // Set.add returns false for a player already warned, so the red chat message is sent once
        // per run of consecutive failures.
        if (player.f_8906_ != null && WARNED_PLAYERS.add(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.checkpoint.persistence_failed")
                    .m_130940_(ChatFormatting.RED), false);
        }
        return false;
    }

    /**
     * Forgets every warning, so each player can be warned again on the next failure.
     */
    public static void clearWarnings() {
        WARNED_PLAYERS.clear();
    }
}
