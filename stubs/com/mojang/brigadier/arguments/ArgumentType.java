// Stand-in for Brigadier's ArgumentType: parses and checks one word of a command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    /** The range check both number types share; kind names the type in the message. */
    static <V extends Comparable<V>> V within(String kind, V value, V minimum, V maximum) throws CommandSyntaxException {
        if (value.compareTo(minimum) < 0) throw new CommandSyntaxException(kind + " must not be less than " + minimum + ", found " + value);
        if (value.compareTo(maximum) > 0) throw new CommandSyntaxException(kind + " must not be more than " + maximum + ", found " + value);
        return value;
    }
}
