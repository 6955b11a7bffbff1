/*
 * A game test that builds the Regular City hub in its own dimension and checks the result. It
 * fetches the REGULAR_CITY level from the test server and chains three steps on the helper. The
 * first step requires a valid external castle in the blueprint and a successful
 * RegularCityBuilder.ensureReady. The second drives RegularCityBuilder.tick, and the third
 * requires the builder phase READY and Headon's dais block. When the phase is not READY,
 * describeMismatch turns each conflict sample into a desired-versus-actual line for the failure
 * message.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.tower.city.RegularCityBlueprint;
import br.com.zalrerix.tog.tower.city.RegularCityBuilder;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class RegularCityGameTests {
    private RegularCityGameTests() {}

    @GameTest(m_177046_ = "empty", m_177043_ = "d062_city", m_177042_ = 520)
    public static void regularCityCenterBuildsWithoutPreflightConflict(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel city = server.m_129880_(TowerFloorKeys.REGULAR_CITY);
        // Checked before the sequence is queued, because describeMismatch and the dais check both
        // read blocks from this level.
        if (city == null) {
            helper.m_177284_("Regular City dimension is unavailable");
            return;
        }
        // Start the build, tick the builder for 440 ticks, then check the result.
        helper.m_177425_().m_177562_(() -> {
            // The castle check short-circuits, so ensureReady is never called for a blueprint
            // whose external castle is invalid.
            if (!RegularCityBlueprint.instance().externalCastleValid() || !RegularCityBuilder.ensureReady(server)) {
                helper.m_177284_("Regular City could not start its audited build transaction");
            }
        }).m_177559_(440, () -> RegularCityBuilder.tick(server)).m_177562_(() -> {
            // Conflict samples are formatted only when the phase is not READY, so their extra
            // block reads happen only on failure.
            if (RegularCityBuilder.status(server).phase() != FloorBuildPhase.READY) {
                String sampleDetails = RegularCityBuilder.status(server).conflictSamples().stream()
                        .map(sample -> describeMismatch(city, sample)).toList().toString();
                helper.m_177284_("Regular City did not reach READY: "
                        + RegularCityBuilder.status(server).detail() + " samples=" + sampleDetails);
            }
            if (!city.m_8055_(RegularCityBlueprint.HEADON.m_7495_()).m_60713_(Blocks.f_50074_)) {
                helper.m_177284_("Headon's central dais was not materialized");
            }
        }).m_177543_();
    }

    /**
     * Formats one conflict sample as its world position, the blueprint's desired state there and
     * the level's current state, so a failure shows exactly which block differs.
     */
    private static String describeMismatch(ServerLevel city, BlockPos worldPosition) {
        // Conflict samples are world positions, while desiredStateAt takes coordinates relative to
        // BUILD_ANCHOR, so the position is shifted by the anchor first.
        BlockPos relative = worldPosition.m_121996_(RegularCityBlueprint.BUILD_ANCHOR);
        return worldPosition + " desired=" + RegularCityBlueprint.instance().desiredStateAt(
                relative.m_123341_(), relative.m_123342_(), relative.m_123343_()) + " actual=" + city.m_8055_(worldPosition);
    }
}
