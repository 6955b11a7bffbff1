/*
 * Runs one startup game test that checks, in a fixed order, that the mod namespace is stable, that
 * Headon's Invitation is registered under it, that seven verifier contracts hold, and that the
 * four Tower dimensions are loaded on the test server. Each check reports its own message through
 * helper.m_177284_ and returns at once. Later checks therefore never run after a failure, and the
 * message names only the first broken contract. Each verifier's failure list is joined with commas
 * into that message, and helper.m_177412_ is called only when every check passed.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.character.RachelEntryVerifier;
import br.com.zalrerix.tog.destiny.DestinyCatalogVerifier;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.SkillAccessVerifier;
import br.com.zalrerix.tog.tower.city.RegularCityVerifier;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaVerifier;
import br.com.zalrerix.tog.tower.gate.SelectionGateBlueprintVerifier;
import br.com.zalrerix.tog.tower.gate.runtime.SelectionGateSpawnVerifier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FoundationGameTests {
    private FoundationGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void modBootsWithOwnedTemplate(GameTestHelper helper) {
        // Compares the namespace of an identifier built by TogAscension.id with the literal used
        // by the test holder, so a change in id() is caught before anything that relies on it.
        if (!"tog_ascension".equals(TogAscension.id("foundation").m_135827_())) {
            helper.m_177284_("Tower Ascension namespace is not stable");
            return;
        }
        // The key the BuiltInRegistries lookup returns for the registered invitation item must
        // equal the identifier built from "headons_invitation", which ties the registration to the
        // owned namespace.
        if (!TogAscension.id("headons_invitation")
                .equals(BuiltInRegistries.f_257033_.m_7981_(TogRegistries.HEADONS_INVITATION.get()))) {
            helper.m_177284_("Headon's Invitation is not registered under the owned namespace");
            return;
        }
        // Only the blueprint verifier takes an argument; the fixed literal keeps its input the
        // same on every run.
        SelectionGateBlueprintVerifier.Verification gate = SelectionGateBlueprintVerifier.verify(118120173L);
        if (!gate.valid()) {
            helper.m_177284_("Selection Gate blueprint contract failed: " + String.join(", ", gate.failures()));
            return;
        }
        // The verifiers run one after another and stop at the first invalid result, so a failing
        // blueprint hides any spawn, entry, arena, destiny, skill or city failure.
        SelectionGateSpawnVerifier.Verification spawn = SelectionGateSpawnVerifier.verify();
        if (!spawn.valid()) {
            helper.m_177284_("Selection Gate spawn contract failed: " + String.join(", ", spawn.failures()));
            return;
        }
        RachelEntryVerifier.Verification rachelEntry = RachelEntryVerifier.verify();
        if (!rachelEntry.valid()) {
            helper.m_177284_("Rachel entry contract failed: " + String.join(", ", rachelEntry.failures()));
            return;
        }
        FloorOneArenaVerifier.Verification floorOne = FloorOneArenaVerifier.verify();
        if (!floorOne.valid()) {
            helper.m_177284_("Floor One arena contract failed: " + String.join(", ", floorOne.failures()));
            return;
        }
        DestinyCatalogVerifier.Verification destinies = DestinyCatalogVerifier.verify();
        if (!destinies.valid()) {
            helper.m_177284_("Destiny roll contract failed: " + String.join(", ", destinies.failures()));
            return;
        }
        SkillAccessVerifier.Verification skillAccess = SkillAccessVerifier.verify();
        if (!skillAccess.valid()) {
            helper.m_177284_("Skill hotbar access contract failed: " + String.join(", ", skillAccess.failures()));
            return;
        }
        RegularCityVerifier.Verification regularCity = RegularCityVerifier.verify();
        if (!regularCity.valid()) {
            helper.m_177284_("Regular City contract failed: " + String.join(", ", regularCity.failures()));
            return;
        }
        // The dimensions are checked last, so a verifier failure is reported before a missing
        // level; a null for any of the four keys fails the test.
        if (helper.m_177100_().m_7654_().m_129880_(TowerFloorKeys.FLOOR_ONE) == null
                || helper.m_177100_().m_7654_().m_129880_(TowerFloorKeys.FLOOR_TWO) == null
                || helper.m_177100_().m_7654_().m_129880_(TowerFloorKeys.FLOOR_THREE) == null
                || helper.m_177100_().m_7654_().m_129880_(TowerFloorKeys.REGULAR_CITY) == null) {
            helper.m_177284_("One or more Tower floor/hub dimensions did not load");
            return;
        }
        // Reached only when every check above passed.
        helper.m_177412_();
    }
}
