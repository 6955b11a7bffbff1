// Plain stand-in for Minecraft's net.minecraft.util.RandomSource: not the class itself; only what this mod uses.
package net.minecraft.util;

import java.util.Random;

/** Backed by java.util.Random, so create(seed) gives java.util.Random's sequence for that seed. */
public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new Backed(new Random(seed)); } // create(seed)
    static RandomSource m_216327_() { return new Backed(new Random()); } // create

    Random source(); // the backing generator

    default int m_188502_() { return source().nextInt(); } // nextInt
    default int m_188503_(int bound) { return source().nextInt(bound); } // nextInt(bound)
    default int m_216339_(int min, int maxInclusive) { return min + source().nextInt(maxInclusive - min + 1); } // nextIntBetweenInclusive
    default int m_216332_(int min, int maxExclusive) { return min + source().nextInt(maxExclusive - min); } // nextInt(min, max)
    default long m_188505_() { return source().nextLong(); } // nextLong
    default boolean m_188499_() { return source().nextBoolean(); } // nextBoolean
    default float m_188501_() { return source().nextFloat(); } // nextFloat
    default double m_188500_() { return source().nextDouble(); } // nextDouble
    default double m_188583_() { return source().nextGaussian(); } // nextGaussian
    default double m_216328_(double mean, double spread) { return mean + spread * (m_188500_() - m_188500_()); } // triangle
    default void m_188584_(long seed) { source().setSeed(seed); } // setSeed

    record Backed(Random source) implements RandomSource {}
}
