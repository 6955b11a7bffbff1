/*
 * Turns fixed offsets from the floor-one arena anchor into world positions for the ball test, and
 * tests whether a position lies in the aquarium's vertical cylinder. The anchor is read again on
 * each call, so results follow any change to it.
 */
package br.com.zalrerix.tog.tower.floor.one.test;

import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class FloorOneBallTestLayout {
    public static final int AQUARIUM_RADIUS = 17;
    public static final int AQUARIUM_MIN_Y = 3;
    public static final int AQUARIUM_MAX_Y = 31;

    private static final BlockPos TEST_ENTRY_LOCAL = new BlockPos(14, 10, 0);
    private static final BlockPos TEST_BALL_LOCAL = new BlockPos(0, 13, 0);

    private FloorOneBallTestLayout() {
    }

    public static Vec3 testEntry() {
        return Vec3.m_82512_(FloorOneArenaSavedData.anchor().m_121955_(TEST_ENTRY_LOCAL));
    }

    public static Vec3 testBall() {
        return Vec3.m_82512_(FloorOneArenaSavedData.anchor().m_121955_(TEST_BALL_LOCAL));
    }

    public static Vec3 checkpoint() {
        BlockPos anchor = FloorOneArenaSavedData.anchor();
        // The checkpoint lies 2 blocks up and 37 blocks toward negative z from the anchor, which
        // is 20 blocks past the aquarium radius of 17.
        BlockPos checkpoint = anchor.m_7918_(0, 2, -(AQUARIUM_RADIUS + 20));
        return Vec3.m_82512_(checkpoint);
    }

    /**
     * Compares squared horizontal distance with the squared radius to avoid a square root: radius
     * 17 allows dx² + dz² up to 289. The height band is inclusive and adds 1.0 at the top. With an
     * anchor at y 64, it covers y 67 to 96.
     */
    public static boolean insideAquarium(Vec3 position) {
        double dx = position.f_82479_ - Vec3.m_82512_(FloorOneArenaSavedData.anchor()).f_82479_;
        double dz = position.f_82481_ - Vec3.m_82512_(FloorOneArenaSavedData.anchor()).f_82481_;
        double minY = FloorOneArenaSavedData.anchor().m_123342_() + AQUARIUM_MIN_Y;
        double maxY = FloorOneArenaSavedData.anchor().m_123342_() + AQUARIUM_MAX_Y + 1.0;
        return dx * dx + dz * dz <= AQUARIUM_RADIUS * AQUARIUM_RADIUS
            && position.f_82480_ >= minY
            && position.f_82480_ <= maxY;
    }
}
