// Plain stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends BlockGetter {
    RandomSource m_213780_(); // getRandom
    @Nullable MinecraftServer m_7654_(); // getServer
    DifficultyInstance m_6436_(BlockPos pos); // getCurrentDifficultyAt
    boolean m_7232_(int x, int z); // hasChunk
    boolean m_7731_(BlockPos pos, BlockState state, int flags); // setBlock
    boolean m_7471_(BlockPos pos, boolean isMoving); // removeBlock
    boolean m_46961_(BlockPos pos, boolean drop); // destroyBlock
    int m_6924_(Heightmap.Types type, int x, int z); // getHeight
    boolean m_45527_(BlockPos pos); // canSeeSky
    boolean m_45756_(@Nullable Entity entity, AABB box); // noCollision
    boolean m_7967_(Entity entity); // addFreshEntity
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter); // getEntities
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter); // getEntitiesOfClass
    <T extends Entity> List<T> m_45976_(Class<T> type, AABB box); // getEntitiesOfClass
}
