// Plain stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: not the class itself; only what this mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command (a player or the console): where, with which permission level, and where feedback goes. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));
    private static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.entity"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; } // hasPermission
    public String m_81368_() { return textName; } // getTextName
    public MinecraftServer m_81377_() { return server; } // getServer
    public ServerLevel m_81372_() { return level; } // getLevel
    public Vec3 m_81371_() { return position; } // getPosition
    @Nullable public Entity m_81373_() { return entity; } // getEntity

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /** Sends the message to the source; when logged, other operators see it as "[name: message]". */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { // sendSuccess
        Component text = message.get();
        if (source.m_6999_()) source.m_213846_(text);
        // Unlike Minecraft, this stub checks neither the sendCommandFeedback nor the
        // logAdminCommands game rule, has no silent flag, and logs nothing to the console. It
        // sends the notice as plain unstyled text to each other player with permission level 2 or
        // more, rather than to players on the operator list.
        if (allowLogging && source.m_6102_()) {
            Component notice = Component.m_237113_("[" + displayName.getString() + ": " + text.getString() + "]");
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player != entity && player.m_20310_(2)) player.m_213846_(notice);
            }
        }
    }

    public void m_81352_(Component message) { // sendFailure
        if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    @Override public Collection<String> m_5982_() { // getOnlinePlayerNames
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) names.add(player.m_36316_().getName());
        return names;
    }
}
