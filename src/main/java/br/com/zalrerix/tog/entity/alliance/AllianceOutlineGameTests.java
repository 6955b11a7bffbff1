/*
 * In-game checks that spawn entities at one shared spot and then read their outline colors. Colors
 * are read after AllianceOutlineService.refresh, after a join, after an NBT round trip, or after
 * server ticks alone. Together the tests cover alliance sharing, separation of nearby groups, mob
 * alliances, palette exhaustion and automatic collision resolution. Each test reports a message
 * through m_177284_ and returns at the first failed condition; m_177412_ is reached only when
 * every check passes.
 */
package br.com.zalrerix.tog.entity.alliance;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Focused in-game checks for the alliance-outline contracts.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class AllianceOutlineGameTests {
    private AllianceOutlineGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void regularAllianceAndProximityDetermineSyncedOutlineColors(GameTestHelper helper) {
        RegularEntity allyA = regular(helper);
        RegularEntity allyB = regular(helper);
        RegularEntity rival = regular(helper);
        RegularEntity sameSquadOtherBattle = regular(helper);
        // Left without a tournament; each keeps its own individual outline group.
        RegularEntity unalliedA = regular(helper);
        RegularEntity unalliedB = regular(helper);

        // Fixed UUIDs make every key, and so every hash-derived color, the same on each run.
        UUID battle = UUID.fromString("52000000-0000-0000-0000-000000000001");
        UUID otherBattle = UUID.fromString("52000000-0000-0000-0000-000000000002");
        UUID squad = UUID.fromString("52000000-0000-0000-0000-000000000010");
        UUID rivalSquad = UUID.fromString("52000000-0000-0000-0000-000000000020");
        // allyA and allyB share both battle and squad. rival shares only the battle, so it must
        // land in a separate group.
        allyA.setupTournament(battle, squad);
        allyB.setupTournament(battle, squad);
        rival.setupTournament(battle, rivalSquad);

        // Alliance equality is scoped to a battle.
        sameSquadOtherBattle.setupTournament(otherBattle, squad);
        allyA.m_146915_(true);
        allyB.m_146915_(true);
        rival.m_146915_(true);
        sameSquadOtherBattle.m_146915_(true);
        unalliedA.m_146915_(true);
        unalliedB.m_146915_(true);
        AllianceOutlineService.refresh(helper.m_177100_().m_7654_());

        // The five listed entities stand for five separate groups. allyB is left out because it
        // must equal allyA, so a distinct count of exactly 5 means no two nearby groups collided.
        int alliedColor = allyA.allianceOutlineColor();
        List<Integer> groupColors = List.of(
                alliedColor,
                rival.allianceOutlineColor(),
                sameSquadOtherBattle.allianceOutlineColor(),
                unalliedA.allianceOutlineColor(),
                unalliedB.allianceOutlineColor());
        Set<Integer> distinctGroups = new HashSet<>(groupColors);
        List<RegularEntity> outlined = List.of(allyA, allyB, rival, sameSquadOtherBattle, unalliedA, unalliedB);
        // The checks also require m_19876_ to equal allianceOutlineColor on every entity, and
        // m_146886_ to be true on all six after their m_146915_(true) calls.
        if (groupColors.contains(AllianceOutlineColorPolicy.UNASSIGNED_COLOR) || alliedColor != allyB.allianceOutlineColor()
                || distinctGroups.size() != 5 || outlined.stream().anyMatch(entity -> entity.m_19876_() != entity.allianceOutlineColor())
                || outlined.stream().anyMatch(entity -> !entity.m_146886_())) {
            helper.m_177284_("Same alliance did not share one outline color or nearby independent groups collided");
            return;
        }
        // m_7307_ must hold for the unallied pair while their colors still differ. The outline
        // grouping therefore does not follow that relation.
        if (!allyA.m_7307_(allyB) || allyA.m_7307_(rival) || allyA.m_7307_(sameSquadOtherBattle)
                || !unalliedA.m_7307_(unalliedB)
                || unalliedA.allianceOutlineColor() == unalliedB.allianceOutlineColor()) {
            helper.m_177284_("Neutral-world combat protection leaked into the explicit visual-alliance key");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void squadChangeAndNbtReloadRecalculateTheGroupColor(GameTestHelper helper) {
        RegularEntity leader = regular(helper);
        RegularEntity recruit = regular(helper);
        RegularEntity rival = regular(helper);
        UUID battle = UUID.fromString("52000000-0000-0000-0000-000000000101");
        UUID leaderSquad = UUID.fromString("52000000-0000-0000-0000-000000000110");
        UUID recruitSquad = UUID.fromString("52000000-0000-0000-0000-000000000120");
        UUID rivalSquad = UUID.fromString("52000000-0000-0000-0000-000000000130");
        // Three squads in one battle give three nearby groups, so leader and recruit must differ
        // after the first refresh.
        leader.setupTournament(battle, leaderSquad);
        recruit.setupTournament(battle, recruitSquad);
        rival.setupTournament(battle, rivalSquad);
        AllianceOutlineService.refresh(helper.m_177100_().m_7654_());
        if (leader.allianceOutlineColor() == recruit.allianceOutlineColor()) {
            helper.m_177284_("Separate nearby squads started with the same outline color");
            return;
        }

        // Create a rival color first so the transfer has a nearby alliance that
        // must be avoided—not merely the recruit's old color.
        rival.setAllianceOutlineColor(leader.allianceOutlineColor());
        // No refresh runs between the join and the check. The recruit must take the leader's color
        // at once, and that shared color must differ from rival's, which was just copied from the
        // leader.
        recruit.joinNpcSquad(leaderSquad);
        if (leader.allianceOutlineColor() != recruit.allianceOutlineColor()
                || leader.allianceOutlineColor() == rival.allianceOutlineColor()) {
            helper.m_177284_("A recruited Regular did not immediately adopt a collision-free alliance color");
            return;
        }
        AllianceOutlineService.refresh(helper.m_177100_().m_7654_());

        // The recruit is written to a CompoundTag and its m_146870_ is called. A fresh Regular is
        // then loaded from that tag and added to the level. Battle and squad ids must survive, and
        // after a refresh the restored entity must match the leader's color.
        CompoundTag saved = new CompoundTag();
        recruit.m_20240_(saved);
        recruit.m_146870_();
        RegularEntity restored = TogRegistries.REGULAR.get().m_20615_(helper.m_177100_());
        if (restored == null) {
            helper.m_177284_("Could not reconstruct the persisted Regular");
            return;
        }
        restored.m_20258_(saved);
        if (!helper.m_177100_().m_7967_(restored)) {
            helper.m_177284_("Could not add the reconstructed Regular to the test level");
            return;
        }
        AllianceOutlineService.refresh(helper.m_177100_().m_7654_());
        if (!battle.equals(restored.battleId()) || !leaderSquad.equals(restored.squadId())
                || restored.allianceOutlineColor() == AllianceOutlineColorPolicy.UNASSIGNED_COLOR
                || leader.allianceOutlineColor() != restored.allianceOutlineColor()) {
            helper.m_177284_("Persisted alliance identity did not recalculate the shared outline color");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Rachel and Karaka must share one color, distinct from the nearby Regular,
     * without any scoreboard team.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void integratedMobAllianceAndLargeNearbyCliqueRemainCollisionFree(GameTestHelper helper) {
        // All three entities spawn at the same relative spot, so the Regular is always near the
        // pair.
        TowerIconEntity rachel = helper.m_177321_(
                TogCharacterRegistries.RACHEL.get(), 1, 2, 1);
        TowerIconEntity karaka = helper.m_177321_(
                TogCharacterRegistries.KARAKA.get(), 1, 2, 1);
        RegularEntity regular = regular(helper);
        regular.setupTournament(
                UUID.fromString("52000000-0000-0000-0000-000000000201"),
                UUID.fromString("52000000-0000-0000-0000-000000000210"));
        AllianceOutlineService.refresh(helper.m_177100_().m_7654_());

        // Unlike the Regular test, m_146886_ must be false on all three entities, and m_5647_ must
        // return null for each of them.
        if (rachel.allianceOutlineColor() == AllianceOutlineColorPolicy.UNASSIGNED_COLOR
                || regular.allianceOutlineColor() == AllianceOutlineColorPolicy.UNASSIGNED_COLOR
                || rachel.allianceOutlineColor() != karaka.allianceOutlineColor()
                || rachel.allianceOutlineColor() == regular.allianceOutlineColor()
                || rachel.m_146886_() || karaka.m_146886_() || regular.m_146886_()
                || rachel.m_19876_() != rachel.allianceOutlineColor()
                || karaka.m_19876_() != karaka.allianceOutlineColor()
                || regular.m_19876_() != regular.allianceOutlineColor()
                || rachel.m_5647_() != null || karaka.m_5647_() != null
                || regular.m_5647_() != null) {
            helper.m_177284_("An integrated mob alliance did not share a color distinct from its nearby group");
            return;
        }

        // Forty mutually nearby groups exceed the palette and force generated colors.
        List<AllianceOutlineColorPolicy.GroupSnapshot> clique = new ArrayList<>();
        // The 40 keys differ only in allianceId (1 to 40), and every snapshot sits at
        // Vec3.f_82478_ in one level. Every pair is therefore at distance 0 and nearby. The
        // palette holds 24 colors, so at least 16 groups must take generated colors, and all 40
        // results must be present, nonzero and distinct.
        for (int i = 0; i < 40; i++) {
            AllianceOutlineKey key = AllianceOutlineKey.scoped(
                    TogAscension.id("outline_stress_test"),
                    UUID.fromString("52000000-0000-0000-0000-000000000301"),
                    new UUID(0L, i + 1L));
            clique.add(AllianceOutlineColorPolicy.GroupSnapshot.sameLevel(
                    key, List.of(Vec3.f_82478_)));
        }
        Map<AllianceOutlineKey, Integer> colors = AllianceOutlineColorPolicy.resolve(clique);
        if (colors.size() != clique.size()
                || colors.containsValue(AllianceOutlineColorPolicy.UNASSIGNED_COLOR)
                || new HashSet<>(colors.values()).size() != clique.size()) {
            helper.m_177284_("Nearby groups collided after exhausting the curated outline palette");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void serverTickEventuallyResolvesASeedCollisionWithoutManualRefresh(GameTestHelper helper) {
        UUID battle = UUID.fromString("52000000-0000-0000-0000-000000000401");
        Map<Integer, UUID> firstSquadByColor = new HashMap<>();
        UUID firstSquad = null;
        UUID secondSquad = null;
        int collisionColor = AllianceOutlineColorPolicy.UNASSIGNED_COLOR;
        // Searches squad ids 1 to 100 for two keys with the same preferred color. putIfAbsent
        // keeps the first squad per color and returns it when a later squad hits that color. With
        // 24 palette entries, 25 keys must contain such a pair, so the loop stops by candidate 25
        // at the latest.
        for (long candidate = 1; candidate <= 100 && secondSquad == null; candidate++) {
            UUID squad = new UUID(0L, candidate);
            AllianceOutlineKey key = AllianceOutlineKey.scoped(
                    TogAscension.id("regular_squad_outline"), battle, squad);
            int preferred = AllianceOutlineColorPolicy.preferredColor(key);
            UUID previous = firstSquadByColor.putIfAbsent(preferred, squad);
            if (previous != null) {
                firstSquad = previous;
                secondSquad = squad;
                collisionColor = preferred;
            }
        }
        if (firstSquad == null || secondSquad == null) {
            helper.m_177284_("Could not construct a deterministic preferred-color collision");
            return;
        }

        RegularEntity first = regular(helper);
        RegularEntity second = regular(helper);
        first.setupTournament(battle, firstSquad);
        second.setupTournament(battle, secondSquad);
        // Both entities are forced onto the same color, so any separation must come from work done
        // during the following ticks.
        first.setAllianceOutlineColor(collisionColor);
        second.setAllianceOutlineColor(collisionColor);

        // This deliberately does not call AllianceOutlineService.refresh(); the
        // server tick must resolve the collision on its own.
        helper.m_177306_(2L, () -> {
            // The check is deferred with m_177306_ at 2L. Both colors must then be nonzero and
            // different.
            if (first.allianceOutlineColor() == AllianceOutlineColorPolicy.UNASSIGNED_COLOR
                    || second.allianceOutlineColor() == AllianceOutlineColorPolicy.UNASSIGNED_COLOR
                    || first.allianceOutlineColor() == second.allianceOutlineColor()) {
                helper.m_177284_("The dirty server-tick resolver did not separate colliding nearby alliances");
                return;
            }
            helper.m_177412_();
        });
    }

    /**
     * Every entity spawns at relative position 1, 2, 1, so all entities in one test share a spot
     * and count as nearby.
     */
    private static RegularEntity regular(GameTestHelper helper) {
        return helper.m_177321_(TogRegistries.REGULAR.get(), 1, 2, 1);
    }
}
