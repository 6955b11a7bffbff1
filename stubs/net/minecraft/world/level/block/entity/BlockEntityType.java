// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one and which blocks may hold it. */
public class BlockEntityType<T extends BlockEntity> {
    // Host-internal: the vanilla block entity types of the blocks the mod names.
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("chest", ChestBlockEntity::new, Set.of());
    public static final BlockEntityType<BlockEntity> SPAWNER = plain("mob_spawner");
    public static final BlockEntityType<BlockEntity> BEACON = plain("beacon");
    public static final BlockEntityType<BlockEntity> CAMPFIRE = plain("campfire");
    public static final BlockEntityType<BlockEntity> JIGSAW = plain("jigsaw");

    private static BlockEntityType<BlockEntity> plain(String id) {
        BlockEntityType<BlockEntity>[] self = new BlockEntityType[1];
        self[0] = new BlockEntityType<>(id, (pos, state) -> new BlockEntity(self[0], pos, state), Set.of());
        return self[0];
    }

    private final ResourceLocation id;
    private final BlockEntitySupplier<? extends T> factory;
    /**
     * Every type here gets an empty set and nothing reads it; the game checks blocks against it.
     */
    private final Set<Block> validBlocks;

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state); // create
    }

    /** Host-internal: a type with its vanilla id. */
    public BlockEntityType(String id, BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.id = new ResourceLocation("minecraft", id);
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); } // create
    /** Host-internal: the vanilla id. */
    public ResourceLocation id() { return id; }
    @Override public String toString() { return id.toString(); }
}
