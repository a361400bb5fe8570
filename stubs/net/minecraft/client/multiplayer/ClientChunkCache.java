// Stand-in for Minecraft's client chunk cache: one surface height per loaded chunk, heights[z][x]
// from chunk (0, 0); every chunk outside that grid is not loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ClientChunkCache {
    private final int[][] heights;

    public ClientChunkCache(int[][] heights) { this.heights = heights; }

    /** Null for a chunk that is not loaded; the stand-in never loads one. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return z >= 0 && z < heights.length && x >= 0 && x < heights[z].length ? new LevelChunk(heights[z][x]) : null;
    }
}
