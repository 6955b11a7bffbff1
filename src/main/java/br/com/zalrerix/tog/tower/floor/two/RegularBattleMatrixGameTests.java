/*
 * A game test that isolates the Second Floor battle ledger and spawns three Regulars in two squads
 * of one ACTIVE battle. It checks that damage lands only across squads, and that a fatal hit on
 * the rival ends either in finalization or in the rival joining the attacker's squad. The server's
 * battle data is saved first and restored in finally, so the test leaves it as it was even when it
 * fails.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularVariant;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class RegularBattleMatrixGameTests {
    private RegularBattleMatrixGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void activeRivalSquadsDamageAndResolveDowningWhileAlliesStayProtected(GameTestHelper helper) {
        var battle = FloorTwoBattleSavedData.get(helper.m_177100_().m_7654_());
        // Saving into a fresh tag captures the live ledger before it is overwritten with the empty
        // one below.
        CompoundTag original = battle.m_7176_(new CompoundTag());
        try {
            CompoundTag empty = new CompoundTag();
            // This hand-built snapshot holds only a data version and the EMPTY phase, so
            // startOrJoin begins from a ledger with no battle.
            empty.m_128405_("dataVersion", 3);
            empty.m_128359_("phase", FloorTwoBattleSavedData.Phase.EMPTY.name());
            battle.restoreVerificationSnapshot(empty);
            var owner = UUID.fromString("d0500000-0000-0000-0000-000000000001");
            // A false result or a null battle id fails the test; the early return still runs the
            // finally block.
            if (!battle.startOrJoin(owner) || battle.battleId() == null) {
                helper.m_177284_("Could not create an isolated D050 battle ledger");
                return;
            }
            battle.transition(FloorTwoBattleSavedData.Phase.ACTIVE, 0L);
            var battleId = battle.battleId();
            var alphaSquad = UUID.fromString("d0500000-0000-0000-0000-00000000000a");
            var betaSquad = UUID.fromString("d0500000-0000-0000-0000-00000000000b");
            var attacker = helper.m_177321_(TogRegistries.REGULAR.get(), 1, 2, 1);
            var rival = helper.m_177321_(TogRegistries.REGULAR.get(), 2, 2, 1);
            var ally = helper.m_177321_(TogRegistries.REGULAR.get(), 3, 2, 1);
            attacker.setIdentity(RegularPosition.FISHERMAN, RegularVariant.LIZARD_MALE);
            rival.setIdentity(RegularPosition.SCOUT, RegularVariant.CAT_FEMALE);
            ally.setIdentity(RegularPosition.LIGHT_BEARER, RegularVariant.PUBLIC_01);
            // Attacker and ally share alphaSquad while the rival is in betaSquad, all in the same
            // battle.
            attacker.setupTournament(battleId, alphaSquad);
            rival.setupTournament(battleId, betaSquad);
            ally.setupTournament(battleId, alphaSquad);
            float rivalHealth = rival.m_21223_();
            float allyHealth = ally.m_21223_();
            // The test fails unless all of these hold: the attacker's first check passes for the
            // rival and fails for the ally; the attacker's hit lowers the rival's health; and a
            // 2.0 hit on the ally sourced from the attacker is refused, with the ally's health
            // unchanged.
            if (!attacker.m_6779_(rival) || attacker.m_6779_(ally)
                    || !attacker.m_7327_(rival) || rival.m_21223_() >= rivalHealth
                    || ally.m_6469_(ally.m_269291_().m_269333_(attacker), 2.0F)
                    || ally.m_21223_() != allyHealth) {
                helper.m_177284_("ACTIVE rival/same-squad damage matrix is not enforced");
                return;
            }
            if (!rival.m_6469_(rival.m_269291_().m_269333_(attacker), 100.0F)) {
                helper.m_177284_("A legal rival-squad fatal hit was rejected");
                return;
            }
            // One of two outcomes is accepted. Either the rival is no longer alive, or it is
            // alive, not downed, in the attacker's squad and now refused by the attacker's first
            // check.
            boolean finalized = !rival.m_6084_();
            boolean displacedIntoAllegiance = rival.m_6084_() && !rival.isDowned()
                    && rival.sameSquad(attacker) && !attacker.m_6779_(rival);
            if (!finalized && !displacedIntoAllegiance) {
                helper.m_177284_("Rival downing did not resolve to finalization or a protected alliance");
                return;
            }
        } finally {
            battle.restoreVerificationSnapshot(original);
        }
        // Success is reported only after the ledger is restored, since every failure path returns
        // before reaching this line.
        helper.m_177412_();
    }
}
