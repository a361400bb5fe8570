// Stand-in for Minecraft's chat text: plain text with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public record Component(String getString, Style getStyle) {
    public static Component literal(String text) { return new Component(text, new Style(null)); }

    public Component withStyle(UnaryOperator<Style> change) { return new Component(getString, change.apply(getStyle)); }
}
