// Plain stand-in for Minecraft's net.minecraft.commands.Commands: not the class itself; only what this mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The server's command tree and the entry point that runs one typed command for a source. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); } // literal
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); } // argument

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; } // getDispatcher

    /** Runs the command (a leading '/' is dropped); syntax and runtime failures go to the source as failure messages. */
    public int m_230957_(CommandSourceStack source, String command) { // performPrefixedCommand
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getRawMessage().getString()));
            if (e.getContext() != null) source.m_81352_(Component.m_237113_(e.getContext()).m_130940_(ChatFormatting.GRAY));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237115_("command.failed"));
            System.err.println("Command '" + line + "' failed: " + e);
            e.printStackTrace();
            return 0;
        }
    }
}
