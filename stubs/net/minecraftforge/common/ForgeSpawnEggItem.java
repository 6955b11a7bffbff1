// Plain stand-in for Forge's net.minecraftforge.common.ForgeSpawnEggItem: not the class itself; only what this mod uses.
package net.minecraftforge.common;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/** A spawn egg whose entity type is resolved late through a supplier (the type is registered after the item). */
public class ForgeSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    /** The type named by the stack's EntityTag.id when present and known, else this egg's own type (overrides SpawnEggItem's). */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) { // getType
        if (tag != null && tag.m_128425_("EntityTag", 10)) { // contains, compound
            CompoundTag entityTag = tag.m_128469_("EntityTag"); // getCompound
            if (entityTag.m_128425_("id", 8)) { // contains, string
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id")); // tryParse, getString
                if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) return BuiltInRegistries.f_256780_.m_7745_(id); // ENTITY_TYPE containsKey, get
            }
        }
        return typeSupplier.get();
    }

    /** Dispenser use; the stand-in host has no dispensers, so spawn eggs bring no dispense behaviour. */
    @Nullable
    protected DispenseItemBehavior createDispenseBehavior() {
        // Forge's class returns a dispense behaviour that spawns the egg's entity; this stub
        // returns null instead.
        return null;
    }
}
