// Plain stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the class itself; only what this mod uses.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's static registries; the vanilla entries the mod names are added when this class loads. */
public class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> BY_KEY = new LinkedHashMap<>();
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    public static final Registry<Block> f_256975_ = add(Registries.f_256747_, AIR); // BLOCK
    public static final Registry<Item> f_257033_ = add(Registries.f_256913_, AIR); // ITEM
    public static final Registry<SoundEvent> f_256894_ = add(Registries.f_256840_, null); // SOUND_EVENT
    /**
     * This stub sets no default, so an unknown id gives null; vanilla's entity type registry falls
     * back to pig.
     */
    public static final Registry<EntityType<?>> f_256780_ = add(Registries.f_256939_, null); // ENTITY_TYPE
    public static final Registry<CreativeModeTab> f_279662_ = add(Registries.f_279569_, null); // CREATIVE_MODE_TAB

    static {
        // Vanilla content registers itself from these classes' initialisers.
        Blocks.bootstrap();
        Items.bootstrap();
        SoundEvents.bootstrap();
    }

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId);
        BY_KEY.put(key.m_135782_(), registry);
        return registry;
    }

    /** Host-internal: the built-in registry with that registry id, or null. */
    @Nullable public static Registry<?> byKey(ResourceLocation id) { return BY_KEY.get(id); }
}
