// Plain stand-in for Minecraft's net.minecraft.util.random.WeightedRandomList: not the class itself; only what this mod uses.
package net.minecraft.util.random;

import java.util.List;

public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<? extends E> items) { this.items = List.copyOf(items); }

    public static <E> WeightedRandomList<E> m_146328_(List<? extends E> items) { return new WeightedRandomList<>(items); } // create
    public List<E> m_146338_() { return items; } // unwrap
}
