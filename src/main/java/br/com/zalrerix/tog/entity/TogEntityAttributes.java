/*
 * Supplies the attribute sets for the mod's five custom entity types when Forge posts
 * EntityAttributeCreationEvent on the mod bus. Each entity class's static createAttributes builder
 * is built with m_22265_ and paired with the type taken from TogRegistries.
 */
package br.com.zalrerix.tog.entity;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaShinheuhEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TogEntityAttributes {

    private TogEntityAttributes() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each .get() resolves a registry entry, so every listed type must already be registered
        // when this event fires.
        event.put(TogRegistries.HEADON.get(), HeadonEntity.createAttributes().m_22265_());
        event.put(TogRegistries.WHITE_STEEL_EEL.get(), WhiteSteelEelEntity.createAttributes().m_22265_());
        event.put(TogRegistries.FLOOR_TWO_SEA_SHINHEUH.get(), FloorTwoSeaShinheuhEntity.createAttributes().m_22265_());
        event.put(TogRegistries.FLOOR_ONE_TEST_BALL.get(), FloorOneTestBallEntity.createAttributes().m_22265_());
        event.put(TogRegistries.REGULAR.get(), RegularEntity.createAttributes().m_22265_());
    }
}
