/*
 * Defines the skill menu key and the ability mode key in their own category and registers them on
 * the MOD bus; SkillHudController reads their presses each tick.
 */
package br.com.zalrerix.tog.client.hud;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SkillKeyMappings {
    public static final String CATEGORY = "key.categories.tog_ascension";
    /**
     * Each press queues a skill-state request, and the loadout screen opens once matching state
     * arrives.
     */
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.tog_ascension.open_skills",
            InputConstants.Type.KEYSYM,
            75, // K
            CATEGORY);
    /**
     * Switches ability mode on and off; its name is also shown in the mode-on message.
     */
    public static final KeyMapping ABILITY_MODE = new KeyMapping(
            "key.tog_ascension.ability_mode",
            InputConstants.Type.KEYSYM,
            342, // left Alt
            CATEGORY);

    private SkillKeyMappings() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MENU);
        event.register(ABILITY_MODE);
    }
}
