// Plain stand-in for Minecraft's net.minecraft.util.RandomSource: not the class itself; only what this mod uses.
package net.minecraft.util;

import java.util.Random;

/** Backed by java.util.Random, so create(seed) gives java.util.Random's sequence for that seed. */
public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new Backed(new Random(seed)); } // create(seed)

    Random source(); // the backing generator

    default int m_188503_(int bound) { return source().nextInt(bound); } // nextInt(bound)
    default boolean m_188499_() { return source().nextBoolean(); } // nextBoolean
    default float m_188501_() { return source().nextFloat(); } // nextFloat
    default double m_188500_() { return source().nextDouble(); } // nextDouble
    default double m_188583_() { return source().nextGaussian(); } // nextGaussian

    record Backed(Random source) implements RandomSource {}
}
