/*
 * Chooses the block state for each blueprint element at a coordinate, and lists the blocks the
 * gate counts as its own. Most elements draw a 0–99 roll from the blueprint's hash of seed and
 * position, so the same seed gives the same blocks at the same spot. Some elements are fixed
 * blocks or follow coordinate patterns.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class SelectionGatePalette {

    /**
     * Holds every block resolve can return except the one used for NONE and CLEAR, plus f_152594_
     * and f_50080_, which resolve never returns. A block added to resolve needs adding here for
     * isOwnedMaterial to match it.
     */
    private static final Set<Block> OWNED_MATERIALS = Set.of(
            Blocks.f_152589_, Blocks.f_152594_, Blocks.f_152559_,
            Blocks.f_152595_, Blocks.f_152593_, Blocks.f_50735_,
            Blocks.f_50736_, Blocks.f_50737_, Blocks.f_50138_,
            Blocks.f_152597_, Blocks.f_50379_, Blocks.f_50378_,
            Blocks.f_50386_, Blocks.f_152507_, Blocks.f_152575_,
            Blocks.f_50080_, Blocks.f_50723_, Blocks.f_152498_,
            Blocks.f_50706_, Blocks.f_50074_, Blocks.f_50505_,
            Blocks.f_50721_, Blocks.f_50273_, Blocks.f_50209_
    );

    private SelectionGatePalette() {
    }

    static BlockState resolve(SelectionGateBlueprint.Element element, long seed, int x, int y, int z) {
        long hash = SelectionGateBlueprint.coordinateHash(seed, x, y, z);
        // floorMod keeps the roll in 0..99 even for negative hashes, so each threshold below is a
        // cumulative percentage.
        int roll = (int) Math.floorMod(hash, 100L);
        // With no default, a new Element constant will not compile until it has a case here.
        return switch (element) {
            case NONE, CLEAR -> Blocks.f_50016_.m_49966_();
            case BLACK_FILL -> Blocks.f_50505_.m_49966_();
            case FOUNDATION -> roll < 45
                    ? Blocks.f_50138_.m_49966_()
                    : roll < 78
                    ? Blocks.f_152597_.m_49966_()
                    : Blocks.f_152589_.m_49966_();
            // Rolls 0–45 give f_152589_, 46–77 f_152559_, 78–95 f_50735_ and 96–99 f_152593_, a
            // split of 46/32/18/4 percent.
            case BODY -> roll < 46
                    ? Blocks.f_152589_.m_49966_()
                    : roll < 78
                    ? Blocks.f_152559_.m_49966_()
                    : roll < 96
                    ? Blocks.f_50735_.m_49966_()
                    : Blocks.f_152593_.m_49966_();
            case BUTTRESS -> roll < 58
                    ? Blocks.f_50735_.m_49966_()
                    : roll < 88
                    ? Blocks.f_152589_.m_49966_()
                    : Blocks.f_50737_.m_49966_();
            case RING -> roll < 64
                    ? Blocks.f_50735_.m_49966_()
                    : roll < 94
                    ? Blocks.f_152559_.m_49966_()
                    : Blocks.f_50736_.m_49966_();
            case RING_ACCENT -> roll < 52
                    ? Blocks.f_152507_.m_49966_()
                    : roll < 88
                    ? Blocks.f_50379_.m_49966_()
                    : Blocks.f_50706_.m_49966_();
            // Lamp coordinates override the roll whatever the seed.
            case SHINSOO -> isLampCoordinate(x, y, z)
                    ? Blocks.f_50386_.m_49966_()
                    : roll < 48
                    ? Blocks.f_50378_.m_49966_()
                    : roll < 78
                    ? Blocks.f_152507_.m_49966_()
                    : Blocks.f_152575_.m_49966_();
            // Ignores the seed and z: f_50723_ goes wherever x + y is a multiple of 9, e.g. (4, 5)
            // or (-2, 11).
            case PORTAL -> Math.floorMod(x + y, 9) == 0
                    ? Blocks.f_50723_.m_49966_()
                    : Blocks.f_152498_.m_49966_();
            case GOLD_DETAIL -> roll < 82
                    ? Blocks.f_50706_.m_49966_()
                    : Blocks.f_50074_.m_49966_();
            case CROWN -> roll < 60
                    ? Blocks.f_152593_.m_49966_()
                    : roll < 90
                    ? Blocks.f_50735_.m_49966_()
                    : Blocks.f_152507_.m_49966_();
            case CROWN_BEACON_BASE -> Blocks.f_50721_.m_49966_();
            case CROWN_BEACON -> Blocks.f_50273_.m_49966_();
            case CROWN_BEACON_GLASS -> Blocks.f_50209_.m_49966_();
        };
    }

    static boolean isOwnedMaterial(Block block) {
        // Only the block is compared, so any state of a listed block matches.
        return OWNED_MATERIALS.contains(block);
    }

    private static boolean isLampCoordinate(int x, int y, int z) {
        // Matches every Y that is a multiple of 12, negatives such as -12 included, or any column
        // where |x| + |z| is a multiple of 23, e.g. x = 10, z = -13.
        return Math.floorMod(y, 12) == 0 || Math.floorMod(Math.abs(x) + Math.abs(z), 23) == 0;
    }
}
