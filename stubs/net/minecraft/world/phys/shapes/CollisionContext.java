// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: not the class itself; only what this mod uses.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() { return new CollisionContext() {}; } // empty: no entity in the context
}
