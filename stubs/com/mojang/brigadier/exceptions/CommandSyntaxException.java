// Stand-in for Brigadier's CommandSyntaxException: an unknown or incomplete command, or a bad value.
package com.mojang.brigadier.exceptions;

public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
