// Stand-in for Minecraft's chat click events.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Places the command in the chat box without running it. */
    record SuggestCommand(String command) implements ClickEvent {}
}
