// Stand-in for Minecraft's chat style; only the click event is kept.
package net.minecraft.network.chat;

public record Style(ClickEvent getClickEvent) {
    public Style withClickEvent(ClickEvent event) { return new Style(event); }
}
