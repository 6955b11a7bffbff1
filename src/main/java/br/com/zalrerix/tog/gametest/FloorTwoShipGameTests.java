/*
 * Runs the Floor Two ship interlude verifier once; it fails with the verifier's failures joined by
 * commas, and otherwise reports success.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipVerifier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Declares the Floor Two ship interlude contract.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorTwoShipGameTests {
    private FloorTwoShipGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void shipInterludeIsRestartSafeBoundedAndRetryGated(GameTestHelper helper) {
        FloorTwoShipVerifier.Verification verification = FloorTwoShipVerifier.verify();
        // Any failure makes the test return before the success call, so one run never reaches both
        // calls.
        if (!verification.valid()) {
            helper.m_177284_("Floor Two ship interlude contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }
}
