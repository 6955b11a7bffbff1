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

    /** The server's own commands; the mod adds its own through RegisterCommandsEvent. */
    public Commands() {
        // /reload (op level 2): reads the data packs again and runs every reload listener; a failed reload keeps the old data.
        dispatcher.register(m_82127_("reload").requires(source -> source.m_6761_(2)).executes(context -> {
            CommandSourceStack source = context.getSource();
            source.m_288197_(() -> Component.m_237115_("commands.reload.success"), true);
            try {
                // The reload runs synchronously here; Minecraft reloads asynchronously and reports
                // failure when the future fails.
                source.m_81377_().reloadData();
                return 1;
            } catch (RuntimeException e) {
                System.err.println("Failed to reload data packs, keeping old data: " + e);
                source.m_81352_(Component.m_237115_("commands.reload.failure"));
                return 0;
            }
        }));
    }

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
            // The context is plain gray here; Minecraft shows the last ten characters before the
            // cursor, clickable, with a here-marker.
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
