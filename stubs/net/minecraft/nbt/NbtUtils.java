// Plain stand-in for Minecraft's net.minecraft.nbt.NbtUtils: not the class itself; only what this mod uses.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states as {Name: "ns:path", Properties: {name: value}}. */
public final class NbtUtils {
    private NbtUtils() {}

    /** An unknown block reads as air; unknown properties or values are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) { // readBlockState
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        // A malformed Name parses to null here, and the state reads as air. Minecraft builds the
        // id with the ResourceLocation constructor, which throws ResourceLocationException for
        // such a name.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<? extends Holder<Block>> holder = id == null ? Optional.empty() : blocks.m_254926_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) return Blocks.f_50016_.m_49966_();
        Block block = holder.get().m_203334_();
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            StateDefinition<Block, BlockState> definition = block.m_49965_();
            for (String name : properties.m_128431_()) {
                Property<?> property = definition.m_61081_(name);
                if (property != null) state = withValue(state, property, properties.m_128461_(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.m_6215_(value);
        return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : state;
    }

    public static CompoundTag m_129202_(BlockState state) { // writeBlockState
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((property, value) -> properties.m_128359_(property.m_61708_(), name(property, value)));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.m_6940_((T) value); }
}
