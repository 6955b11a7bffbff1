// Plain stand-in for Minecraft's net.minecraft.util.Mth: not the class itself; only what this mod uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Exact Math.sin here; Minecraft's Mth reads sine and cosine from a 65536-entry table, so its
     * results differ slightly.
     */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); } // sin
    public static float m_14089_(float radians) { return (float) Math.cos(radians); } // cos
    public static float m_14116_(float value) { return (float) Math.sqrt(value); } // sqrt
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2
    public static int m_14107_(double value) { return (int) Math.floor(value); } // floor
    public static int m_14045_(int value, int min, int max) { return Math.min(Math.max(value, min), max); } // clamp
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); } // clamp
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); } // clamp
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); } // lerp
    public static float m_14177_(float degrees) { // wrapDegrees: into [-180, 180)
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); } // rotLerp
}
