/*
 * Each provider owns one TowerPlayerData for its player, hands it out through a LazyOptional, and
 * saves or loads it as NBT by delegating to the data's save and load. After invalidate the same
 * data object is kept, and the next getCapability wraps it in a fresh LazyOptional, which lets
 * revived capabilities reach it again, as during a player clone.
 */
package br.com.zalrerix.tog.character;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/** Attaches and serializes one player's tower data; the LazyOptional is recreated after invalidation. */
public final class TowerPlayerDataProvider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
    private final TowerPlayerData data = new TowerPlayerData();
    private LazyOptional<ITowerPlayerData> optional = createOptional();

    @Override
    public synchronized <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        if (!optional.isPresent()) {
            optional = createOptional();
        }
        return TowerPlayerCapability.PLAYER.orEmpty(capability, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        data.load(nbt);
    }

    public synchronized void invalidate() {
        optional.invalidate();
    }

    private LazyOptional<ITowerPlayerData> createOptional() {
        return LazyOptional.of(() -> data);
    }
}
