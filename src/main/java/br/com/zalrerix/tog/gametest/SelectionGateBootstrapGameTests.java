/*
 * Game tests that run the Selection Gate verifiers and turn their results into a pass or a fail.
 * They cover the singleton gate at a fixed origin, migration of a legacy gate with the same UUID,
 * and bounded overwrite at runtime. Each test calls one verifier, joins its failure list with
 * commas into a single report, and returns early on failure.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.tower.gate.SelectionGatePlacementVerifier;
import br.com.zalrerix.tog.tower.gate.runtime.SelectionGateBootstrapVerifier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered in tog_ascension with unprefixed template names, so "empty" resolves as written.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class SelectionGateBootstrapGameTests {
    private SelectionGateBootstrapGameTests() {
    }

    /**
     * Needs no world input, because the verifier checks the canonical singleton on its own.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void fixedOriginGateIsDeterministicAndGloballyUnique(GameTestHelper helper) {
        SelectionGateBootstrapVerifier.Verification verification =
                SelectionGateBootstrapVerifier.verifyCanonicalSingleton();
        if (!verification.valid()) {
            helper.m_177284_("Selection Gate singleton contract failed: " + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void realLegacyGateMigratesToOriginWithSameUuidAndNoDuplicate(GameTestHelper helper) {
        SelectionGateBootstrapVerifier.Verification verification =
                SelectionGateBootstrapVerifier.verifyRealLegacyMigration();
        if (!verification.valid()) {
            helper.m_177284_("Selection Gate real-save migration contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    /**
     * Unlike the two tests above, this verifier is given the helper's level and a position derived
     * from BlockPos.f_121853_, so it checks the live test area. Its annotation sets 40 where the
     * other tests set 20.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void gateOverwriteIsBoundedAuthoritativeDropFreeAndMigrationSafe(GameTestHelper helper) {
        SelectionGatePlacementVerifier.Verification verification =
                SelectionGatePlacementVerifier.verifyRuntime(helper.m_177100_(), helper.m_177449_(BlockPos.f_121853_));
        if (!verification.valid()) {
            helper.m_177284_("Selection Gate overwrite contract failed: " + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }
}
