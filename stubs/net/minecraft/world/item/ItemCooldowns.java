// Plain stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-player item cooldowns, counted in the owner's ticks (tick() is called once per player tick). */
public class ItemCooldowns {
    private final Map<Item, long[]> cooldowns = new HashMap<>(); // item -> {start tick, end tick}
    private long tickCount;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; } // isOnCooldown

    /** Remaining fraction of the cooldown, 0 when none. */
    public float m_41521_(Item item, float partialTick) { // getCooldownPercent
        long[] window = cooldowns.get(item);
        if (window == null) return 0.0F;
        float total = window[1] - window[0];
        float left = window[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() { // tick
        tickCount++;
        cooldowns.values().removeIf(window -> window[1] <= tickCount);
    }

    public void m_41524_(Item item, int ticks) { cooldowns.put(item, new long[] {tickCount, tickCount + ticks}); } // addCooldown
}
