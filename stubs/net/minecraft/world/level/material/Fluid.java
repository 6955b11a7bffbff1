// Plain stand-in for Minecraft's net.minecraft.world.level.material.Fluid: not the class itself; only what this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

/** A fluid kind (empty, water source or flowing water). */
public class Fluid {
    private final ResourceLocation id;
    private final boolean source;
    private final String family;
    private final FluidState defaultState;

    Fluid(String id, String family, boolean source) {
        this.id = new ResourceLocation("minecraft", id);
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this, source ? 8 : family.isEmpty() ? 0 : 1, false);
    }

    public FluidState m_76145_() { return defaultState; } // defaultFluidState
    public boolean m_6212_(Fluid other) { return other.family.equals(family); } // isSame
    public boolean m_7444_(FluidState state) { return source; } // isSource
    /** Host-internal: the registry id. */
    public ResourceLocation id() { return id; }
    /** Host-internal: "" for empty, else the fluid family ("water"). */
    String family() { return family; }
    @Override public String toString() { return id.toString(); }
}
