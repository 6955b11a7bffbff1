// Plain stand-in for brigadier's com.mojang.brigadier.arguments.LongArgumentType: not the class itself; only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    /**
     * These messages name only the bound; in brigadier the too-small and too-big errors take two
     * values and also name the number that was found.
     */
    private static final DynamicCommandExceptionType TOO_SMALL = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be less than " + v));
    private static final DynamicCommandExceptionType TOO_BIG = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be more than " + v));
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) { reader.setCursor(start); throw TOO_SMALL.createWithContext(reader, minimum); }
        if (result > maximum) { reader.setCursor(start); throw TOO_BIG.createWithContext(reader, maximum); }
        return result;
    }
}
