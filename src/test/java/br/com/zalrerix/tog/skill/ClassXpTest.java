/*
 * Gives one player the scout and fisherman positions, lets them land the killing hit on a nearly
 * dead eel, then has them drink one bottle from a stack of two. Server-side position XP and the
 * client inbox copy must both match the expected totals. The numbers follow the class comment: 180
 * × 2 = 360, capped at 250 for the primary, and 60% of 250 gives 150 for the secondary.
 */
package br.com.zalrerix.tog.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Scout/Fisherman finishes off a White Steel Eel (max health 180, 2 XP a point, capped at 250 raw): the
 * primary gets 250, the secondary 60% (150); drinking class_xp_1000 adds 1000 and 600 and uses up one bottle; the
 * client sees the totals.
 */
class ClassXpTest {
    /**
     * Keys of the position XP map; Map.of equality below compares these exact namespaces and
     * paths.
     */
    private static final ResourceLocation SCOUT = new ResourceLocation("tog_ascension", "scout");
    private static final ResourceLocation FISHERMAN = new ResourceLocation("tog_ascension", "fisherman");

    @Test
    void killsAndTheDrinkAwardClassXp(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "scout", "fisherman");
            ServerLevel level = dev.m_284548_();
            WhiteSteelEelEntity eel = TogRegistries.WHITE_STEEL_EEL.get().m_20615_(level);
            eel.m_7678_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() + 2.0, 180.0F, 0.0F);
            eel.m_21557_(true);
            level.m_7967_(eel);
            // With the eel at half a point, one hit kills it, yet the expected XP still comes from
            // its 180 max health, not from the damage dealt.
            eel.m_21153_(0.5F);                                      // an eel worn down to its last half point
            dev.m_5706_(eel);
            assertFalse(eel.m_6084_());
            // Map equality also requires that no other position gained XP and that both values are
            // Long.
            assertEquals(Map.of(SCOUT, 250L, FISHERMAN, 150L), SkillService.INSTANCE.state(dev).positionXp());

            // A stack of two lets the count check below show that exactly one bottle was used.
            dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TogRegistries.CLASS_XP_1000.get(), 2));
            dev.f_8941_.m_6261_(dev, level, dev.m_21205_(), InteractionHand.MAIN_HAND);
            // Thirty ticks for the drink to finish and for the new state to reach the client.
            launcher.tick(30);
            assertEquals(1, dev.m_21205_().m_41613_());
            // The primary has 250 + 1000 = 1250; the secondary has 150 + 600 = 750.
            assertEquals(Map.of(SCOUT, 1250L, FISHERMAN, 750L), SkillService.INSTANCE.state(dev).positionXp());
            assertEquals(Map.of(SCOUT, 1250L, FISHERMAN, 750L), SkillClientInbox.latest().orElseThrow().positionXp());
        } finally {
            launcher.stop();
        }
    }
}
