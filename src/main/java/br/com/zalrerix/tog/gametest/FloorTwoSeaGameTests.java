/*
 * Checks Floor Two Shinsoo Sea contracts in three tests. Two return the sea ledger and blueprint
 * verifiers' verdicts. The third spawns one entity per SeaShinheuhKind from its creative egg, plus
 * a White Steel Eel, and after a short delay checks that every spawned creature is still present.
 * The spawned entities are kept in a list so that the delayed check can see them.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaBlueprintVerifier;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaShinheuhEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaVerifier;
import br.com.zalrerix.tog.tower.floor.two.sea.SeaShinheuhKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Declares Floor Two Shinsoo Sea runtime contracts.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorTwoSeaGameTests {
    private FloorTwoSeaGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void seaLedgerIsRestartSafeBoundedAndLoreClassified(GameTestHelper helper) {
        FloorTwoSeaVerifier.Verification verification = FloorTwoSeaVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor Two Shinsoo Sea contract failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void seaBlueprintIsSealedBoundedAndRestartSafe(GameTestHelper helper) {
        FloorTwoSeaBlueprintVerifier.Verification verification = FloorTwoSeaBlueprintVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor Two Shinsoo Sea blueprint failed: "
                    + String.join(", ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void creativeSeaEggsSpawnEveryPersistentSpecies(GameTestHelper helper) {
        List<FloorTwoSeaShinheuhEntity> spawned = new ArrayList<>();
        SeaShinheuhKind[] kinds = SeaShinheuhKind.values();
        // The loop index picks both the kind and the egg from SEA_SHINHEUH_SPAWN_EGGS, so that
        // list must follow the enum's order and be at least as long. Each entity goes three blocks
        // further along x, so index 2 lands at x = 7.
        for (int index = 0; index < kinds.length; index++) {
            SeaShinheuhKind expected = kinds[index];
            FloorTwoSeaShinheuhEntity entity = TogRegistries.FLOOR_TWO_SEA_SHINHEUH.get().m_20592_(
                    helper.m_177100_(), TogRegistries.SEA_SHINHEUH_SPAWN_EGGS.get(index).get().m_7968_(),
                    null, helper.m_177449_(new BlockPos(1 + index * 3, 3, 1)),
                    MobSpawnType.SPAWN_EGG, false, false);
            // A spawn passes only if it is non-null, reports the expected kind, has a health
            // reading within 0.001 of the kind's health value, and m_6673_ returns false for the
            // source fetched here.
            if (entity == null || entity.kind() != expected
                    || Math.abs(entity.m_21233_() - expected.health()) > 0.001
                    || entity.m_6673_(helper.m_177100_().m_269111_().m_269264_())) {
                helper.m_177284_("Creative egg did not spawn the configured " + expected.path());
                return;
            }
            // Only entities that passed every check are kept for the delayed re-check.
            spawned.add(entity);
        }
        // The eel is placed at z = 4, off the row used by the sea creatures, and gets the same
        // null and m_6673_ checks but no kind or health test.
        WhiteSteelEelEntity eel = TogRegistries.WHITE_STEEL_EEL.get().m_20592_(
                helper.m_177100_(), TogRegistries.WHITE_STEEL_EEL_SPAWN_EGG.get().m_7968_(), null,
                helper.m_177449_(new BlockPos(1, 3, 4)), MobSpawnType.SPAWN_EGG, false, false);
        if (eel == null || eel.m_6673_(helper.m_177100_().m_269111_().m_269264_())) {
            helper.m_177284_("The White Steel Eel creative egg did not spawn its entity");
            return;
        }
        // Re-check a few ticks later that no placed creature removed itself.
        helper.m_177306_(3L, () -> {
            // The test fails if m_213877_ returns true or m_6084_ returns false on the eel or on
            // any listed creature. Success is reported only from inside this callback, so the test
            // stays open until it runs.
            if (eel.m_213877_() || !eel.m_6084_() || spawned.stream().anyMatch(
                    entity -> entity.m_213877_() || !entity.m_6084_())) {
                helper.m_177284_("A standalone sea creature discarded itself after creative placement");
                return;
            }
            helper.m_177412_();
        });
    }
}
