// Plain stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: not the class itself; only what this mod uses.
package net.minecraft.world.item;

/** Whether tooltips show advanced (F3+H) details. */
public interface TooltipFlag {
    TooltipFlag f_256752_ = new Default(false, false); // NORMAL
    TooltipFlag f_256730_ = new Default(true, false); // ADVANCED

    boolean m_7050_(); // isAdvanced
    boolean m_257552_(); // isCreative

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean m_7050_() { return advanced; }
        @Override public boolean m_257552_() { return creative; }
    }
}
