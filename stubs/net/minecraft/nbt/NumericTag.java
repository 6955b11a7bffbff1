// Plain stand-in for Minecraft's net.minecraft.nbt.NumericTag: not the class itself; only what this mod uses.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_(); // getAsNumber

    /**
     * Gives the bare number, unlike Minecraft, which gives SNBT such as 5s.
     */
    @Override public String m_7916_() { return m_8103_().toString(); }
    @Override public String toString() { return m_7916_(); }
    @Override public Tag m_6426_() { return this; } // immutable
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_()); }
    @Override public int hashCode() { return m_8103_().hashCode() * 31 + m_7060_(); }
}
