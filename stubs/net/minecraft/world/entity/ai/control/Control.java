// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.control;

public interface Control {
    /** Turns an angle toward a target angle by at most maxStep degrees. */
    default float m_24991_(float from, float to, float maxStep) { // rotlerp
        float delta = wrapDegrees(to - from);
        if (delta > maxStep) delta = maxStep;
        if (delta < -maxStep) delta = -maxStep;
        return from + delta;
    }

    static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
