// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: not the class itself; only what this mod uses.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The per-block behaviour shared by every state of a block: shapes, hardness, fluid, light, piston reaction. */
public class BlockBehaviour {
    protected final BlockBehaviour.Properties f_60439_; // properties

    public BlockBehaviour(BlockBehaviour.Properties properties) { this.f_60439_ = properties; }

    // Overridable behaviour (the mod's blocks override the shape and rendering hooks).
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); } // getShape
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getCollisionShape
        return f_60439_.hasCollision ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_5939_(state, level, pos, context); } // getVisualShape
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { // getShadeBrightness
        // Vanilla shades at 0.2 when the collision shape as a whole is a full block, but here a
        // single box must fill the cube by itself, so a cube made of several boxes shades at 1.0.
        return isFullCube(state.m_60742_(level, pos, CollisionContext.m_82749_())) ? 0.2F : 1.0F;
    }
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction face) { return false; } // skipRendering
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); } // getFluidState
    public float m_7325_() { return f_60439_.explosionResistance; } // getExplosionResistance

    /** Host-internal: whether one box of the shape fills the whole unit cube. */
    protected static boolean isFullCube(VoxelShape shape) {
        for (AABB box : shape.m_83299_()) {
            if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0 && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) return true;
        }
        return false;
    }

    /** Host-internal: whether some box of the shape covers the whole face on that side. */
    protected static boolean coversFace(VoxelShape shape, Direction face) {
        for (AABB b : shape.m_83299_()) {
            boolean touches = switch (face) {
                case DOWN -> b.f_82289_ <= 0; case UP -> b.f_82292_ >= 1;
                case NORTH -> b.f_82290_ <= 0; case SOUTH -> b.f_82293_ >= 1;
                case WEST -> b.f_82288_ <= 0; case EAST -> b.f_82291_ >= 1;
            };
            boolean spans = switch (face.m_122434_()) {
                case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
            };
            if (touches && spans) return true;
        }
        return false;
    }

    /** Builder for a block's fixed settings. */
    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime;
        float explosionResistance;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean randomlyTicking;
        boolean noLootTable;
        MapColor mapColor = MapColor.NONE;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties m_284310_() { return new Properties(); } // of

        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; } // mapColor
        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; } // noCollission
        public Properties m_60955_() { this.canOcclude = false; return this; } // noOcclusion
        public Properties m_60913_(float destroyTime, float explosionResistance) { // strength
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); } // strength
        public Properties m_60966_() { return m_60978_(0.0F); } // instabreak
        public Properties m_222994_() { this.noLootTable = true; return this; } // noLootTable
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; } // lightLevel
        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; } // sound
        public Properties m_278166_(PushReaction reaction) { this.pushReaction = reaction; return this; } // pushReaction
        public Properties m_60977_() { this.randomlyTicking = true; return this; } // randomTicks

        // Host-internal settings for the vanilla blocks (air, replaceable plants, fluids).
        public Properties air() { this.isAir = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
    }

    /** One combination of property values of a block, with that block's behaviour. */
    public abstract static class BlockStateBase {
        protected final Block f_60596_; // owner
        private final Comparable<?>[] values;
        private final int index;
        private final StateDefinition<Block, BlockState> definition;
        private Map<Property<?>, Comparable<?>> valueMap;
        private int globalId = -1;

        protected BlockStateBase(Block owner, Comparable<?>[] values, int index, StateDefinition<Block, BlockState> definition) {
            this.f_60596_ = owner;
            this.values = values;
            this.index = index;
            this.definition = definition;
        }

        private BlockState self() { return (BlockState) this; }
        private Properties props() { return f_60596_.f_60439_; }

        public Block m_60734_() { return f_60596_; } // getBlock
        public boolean m_60713_(Block block) { return f_60596_ == block; } // is(Block)
        public boolean m_204336_(TagKey<Block> tag) { // is(TagKey)
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(f_60596_);
            return id != null && tag.contains(id);
        }
        public boolean m_60795_() { return props().isAir; } // isAir
        public boolean m_247087_() { return props().replaceable; } // canBeReplaced
        public boolean m_280555_() { return props().hasCollision && !props().liquid && !props().isAir; } // blocksMotion
        public boolean m_155947_() { return f_60596_ instanceof EntityBlock; } // hasBlockEntity
        public float m_60800_(BlockGetter level, BlockPos pos) { return props().destroyTime; } // getDestroySpeed
        public PushReaction m_60811_() { return props().pushReaction; } // getPistonPushReaction
        public FluidState m_60819_() { return f_60596_.m_5888_(self()); } // getFluidState

        // Shapes.
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); } // getShape
        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_60596_.m_5940_(self(), level, pos, context); } // getShape(ctx)
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); } // getCollisionShape
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_60596_.m_5939_(self(), level, pos, context); } // getCollisionShape(ctx)
        /**
         * Vanilla tests the block's support shape, and a face is sturdy there when the shape's
         * boxes together cover it. Here only the outline shape is used, and a single box must
         * cover the whole face, so a face tiled by several boxes is not sturdy in this stub.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return coversFace(m_60808_(level, pos), face); } // isFaceSturdy

        // Property values.
        public Collection<Property<?>> m_61147_() { return definition.m_61092_(); } // getProperties
        public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
            int slot = definition.slot(property);
            if (slot < 0) throw new IllegalArgumentException(f_60596_ + " has no property " + property);
            return property.m_61709_().cast(values[slot]);
        }
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { // setValue
            int slot = definition.slot(property);
            if (slot < 0) throw new IllegalArgumentException(f_60596_ + " has no property " + property + " to set");
            int to = property.indexOf(value);
            if (to < 0) throw new IllegalArgumentException(value + " is not a possible value of " + property + " on " + f_60596_);
            int from = property.indexOf(values[slot]);
            return to == from ? self() : definition.byIndex(index + (to - from) * definition.stride(slot));
        }
        public Map<Property<?>, Comparable<?>> m_61148_() { // getValues
            if (valueMap == null) {
                Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
                for (int i = 0; i < values.length; i++) map.put(definition.m_61092_().get(i), values[i]);
                valueMap = Collections.unmodifiableMap(map);
            }
            return valueMap;
        }

        /** Host-internal: the global state id (see Block.getId). */
        public int globalId() { return globalId; }
        public void assignGlobalId(int id) { if (globalId < 0) globalId = id; }

        @Override public String toString() {
            // This prints the bare registry id, as in minecraft:stone[facing=north]. Vanilla
            // starts with the block's own toString, giving Block{minecraft:stone}[facing=north].
            StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(f_60596_)));
            if (values.length > 0) {
                sb.append('[');
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) sb.append(',');
                    @SuppressWarnings({"rawtypes", "unchecked"}) String v = ((Property) definition.m_61092_().get(i)).m_6940_((Comparable) values[i]);
                    sb.append(definition.m_61092_().get(i).m_61708_()).append('=').append(v);
                }
                sb.append(']');
            }
            return sb.toString();
        }
    }
}
