/*
 * Registers one renderer factory per ToG entity type when Forge fires the renderer registration
 * event, subscribed on the mod event bus and on the client only. Each call pairs a registry entry
 * with a renderer constructor reference. The Baang and orb types share ShinsooEnergyRenderer,
 * which chooses what to draw from the entity's runtime type.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Central client registration point for ToG entity renderers.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TogEntityRenderers {
    /**
     * The class holds only a static handler, so its constructor is private.
     */
    private TogEntityRenderers() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast drops the generic check between entity type and renderer, so the
        // compiler won't catch a mismatched pairing; each line must be kept consistent by hand.
        event.registerEntityRenderer((EntityType) TogRegistries.HEADON.get(), HeadonRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.WHITE_STEEL_EEL.get(), WhiteSteelEelRenderer::new);
        event.registerEntityRenderer(
                (EntityType) TogRegistries.FLOOR_TWO_SEA_SHINHEUH.get(),
                FloorTwoSeaShinheuhRenderer::new);
        event.registerEntityRenderer(
                (EntityType) TogRegistries.FLOOR_TWO_EXIT_BUBBLE.get(),
                FloorTwoExitBubbleRenderer::new);
        event.registerEntityRenderer(
                (EntityType) TogRegistries.FLOOR_ONE_TEST_BALL.get(),
                FloorOneTestBallRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.LIGHTHOUSE_ENTITY.get(), LighthouseRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.REGULAR.get(), RegularRenderer::new);
        event.registerEntityRenderer(
                (EntityType) TogRegistries.TRAINING_SPEAR_PROJECTILE.get(),
                TrainingSpearRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.SHINSOO_BAANG.get(), ShinsooEnergyRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.SHINSOO_ORB.get(), ShinsooEnergyRenderer::new);
        event.registerEntityRenderer((EntityType) TogRegistries.SHINSOO_RAIN.get(), ShinsooRainRenderer::new);
    }
}
