// Stand-in for Brigadier's IntegerArgumentType: a whole number within a closed range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum, maximum;

    private IntegerArgumentType(int minimum, int maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static IntegerArgumentType integer(int minimum, int maximum) { return new IntegerArgumentType(minimum, maximum); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        // Unlike Brigadier, which accepts any in-range int, this stub refuses ten or more digits.
        if (!word.matches("-?[0-9]{1,9}")) throw new CommandSyntaxException("Expected integer, found '" + word + "'");
        return ArgumentType.within("Integer", Integer.parseInt(word), minimum, maximum);
    }
}
