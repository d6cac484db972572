// Stand-in for Mojang's brigadier (not served): a one-word string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {

    private StringArgumentType() {
    }

    public static ArgumentType<String> word() {
        return word -> word;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
