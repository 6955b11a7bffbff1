/*
 * Registers client renderers on the mod-bus renderer registration event: one each for Yuri and
 * Evan, then one TowerIconRenderer for every entry from towerIcons().
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.npc.TogCharacterRegistries;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class YuriEvanEntityRenderers {
    private YuriEvanEntityRenderers() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TogCharacterRegistries.YURI.get(), YuriRenderer::new);
        event.registerEntityRenderer(TogCharacterRegistries.EVAN.get(), EvanRenderer::new);
        // Each lambda captures its own registration, so every tower icon entity type gets
        // renderers built with that registration's profile. The profile, not the entity type,
        // decides the arm shape and layer.
        TogCharacterRegistries.towerIcons().forEach(registration ->
                event.registerEntityRenderer(registration.entityType().get(), context -> new TowerIconRenderer(context, registration.profile())));
    }
}
