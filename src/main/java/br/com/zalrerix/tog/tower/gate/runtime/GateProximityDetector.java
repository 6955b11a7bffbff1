/*
 * Every tenth server tick, as driven by GateRuntime, this scans online players for a registered
 * gate anchor within eight blocks and tries to pull each player it finds into the floor-one level.
 * Each pull must pass three checks in order: the installed transfer hook's readiness check, the
 * player service's authorization, and then the hook's transfer itself. A transfer that is rejected
 * or throws is reported to the player and logged, and the scan moves on to the next player.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GateProximityDetector {

    /**
     * Search radius in blocks around an anchor; it is also passed to authorizeGatePull, so both
     * checks use the same distance.
     */
    static final double PORTAL_RADIUS_BLOCKS = 8.0D;
    static final int CHECK_INTERVAL_TICKS = 10;

    private static final Logger LOGGER = LoggerFactory.getLogger(GateProximityDetector.class);

    private GateProximityDetector() {
    }

    /**
     * Does nothing until a transfer hook is installed for this server, or while the floor-one
     * level lookup yields null.
     */
    static void tick(MinecraftServer server) {
        if (!FloorOneTransferHooks.isInstalled(server)) {
            return;
        }
        ServerLevel floorOne = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        if (floorOne == null) {
            return;
        }
        GateAnchorSavedData anchors = GateAnchorSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            anchors.findNearest(player, PORTAL_RADIUS_BLOCKS)
                    .ifPresent(anchor -> attemptTransfer(server, floorOne, player, anchor));
        }
    }

    private static void attemptTransfer(
            MinecraftServer server,
            ServerLevel floorOne,
            ServerPlayer player,
            GateAnchor anchor
    ) {
        GlobalPos portal = anchor.globalPortal();
        if (!FloorOneTransferHooks.ready(server, player, portal, floorOne)) {
            return;
        }

        if (!TowerPlayerService.authorizeGatePull(player, portal, PORTAL_RADIUS_BLOCKS)) {
            return;
        }

        // Exceptions are caught per player, so one failing transfer does not stop the loop for the
        // remaining players.
        try {
            if (!FloorOneTransferHooks.invoke(server, player, portal, floorOne)) {
                player.m_5661_(
                        Component.m_237115_("message.tog_ascension.entry.transfer_failed"),
                        true
                );
                LOGGER.error(
                        "Floor One transfer callback rejected an already authorized pull for player {}.",
                        player.m_20148_()
                );
            }
        } catch (RuntimeException exception) {
            player.m_5661_(
                    Component.m_237115_("message.tog_ascension.entry.transfer_failed"),
                    true
            );
            LOGGER.error(
                    "Floor One transfer callback failed for player {}.",
                    player.m_20148_(),
                    exception
            );
        }
    }
}
