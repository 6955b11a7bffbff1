/*
 * Drives a started server through one player who hatches two tower icons from spawn eggs and then
 * checks them. For the first icon it checks the max health against its profile, the chat lines a
 * right-click produces, and its targeting: no target after idling, then the player as target once
 * struck. It also checks that the first icon refuses damage sourced from the second icon, and that
 * the second icon lowers the player's health unprovoked. The hatch helper empties the hand after
 * each use and finds the new icon by profile near the target block, so each icon is found by
 * identity rather than by spawn order.
 */
package br.com.zalrerix.tog.npc.icon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Icons hatched from their eggs carry their profile's stats; right-click shows the stat lines; a neutral icon
 * leaves the player alone until struck, a hostile one attacks unprovoked with its techniques; icons never hurt icons.
 */
class TowerIconEggTest {
    @Test
    void eggIconsShowStatsRetaliateOrHuntAndSpareEachOther(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        // The world folder lives under the JUnit temp directory, so every run starts from a fresh
        // world.
        launcher.startServer(dir.resolve("world").toFile(), false);
        // Level 4 is the highest operator permission level.
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerLevel level = dev.m_284548_();
        BlockPos ground = dev.m_20183_().m_7495_();

        TowerIconEntity baam = hatch(dev, TogRegistries.TWENTY_FIFTH_BAAM_SPAWN_EGG.get(), ground.m_7918_(3, 0, 0),
                TowerIconProfile.TWENTY_FIFTH_BAAM);
        assertEquals(TowerIconProfile.TWENTY_FIFTH_BAAM.maxHealth(), baam.m_21233_());

        dev.m_36157_(baam, InteractionHand.MAIN_HAND);
        // Each message is serialized to its JSON text, so translation keys and their arguments can
        // be matched as substrings without any language file.
        List<String> lines = dev.receivedMessages.stream().map(m -> Component.Serializer.m_130703_(m.text())).toList();
        assertTrue(lines.stream().anyMatch(l -> l.contains("message.tog_ascension.tower_icon.header")));
        // The max health is cast to int and wrapped in quotes, so it must appear as a quoted
        // argument; a max health of 120.0F, for example, must appear as "120".
        assertTrue(lines.stream().anyMatch(l -> l.contains("message.tog_ascension.tower_icon.stats")
                && l.contains("\"" + (int) TowerIconProfile.TWENTY_FIFTH_BAAM.maxHealth() + "\"")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("disposition.tog_ascension.neutral_retaliatory")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("message.tog_ascension.tower_icon.abilities")
                && l.contains(TowerIconProfile.TWENTY_FIFTH_BAAM.techniques().get(0).nameKey())));

        // Forty idle ticks give the icon time to choose a target; the check only requires that the
        // player was not chosen.
        launcher.tick(40); // neutral: no unprovoked attack
        assertNotEquals(dev, baam.m_5448_());
        // Striking the icon, then two ticks, must be enough for it to set the player as its
        // target.
        dev.m_5706_(baam);
        launcher.tick(2);
        assertEquals(dev, baam.m_5448_()); // retaliates

        TowerIconEntity white = hatch(dev, TogRegistries.WHITE_SPAWN_EGG.get(), ground.m_7918_(0, 0, 6),
                TowerIconProfile.WHITE);
        // The damage call with a source built from the white icon must return false.
        assertFalse(baam.m_6469_(level.m_269111_().m_269333_(white), 10.0F)); // icons spare icons
        float before = dev.m_21223_();
        // Ticks until the player's health changes, capped at 300 ticks (15 seconds at 20 ticks a
        // second), so a passive icon fails the test instead of hanging it.
        for (int i = 0; i < 300 && dev.m_21223_() == before; i++) launcher.tick();
        assertTrue(dev.m_21223_() < before); // hostile: hunts the player unprovoked
        launcher.stop();
    }

    /**
     * Uses the egg on the UP face of the block at on, then empties the main hand so later
     * interactions are not made with an egg in it.
     */
    private static TowerIconEntity hatch(ServerPlayer player, Item egg, BlockPos on, TowerIconProfile profile) {
        ItemStack stack = new ItemStack(egg);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(on), Direction.UP, on, false));
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Searches a box around on, grown by 3 blocks each way, for icons of exactly this profile;
        // the size check fails if the egg spawned none or if two of that profile are nearby.
        List<TowerIconEntity> found = player.m_284548_().m_6443_(TowerIconEntity.class, new AABB(on).m_82400_(3.0),
                icon -> icon.profile() == profile);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
