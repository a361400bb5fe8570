// Stand-in for Minecraft's chunk: one surface height for all of its columns.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.Heightmap;

public final class LevelChunk {
    private final int height;

    public LevelChunk(int height) { this.height = height; }

    public boolean isEmpty() { return false; }

    public int getHeight(Heightmap.Types type, int x, int z) { return height; }
}
