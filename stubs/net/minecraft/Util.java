// Plain stand-in for Minecraft's net.minecraft.Util: not the class itself; only what this mod uses.
package net.minecraft;

public final class Util {
    private Util() {}

    public static long m_137550_() { return System.nanoTime() / 1_000_000L; } // getMillis (monotonic)
}
