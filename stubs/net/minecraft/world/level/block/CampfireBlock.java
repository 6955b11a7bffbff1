// Plain stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A campfire (keeps a block entity): lit, signal fire, waterlogged, facing. */
public class CampfireBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit"); // host-internal
    public static final BooleanProperty SIGNAL_FIRE = BooleanProperty.m_61465_("signal_fire"); // host-internal
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal
    public static final DirectionProperty FACING = DirectionProperty.horizontal("facing"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LIT, SIGNAL_FIRE, WATERLOGGED, FACING); } // createBlockStateDefinition
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 7.0D, 16.0D); } // getShape
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return BlockEntityType.CAMPFIRE.m_155264_(pos, state); } // newBlockEntity
    /**
     * Takes only the properties, unlike vanilla, whose campfire constructor also takes a particle
     * flag and a fire-damage amount; this stub neither burns entities inside it nor spawns smoke.
     */
    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(LIT, true).m_61124_(SIGNAL_FIRE, false).m_61124_(WATERLOGGED, false).m_61124_(FACING, Direction.NORTH));
    }
}
