// Plain stand-in for Minecraft's net.minecraft.client.player.Input: not the class itself; only what this mod uses.
package net.minecraft.client.player;

/** The local player's movement input for this tick, as set by the stand-in client. */
public class Input {
    public float f_108566_; // leftImpulse
    public float f_108567_; // forwardImpulse
    public boolean f_108568_; // up
    public boolean f_108569_; // down
    public boolean f_108570_; // left
    public boolean f_108571_; // right
    public boolean f_108572_; // jumping
    public boolean f_108573_; // shiftKeyDown

    /** Derives the impulses from the held direction keys. */
    public void m_214106_(boolean slowDown, float slowDownFactor) { // tick
        // Minecraft's Input does nothing here; its keyboard subclass computes this.
        f_108567_ = (f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F) * (slowDown ? slowDownFactor : 1.0F);
        f_108566_ = (f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F) * (slowDown ? slowDownFactor : 1.0F);
    }
}
