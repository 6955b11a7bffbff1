/*
 * Callback for a Floor One transfer, where ready is a pre-check that defaults to true and transfer
 * does the move and reports success.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface FloorOneTransferHook {

    default boolean ready(ServerPlayer player, GlobalPos sourceGate, ServerLevel floorOne) {
        return true;
    }

    boolean transfer(ServerPlayer player, GlobalPos sourceGate, ServerLevel floorOne);
}
