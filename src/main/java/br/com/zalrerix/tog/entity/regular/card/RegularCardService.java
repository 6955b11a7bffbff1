/*
 * Runs the server side of the card offered when a player faces a downed Regular. open checks the
 * interaction, records one Session per player with a random nonce and an expiry 20 seconds ahead,
 * and sends the offer. decide later consumes that session, matches the reply against it and, if
 * the player chose to spare, re-checks the entity and hands off to FloorTwoProgressionService.
 */
package br.com.zalrerix.tog.entity.regular.card;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoProgressionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RegularCardService {
    private static final long SESSION_MILLIS = 20_000L;
    /**
     * Keyed by player UUID, so each player has at most one open session and a new open replaces
     * the previous one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private RegularCardService() {
    }

    public static void open(ServerPlayer player, RegularEntity regular) {
        if (!validInteraction(player, regular)) {
            return;
        }
        final long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
        final UUID nonce = UUID.randomUUID();
        SESSIONS.put(player.m_20148_(), new Session(nonce, regular.m_20148_(), expiresAt));
        // get(0), get(1) and get(2) need at least three skills; RegularVerifier checks that each
        // position has exactly three.
        final List<ResourceLocation> skills = regular.regularPosition().skillIds();
        TogNetwork.sendRegularCard(player, new RegularCardOpenS2C(
                nonce,
                regular.m_20148_(),
                expiresAt,
                regular.regularPosition().id(),
                regular.regularVariant().id(),
                skills.get(0),
                skills.get(1),
                skills.get(2),
                regular.tournamentKills(),
                FloorTwoProgressionService.playerSquadSize(player, regular.battleId())
        ));
    }

    public static void decide(ServerPlayer player, RegularCardDecisionC2S request) {
        // The session is removed before any check, so each nonce can be answered once and even a
        // mismatched reply ends it.
        final Session session = SESSIONS.remove(player.m_20148_());
        if (session == null || !session.nonce().equals(request.nonce())
                || !session.entityId().equals(request.entityId())
                || System.currentTimeMillis() > session.expiresAt()) {
            reject(player);
            return;
        }
        // Declining to spare just ends the session, with no message to the player.
        if (!request.spare()) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
            reject(player);
            return;
        }
        // The Regular is looked up again by UUID and revalidated, because its state can differ
        // from when the card was opened.
        final Entity entity = level.m_8791_(request.entityId());
        if (!(entity instanceof RegularEntity regular) || !validInteraction(player, regular)
                || !FloorTwoProgressionService.spareForPlayer(player, regular)) {
            reject(player);
            return;
        }
        player.m_5661_(Component.m_237110_("message.tog_ascension.floor_two.spared", regular.m_5446_())
                .m_130940_(ChatFormatting.GREEN), false);
    }

    private static boolean validInteraction(ServerPlayer player, RegularEntity regular) {
        // All five conditions must hold; the same test guards open and again a spare decision,
        // including comparing m_20280_ against 36.0 and requiring the player to take part in the
        // Regular's battle.
        return player.m_9236_() == regular.m_9236_()
                && regular.m_6084_()
                && regular.isDowned()
                && player.m_20280_(regular) <= 36.0D
                && FloorTwoProgressionService.isParticipant(player, regular.battleId());
    }

    private static void reject(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.tog_ascension.floor_two.card_rejected")
                .m_130940_(ChatFormatting.RED), false);
    }

    private record Session(UUID nonce, UUID entityId, long expiresAt) {
    }
}
