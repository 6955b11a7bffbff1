// Plain stand-in for Minecraft's net.minecraft.stats.Stat: not the class itself; only what this mod uses.
package net.minecraft.stats;

// One statistic: a stat type applied to a value (e.g. "used" + an item); players count it.
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }

    @Override public String toString() { return type.name() + ":" + value; }
}
