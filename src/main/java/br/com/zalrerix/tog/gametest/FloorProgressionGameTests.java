/*
 * Runs sequencing contracts across floors in two tests. The first calls five verifiers in a fixed
 * order and fails at the first one that reports a problem. The second returns the player campaign
 * progression verifier's verdict. Failures from each verifier are joined into the failure message.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.character.TowerPlayerProgressionVerifier;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeProgressionVerifier;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoProgressionVerifier;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooBarrierVerifier;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueVerifier;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToeVerifier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Declares sequencing and completion contracts across multiple destinations.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorProgressionGameTests {
    private FloorProgressionGameTests() {
    }

    /**
     * Runs the Floor Two progression, Shinsoo barrier, Khun game and dialogue
     * verifiers, then the Floor Three progression verifier, stopping at the first failure.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void floorRoutesAreOrderedOwnedPersistentAndBounded(GameTestHelper helper) {
        // Floor Two's progression is checked first. A failure here means the barrier, Khun game,
        // dialogue and Floor Three verifiers never run, so only the earliest broken contract is
        // reported.
        FloorTwoProgressionVerifier.Verification floorTwo = FloorTwoProgressionVerifier.verify();
        if (!floorTwo.valid()) {
            helper.m_177284_("Floor Two progression contract failed: "
                    + String.join(", ", floorTwo.failures()));
            return;
        }
        // The barrier verifier is reached only when the Floor Two progression is valid.
        FloorTwoShinsooBarrierVerifier.Verification shinsooBarrier = FloorTwoShinsooBarrierVerifier.verify();
        if (!shinsooBarrier.valid()) {
            helper.m_177284_("Floor Two Shinsoo barrier contract failed: "
                    + String.join(", ", shinsooBarrier.failures()));
            return;
        }
        KhunTicTacToeVerifier.Verification khunGame = KhunTicTacToeVerifier.verify();
        // Unlike the others, this verification exposes success() and no failure list, so its
        // message carries no detail.
        if (!khunGame.success()) {
            helper.m_177284_("Khun tic-tac-toe contract failed");
            return;
        }
        FloorTwoDialogueVerifier.Verification floorTwoDialogue = FloorTwoDialogueVerifier.verify();
        if (!floorTwoDialogue.valid()) {
            helper.m_177284_("Floor Two dialogue contract failed: "
                    + String.join(", ", floorTwoDialogue.failures()));
            return;
        }
        // Floor Three's progression runs last, after every Floor Two check has passed.
        FloorThreeProgressionVerifier.Verification floorThree = FloorThreeProgressionVerifier.verify();
        if (!floorThree.valid()) {
            helper.m_177284_("Floor Three progression contract failed: "
                    + String.join(", ", floorThree.failures()));
            return;
        }
        helper.m_177412_();
    }

    /**
     * Verifies the campaign progression contract.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void campaignStagesAndRewardsAreIdempotent(GameTestHelper helper) {
        // This test runs on its own, so a campaign failure is reported even when the floor route
        // test above fails.
        TowerPlayerProgressionVerifier.Verification verification = TowerPlayerProgressionVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Campaign progression contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }
}
