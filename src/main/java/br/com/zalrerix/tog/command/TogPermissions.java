/*
 * Gates the Tower management menu on the vanilla permission level in adminMenuPermissionLevel,
 * read anew at each call, with one overload for a player and one for a command source.
 */
package br.com.zalrerix.tog.command;

import br.com.zalrerix.tog.config.TogConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Permission checks for privileged TOG administrative actions. */
public final class TogPermissions {
    private TogPermissions() {}

    public static boolean canUseAdminMenu(ServerPlayer player) {
        return player.m_20310_(TogConfig.SERVER.adminMenuPermissionLevel.get());
    }

    public static boolean canUseAdminMenu(CommandSourceStack source) {
        return source.m_6761_(TogConfig.SERVER.adminMenuPermissionLevel.get());
    }
}
