// Stand-in for Mojang's brigadier (not served): a typed command that cannot run, with the line the typer sees.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
