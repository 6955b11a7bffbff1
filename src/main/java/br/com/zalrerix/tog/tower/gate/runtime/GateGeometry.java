/*
 * Fixed placement math for a Selection Gate: the anchor under a commanding player, the portal
 * offset from an anchor, facing normalization and a build-height check for bounds.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class GateGeometry {

    public static final int PORTAL_FORWARD_OFFSET = 65;
    public static final int PORTAL_Y_OFFSET = 3;

    private GateGeometry() {}

    /** Command anchor policy: the block below the player's foot block. */
    public static BlockPos anchorBelow(ServerPlayer player) {
        return player.m_20183_().m_7495_().m_7949_();
    }

    public static BlockPos portalFor(BlockPos anchor, Direction entranceFacing) {
        // The portal lies PORTAL_FORWARD_OFFSET blocks along the facing and PORTAL_Y_OFFSET blocks
        // up. For example, anchor (0, 64, 0) facing NORTH gives the portal (0, 67, -65).
        return anchor.m_5484_(horizontal(entranceFacing), PORTAL_FORWARD_OFFSET)
                .m_6630_(PORTAL_Y_OFFSET)
                .m_7949_();
    }

    public static Direction horizontal(Direction direction) {
        // Null or vertical directions become NORTH, so every derived offset stays horizontal.
        return direction == null || !direction.m_122434_().m_122479_()
                ? Direction.NORTH
                : direction;
    }

    public static boolean fitsBuildHeight(ServerLevel level, GateBounds bounds) {
        // The lower limit is inclusive and the upper limit exclusive, so bounds whose maximum y
        // equals the level's upper limit fail.
        return bounds.min().m_123342_() >= level.m_141937_()
                && bounds.max().m_123342_() < level.m_151558_();
    }
}
