// Plain stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: not the class itself; only what this mod uses.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;

public class ForgeRegistries {
    /** Every registry a RegisterEvent is fired for, in firing order (blocks before the items that may name them). */
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = add(Registries.f_256747_, BuiltInRegistries.f_256975_); // BLOCK
    public static final IForgeRegistry<Item> ITEMS = add(Registries.f_256913_, BuiltInRegistries.f_257033_); // ITEM
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = add(Registries.f_256840_, BuiltInRegistries.f_256894_); // SOUND_EVENT
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = add(Registries.f_256939_, BuiltInRegistries.f_256780_); // ENTITY_TYPE
    static final IForgeRegistry<CreativeModeTab> CREATIVE_MODE_TABS = add(Registries.f_279569_, BuiltInRegistries.f_279662_); // CREATIVE_MODE_TAB

    private static <V> IForgeRegistry<V> add(ResourceKey<? extends Registry<V>> key, Registry<V> registry) {
        @SuppressWarnings("unchecked")
        ForgeRegistry<V> wrapped = new ForgeRegistry<>((ResourceKey<Registry<V>>) key, registry);
        BY_KEY.put(key.m_135782_(), wrapped);
        return wrapped;
    }

    /** Launcher hook: posts one RegisterEvent per registry on the mod bus, as Forge does during loading. */
    public static void fireRegisterEvents(IEventBus modBus) {
        // Only the five registries above get an event; Forge fires one for every registry.
        for (ForgeRegistry<?> registry : BY_KEY.values()) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
