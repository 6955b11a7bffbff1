/*
 * Supplies attribute sets on the mod event bus: Yuri and Evan each get their own builder, and each
 * registered tower icon gets one built from its own profile. TowerIconEntity later re-applies
 * these profile values at runtime.
 */
package br.com.zalrerix.tog.npc;

import br.com.zalrerix.tog.npc.icon.TowerIconEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YuriEvanEntityAttributes {
    private YuriEvanEntityAttributes() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(TogCharacterRegistries.YURI.get(), YuriEntity.createAttributes().m_22265_());
        event.put(TogCharacterRegistries.EVAN.get(), EvanEntity.createAttributes().m_22265_());
        // One put per icon entry, taking both the entity type and the stats from that same entry.
        TogCharacterRegistries.towerIcons().forEach(icon -> event.put(icon.entityType().get(),
                TowerIconEntity.createAttributes(icon.profile()).m_22265_()));
    }
}
