/*
 * Declares the mod's sound events in a deferred register under the "tog_ascension" namespace,
 * holding one title-menu sound. Its SoundEvent is created only when the sound registry event fires
 * after register(modBus).
 */
package br.com.zalrerix.tog.registry;

import br.com.zalrerix.tog.TogAscension;

import java.util.Objects;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TogSoundEvents {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "tog_ascension");

    /**
     * The registry name and the location given to the SoundEvent share the path
     * "menu/title_menu_opening", so change both together.
     */
    public static final RegistryObject<SoundEvent> TITLE_MENU_OPENING =
            SOUND_EVENTS.register("menu/title_menu_opening", () -> SoundEvent.m_262824_(TogAscension.id("menu/title_menu_opening")));

    private TogSoundEvents() {
    }

    public static void register(IEventBus modBus) {
        Objects.requireNonNull(modBus, "modBus");
        SOUND_EVENTS.register(modBus);
    }
}
