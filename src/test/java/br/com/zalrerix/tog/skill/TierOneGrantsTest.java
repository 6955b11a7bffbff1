/*
 * Chooses the light bearer and fisherman positions, waits for later grant checks, then checks four
 * loadout slots, counts three granted items across the player's inventory list, and looks for the
 * lighthouse grant message. Counts of exactly one show that repeated grant checks do not hand out
 * duplicates.
 */
package br.com.zalrerix.tog.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.destiny.DestinyPlayerMoves;
import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choosing Light Bearer and Fisherman grants their tier-I skills, both class weapons and one lighthouse. */
class TierOneGrantsTest {
    @Test
    void lightBearerAndFishermanGetSkillsWeaponsAndOneLighthouse(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            DestinyPlayerMoves.choosePositions(launcher, dev, "light_bearer", "fisherman");
            launcher.tick(40);                             // the periodic grant check runs twice more
            var loadout = SkillService.INSTANCE.state(dev).loadout();
            // Slots are zero-based: slots 0 to 2 come from the first position and 3 to 5 from the
            // second; slots 1 and 4 are not checked.
            assertEquals(id("light_deploy_lighthouse"), loadout.get(0));
            assertEquals(id("light_information_link"), loadout.get(2));
            assertEquals(id("fisherman_center_stance"), loadout.get(3));
            assertEquals(id("fisherman_entry"), loadout.get(5));
            assertEquals(1, count(dev, TogRegistries.LIGHTHOUSE));
            assertEquals(1, count(dev, TogRegistries.LIGHT_BEARER_CLASS_WEAPON));
            assertEquals(1, count(dev, TogRegistries.FISHERMAN_CLASS_WEAPON));
            // Equality with a translatable component that has no arguments, so the message must
            // carry none.
            assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text().equals(
                    Component.m_237115_("message.tog_ascension.lighthouse.item_granted"))));
        } finally {
            launcher.stop();
        }
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("tog_ascension", path);
    }

    /**
     * Sums the stack sizes of every matching stack in the player's item list, so two stacks of one
     * would count as 2; the Supplier is resolved only when called.
     */
    private static int count(ServerPlayer player, Supplier<? extends Item> item) {
        return player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item.get()))
                .mapToInt(stack -> stack.m_41613_()).sum();
    }
}
