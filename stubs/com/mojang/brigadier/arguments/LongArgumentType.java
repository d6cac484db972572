// Stand-in for Mojang's brigadier (not served): a long argument with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType {

    private LongArgumentType() {
    }

    public static ArgumentType<Long> longArg(long min) {
        // Brigadier returns a LongArgumentType object here; this stub returns a bare lambda
        // instead.
        return word -> parse(word, min, Long.MAX_VALUE, "Long");
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    static long parse(String word, long min, long max, String kind) throws CommandSyntaxException {
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind.toLowerCase() + " '" + word + "'");
        }
        if (value < min) {
            throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value);
        }
        if (value > max) {
            throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
