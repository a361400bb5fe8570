// Stand-in for Minecraft's world type and its dimension keys.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>("minecraft:overworld");
}
