// Plain stand-in for Minecraft's net.minecraft.commands.CommandSource: not the class itself; only what this mod uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command source's feedback goes (a player's chat, the console). */
@FunctionalInterface
public interface CommandSource {
    /**
     * This source accepts everything here; Minecraft's NULL source accepts nothing.
     */
    CommandSource f_80164_ = message -> {}; // NULL

    void m_213846_(Component message); // sendSystemMessage

    default boolean m_6999_() { return true; } // acceptsSuccess
    default boolean m_7028_() { return true; } // acceptsFailure
    default boolean m_6102_() { return true; } // shouldInformAdmins
}
