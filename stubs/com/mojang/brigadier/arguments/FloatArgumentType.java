// Stand-in for Brigadier's FloatArgumentType: a decimal number within a closed range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum, maximum;

    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static FloatArgumentType floatArg(float minimum, float maximum) { return new FloatArgumentType(minimum, maximum); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        // Digits, a dot and a leading minus only, so NaN, Infinity and hex forms are refused.
        if (!word.matches("-?[0-9]*\\.?[0-9]+")) throw new CommandSyntaxException("Expected float, found '" + word + "'");
        return ArgumentType.within("Float", Float.parseFloat(word), minimum, maximum);
    }
}
