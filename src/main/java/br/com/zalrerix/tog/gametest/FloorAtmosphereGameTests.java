/*
 * Checks atmosphere-specific floor contracts in four independent tests. Two take the Floor Two and
 * Floor Three blueprint verdicts and then hold the planned block count and required chunk count to
 * fixed limits. One inspects the loaded Floor Two level's dimension type, and one pairs the
 * preload verifier with the server's preload suppression check. Each test returns right after its
 * first failure, so later checks never run on a state already known to be bad.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorLoadingVerifier;
import br.com.zalrerix.tog.tower.floor.TowerFloorPreloadService;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeBlueprintVerifier;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprintVerifier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Declares executable contracts for atmosphere-specific floor structures.
 *
 * <p>GameTests are intentionally narrow and defer most state inspection to
 * runtime verifiers.</p>
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorAtmosphereGameTests {
    private FloorAtmosphereGameTests() {
    }

    /**
     * Confirms the Floor Two blueprint respects its bounds, essentials and placement budget.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void floorTwoBlueprintRespectsBoundsEssentialsAndBudget(GameTestHelper helper) {
        FloorTwoBlueprintVerifier.Verification verification = FloorTwoBlueprintVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor Two blueprint contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        // The budget and chunk checks only see a blueprint the verifier already accepted, and a
        // planned count of exactly 800,000 still passes.
        if (verification.plannedBlocks() > 800_000L) {
            helper.m_177284_("Floor Two planned placement budget was not enforced");
            return;
        }
        // Equality demands exactly 784 chunks, the 28 by 28 rectangle, so one chunk too many or
        // too few fails just as a budget overrun would.
        if (verification.requiredChunks() != 28 * 28) {
            helper.m_177284_("Floor Two did not resolve its exact chunk rectangle");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Verifies that Floor Two uses the vanilla Overworld sky and lighting.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void floorTwoUsesVanillaPlainsLightingAndSky(GameTestHelper helper) {
        // The level is looked up by the Floor Two key on the helper's server. A null result means
        // it is not loaded, and it is checked before any dimension-type access.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(TowerFloorKeys.FLOOR_TWO);
        if (level == null) {
            helper.m_177284_("Floor Two dimension did not load");
            return;
        }
        // Both conditions must hold: the boolean flag read first, and a location equal to
        // minecraft:overworld; either one failing fails the test.
        if (!level.m_6042_().f_223549_()
                || !new ResourceLocation("minecraft", "overworld").equals(level.m_6042_().f_63837_())) {
            helper.m_177284_("Floor Two is not using the vanilla Overworld sky and lighting contract");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Confirms the Floor Three blueprint respects its bounds, essentials and placement budget.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void floorThreeBlueprintRespectsBoundsEssentialsAndBudget(GameTestHelper helper) {
        FloorThreeBlueprintVerifier.Verification verification = FloorThreeBlueprintVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor Three blueprint contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        // Floor Three's limits are much smaller than Floor Two's: at most 190,000 planned blocks
        // and exactly 10 by 10, that is 100, chunks.
        if (verification.plannedBlocks() > 190_000L) {
            helper.m_177284_("Floor Three planned placement budget was not enforced");
            return;
        }
        if (verification.requiredChunks() != 10 * 10) {
            helper.m_177284_("Floor Three did not resolve its exact chunk rectangle");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Checks preload progress accounting and that GameTest servers suppress physical preloading.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void floorPreloadProgressIsMonotonicBoundedAndSuppressedInGameTests(GameTestHelper helper) {
        TowerFloorLoadingVerifier.Verification verification = TowerFloorLoadingVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor preload contract failed: " + String.join(", ", verification.failures()));
            return;
        }
        // suppressPhysicalPreload must return true for this server, because false means startup
        // preloading would touch the three physical floor dimensions during the test run.
        if (!TowerFloorPreloadService.suppressPhysicalPreload(helper.m_177100_().m_7654_())) {
            helper.m_177284_("GameTest server would mutate the three physical floor dimensions at startup");
            return;
        }
        helper.m_177412_();
    }
}
