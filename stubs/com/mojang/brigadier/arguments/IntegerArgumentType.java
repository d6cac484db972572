// Stand-in for Mojang's brigadier (not served): a whole number argument with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType {

    private IntegerArgumentType() {
    }

    public static ArgumentType<Integer> integer(int min) {
        return word -> (int) LongArgumentType.parse(word, min, Integer.MAX_VALUE, "Integer");
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
