// Stand-in for Mojang's brigadier (not served): reads one typed word as an argument's value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface ArgumentType<T> {
    /**
     * Gets a word; brigadier's parse reads a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
