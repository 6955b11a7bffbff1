/*
 * Starts a server with two players and drives real block breaks, item uses, an explosion, a melee
 * hit and a mob's targeting through the server's own interaction paths, then checks that each
 * protection holds. The Selection Gate is searched for around (0,64,0), Floor Two's tower around
 * its build anchor, and the city plot through its marker, all with the shared `find` helper.
 * Feedback is checked by looking for translation keys in each player's received messages. The last
 * part rewrites Bob's saved profile and registers him in the battle and ship saved data, then
 * ticks until the Shinsoo test leaves INACTIVE before a zombie is set on him. The steps run in one
 * order because Ann's break inside the plot leaves the air cell that Bob later tries to fill.
 */
package br.com.zalrerix.tog.tower.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.city.RegularCityPlots;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoWorldSafety;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Players cannot break the Selection Gate or Floor Two's tower, nor fill the gate's clear cells, and explosions
 * spare it; city plots are their owner's alone; an unbound
 * Black March strikes nothing; mobs can neither target nor hurt a tester in the hall's Shinsoo safe zone.
 */
class ProtectionRulesTest {
    @Test
    void protectedBlocksPlotsLoanedNeedleAndSafeZoneHold(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        MinecraftServer server = launcher.startServer(dir.resolve("world").toFile(), false);
        ServerPlayer ann = launcher.login("Ann", 0), bob = launcher.login("Bob", 0);
        launcher.tick(2);

        // The Selection Gate at (0,64,0).
        ServerLevel overworld = server.m_129783_();
        // Looks within 8 blocks of the gate's origin for a solid block that the gate protects, so
        // the test does not depend on the exact gate layout.
        BlockPos gateBlock = find(overworld, new BlockPos(0, 64, 0), 8, pos -> SelectionGateProtectionEvents.isProtected(overworld, pos));
        // Ann is moved next to the found block (half a block in on x, one up, two and a half along
        // z) so the break attempt comes from close range.
        ann.m_6021_(gateBlock.m_123341_() + 0.5, gateBlock.m_123342_() + 1, gateBlock.m_123343_() + 2.5);
        // The break must report failure, the block must remain and Ann must have been sent the
        // unbreakable message.
        assertFalse(ann.f_8941_.m_9280_(gateBlock));
        assertFalse(overworld.m_8055_(gateBlock).m_60795_());
        assertTrue(heard(ann, "message.tog_ascension.gate.unbreakable"));

        // Stone may not go into a cell the gate keeps clear at its entrance; on open ground it is placed.
        BlockPos entrance = find(overworld, new BlockPos(0, 65, -65), 16, pos -> clearSide(overworld, pos) != null);
        Direction side = clearSide(overworld, entrance);
        // Two stones are given so that the refused placement and the allowed one can be told apart
        // by the count that remains.
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Blocks.f_50069_, 2));
        use(ann, overworld, entrance, side);
        assertTrue(overworld.m_8055_(entrance.m_121945_(side)).m_60795_());
        // Three blocks above the level's minimum height serves as open ground for a placement that
        // must succeed.
        BlockPos ground = new BlockPos(0, overworld.m_141937_() + 3, 0);
        use(ann, overworld, ground, Direction.UP);
        assertEquals(Blocks.f_50069_, overworld.m_8055_(ground.m_7494_()).m_60734_());
        // One stone was placed on open ground, so a count of one shows that the refused placement
        // at the entrance used none.
        assertEquals(1, ann.m_21205_().m_41613_());

        // An explosion under the gate removes the plain stone beside it and leaves every gate block.
        BlockPos below = gateBlock.m_7918_(0, -2, 0);
        List<BlockPos> plain = List.of(below.m_7495_(), below.m_122024_(), below.m_122029_());
        // The three cells are set to plain stone so the explosion has unprotected blocks to
        // remove.
        plain.forEach(pos -> overworld.m_46597_(pos, Blocks.f_50069_.m_49966_()));
        Map<BlockPos, BlockState> gate = new HashMap<>();
        // Takes a snapshot of every protected state in a 9×9×9 cube around the blast centre,
        // protected empty cells included, so the blast cannot add or change anything there
        // unnoticed.
        for (int dx = -4; dx <= 4; dx++)
            for (int dy = -4; dy <= 4; dy++)
                for (int dz = -4; dz <= 4; dz++) {
                    BlockPos pos = below.m_7918_(dx, dy, dz);
                    if (SelectionGateProtectionEvents.isProtected(overworld, pos)) gate.put(pos, overworld.m_8055_(pos));
                }
        // A power of 4 with TNT interaction reaches the stone next to the centre; the null first
        // argument means no entity caused the blast.
        overworld.m_254849_(null, below.m_123341_() + 0.5, below.m_123342_() + 0.5, below.m_123343_() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        plain.forEach(pos -> assertTrue(overworld.m_8055_(pos).m_60795_()));
        gate.forEach((pos, state) -> assertEquals(state, overworld.m_8055_(pos)));

        // An unbound Black March melee hit is cancelled.
        Zombie zombie = EntityType.f_20501_.m_20615_(overworld);
        // The zombie stands one block from Ann so the melee hit is in range.
        zombie.m_7678_(ann.m_20185_() + 1.0, ann.m_20186_(), ann.m_20189_(), 0.0F, 0.0F);
        zombie.m_21557_(true);
        overworld.m_7967_(zombie);
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TogRegistries.BLACK_MARCH.get()));
        ann.m_5706_(zombie);
        // Current health equal to maximum health means the hit did no damage.
        assertEquals(zombie.m_21233_(), zombie.m_21223_());
        assertTrue(heard(ann, "message.tog_ascension.black_march.not_owner"));

        // Floor Two's tower blocks.
        ServerLevel floorTwo = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        // Floor Two's tower is found within 24 blocks of the blueprint's build anchor, using the
        // same nearest-first search.
        BlockPos towerBlock = find(floorTwo, FloorTwoBlueprint.BUILD_ANCHOR, 24, FloorTwoWorldSafety::isProtectedTowerPosition);
        ann.m_8999_(floorTwo, towerBlock.m_123341_() + 0.5, towerBlock.m_123342_() + 1, towerBlock.m_123343_() + 0.5, 0.0F, 0.0F);
        assertFalse(ann.f_8941_.m_9280_(towerBlock));
        assertFalse(floorTwo.m_8055_(towerBlock).m_60795_());
        assertTrue(heard(ann, "message.tog_ascension.floor_two.outer_world_unbreakable"));

        // Regular City: Ann claims plot 1 at its marker; Bob may not break inside it, Ann may.
        ServerLevel city = server.m_129880_(TowerFloorKeys.REGULAR_CITY);
        // Index 0 is the plot that the comment above calls plot 1; `orElseThrow` fails the test if
        // it does not exist.
        RegularCityPlots.Plot plot = RegularCityPlots.byIndex(0).orElseThrow();
        BlockPos marker = plot.marker();
        ann.m_8999_(city, marker.m_123341_() + 0.5, marker.m_123342_() + 1, marker.m_123343_() + 1.5, 0.0F, 0.0F);
        bob.m_8999_(city, marker.m_123341_() + 1.5, marker.m_123342_() + 1, marker.m_123343_() + 1.5, 0.0F, 0.0F);
        // Ann claims the plot by using an empty hand on the top face of its marker.
        ann.f_8941_.m_7179_(ann, city, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(marker), Direction.UP, marker, false));
        assertTrue(heard(ann, "message.tog_ascension.regular_city.plot.claimed"));
        // The marker and the cell above it are left out, so the break tests hit an ordinary block
        // inside the plot.
        BlockPos inside = find(city, plot.center(), 4, pos -> plot.contains(pos) && !pos.equals(marker) && !pos.equals(marker.m_7494_()));
        assertFalse(bob.f_8941_.m_9280_(inside));
        assertFalse(city.m_8055_(inside).m_60795_());
        // Ann's successful break leaves `inside` empty, and the placement check below relies on
        // that.
        assertTrue(ann.f_8941_.m_9280_(inside));
        assertTrue(city.m_8055_(inside).m_60795_());
        bob.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Blocks.f_50069_));
        // Bob places on the top face of the block under `inside`, aiming at the now-empty cell; it
        // must stay empty and Bob must get the protected message.
        use(bob, city, inside.m_7495_(), Direction.UP);
        assertTrue(city.m_8055_(inside).m_60795_());
        assertTrue(heard(bob, "message.tog_ascension.regular_city.plot.protected"));

        // The hall's Shinsoo safe zone while Bob's barrier test runs.
        CompoundTag saved = bob.m_20240_(new CompoundTag());
        CompoundTag profile = saved.m_128469_("ForgeCaps").m_128469_("tog_ascension:player_data");
        profile.m_128359_("storyStage", "f2_chapter_2");
        profile.m_128359_("originId", "tog_ascension:towerborn");
        profile.m_128385_("attributes", new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10});
        bob.m_20258_(saved);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(server);
        FloorTwoShipSavedData ship = FloorTwoShipSavedData.get(server);
        // Each `&&` runs its second call only when the first succeeds; either one returning false
        // fails the assertion.
        assertTrue(battle.recoverAtHall(bob.m_20148_()) && ship.ensureBattle(battle.battleId(), battle.participants()));
        assertTrue(ship.markAboard(bob.m_20148_()) && ship.authorizeShinsoo(bob.m_20148_()));
        FloorTwoShinsooTestSavedData test = FloorTwoShinsooTestSavedData.get(server);
        // Ticks at most 300 times while the test phase is still INACTIVE; the check that follows
        // requires Bob to be on Floor Two.
        for (int i = 0; i < 300 && test.phase() == FloorTwoShinsooTestSavedData.Phase.INACTIVE; i++) launcher.tick();
        assertEquals(floorTwo, bob.m_284548_());
        Zombie intruder = EntityType.f_20501_.m_20615_(floorTwo);
        intruder.m_7678_(bob.m_20185_() + 1.5, bob.m_20186_(), bob.m_20189_(), 0.0F, 0.0F);
        floorTwo.m_7967_(intruder);
        // The zombie is told to target Bob and must still have no target afterwards, so the safe
        // zone refuses the target.
        intruder.m_6710_(bob);
        assertNull(intruder.m_5448_());
        float health = bob.m_21223_();
        // The hurt call must report false and Bob's health must not change, so the mob's damage
        // source does nothing to him.
        assertFalse(bob.m_6469_(floorTwo.m_269111_().m_269333_(intruder), 4.0F));
        assertEquals(health, bob.m_21223_());
        launcher.stop();
    }

    /** The player uses the item in their main hand on a block face, as a right click does. */
    private static void use(ServerPlayer player, ServerLevel level, BlockPos pos, Direction face) {
        // The hit is aimed at the centre of the block and names the face, as the placement logic
        // uses the face to pick the target cell.
        player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    /** The side of a block whose neighbour is an empty cell that the gate keeps clear, if any. */
    private static Direction clearSide(ServerLevel level, BlockPos pos) {
        // Sides are tried in `Direction.values()` order and the first side that qualifies is
        // returned, so callers always get the same side for a given block.
        for (Direction side : Direction.values()) {
            BlockPos next = pos.m_121945_(side);
            if (level.m_8055_(next).m_60795_() && SelectionGateProtectionEvents.isProtected(level, next)) return side;
        }
        return null;
    }

    private static boolean heard(ServerPlayer player, String key) {
        // Each message is serialized and searched for the key as a substring, so a key that is a
        // prefix of another key also counts as heard.
        return player.receivedMessages.stream().anyMatch(m -> Component.Serializer.m_130703_(m.text()).contains(key));
    }

    /** The nearest non-air block around a centre (scanning outward) that matches, for the player to hit. */
    private static BlockPos find(ServerLevel level, BlockPos center, int radius, Predicate<BlockPos> wanted) {
        // Every cube of radius r is scanned in full, so cells from smaller radii are checked
        // again; the first match has the smallest r (the largest of |dx|, |dy|, |dz|), and r = 0
        // checks only the centre.
        for (int r = 0; r <= radius; r++)
            for (int dy = -r; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        if (!level.m_8055_(pos).m_60795_() && wanted.test(pos)) return pos;
                    }
        // Throwing AssertionError fails the test when no matching block lies within the radius.
        throw new AssertionError("no block near " + center);
    }
}
