// Plain stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: not the class itself; only what this mod uses.
package net.minecraft.util.profiling;

/** Profiling sections; the stand-in host does not profile, so both calls do nothing. */
public interface ProfilerFiller {
}
