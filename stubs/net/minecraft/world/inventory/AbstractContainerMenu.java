// Plain stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: not the class itself; only what this mod uses.
package net.minecraft.world.inventory;

/** A player's open menu; the stand-in has no client to sync slots to, so it only counts broadcasts. */
public class AbstractContainerMenu {
    private int broadcasts;

    public void m_38946_() { this.broadcasts++; } // broadcastChanges
}
