// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: not the class itself; only what this mod uses.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

// Read from a dimension_type JSON (or the overworld defaults); component names follow the SRG fields.
public record DimensionType(
        boolean f_223549_, // hasSkylight
        ResourceLocation f_63837_, // effectsLocation
        int f_156647_, // minY
        int f_156648_) { // height
}
