// Plain stand-in for Minecraft's net.minecraft.world.level.block.LanternBlock: not the class itself; only what this host needs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lantern standing or hanging. */
public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BooleanProperty.m_61465_("hanging"); // host-internal
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged"); // host-internal

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(HANGING, WATERLOGGED); } // createBlockStateDefinition
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getShape
        // Each outline here is one 6-wide box to the top, unlike the game, which joins a 6-wide
        // body with a narrower 4-wide cap above it.
        return state.m_61143_(HANGING) ? Block.m_49796_(5.0D, 1.0D, 5.0D, 11.0D, 10.0D, 11.0D) : Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 9.0D, 11.0D);
    }
    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(HANGING, false).m_61124_(WATERLOGGED, false));
    }
}
