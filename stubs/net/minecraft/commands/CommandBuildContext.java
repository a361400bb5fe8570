// Stand-in for Minecraft's command build context; this mod never reads it.
package net.minecraft.commands;

public interface CommandBuildContext {}
