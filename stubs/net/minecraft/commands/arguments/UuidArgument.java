// Plain stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: not the class itself; only what this mod uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public class UuidArgument implements ArgumentType<UUID> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.m_237115_("argument.uuid.invalid"));

    private UuidArgument() {}

    public static UuidArgument m_113850_() { return new UuidArgument(); } // uuid
    public static UUID m_113853_(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); } // getUuid

    @Override public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        try {
            return UUID.fromString(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            // This stub attaches the reader position to the error; Minecraft throws the
            // invalid-UUID error without that context.
            throw INVALID.createWithContext(reader);
        }
    }
}
