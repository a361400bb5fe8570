// Stand-in for Minecraft's client world: its dimension and its loaded chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    private final ResourceKey<Level> dimension;
    private final ClientChunkCache chunks;

    public ClientLevel(ResourceKey<Level> dimension, ClientChunkCache chunks) { this.dimension = dimension; this.chunks = chunks; }

    public ResourceKey<Level> dimension() { return dimension; }

    public ClientChunkCache getChunkSource() { return chunks; }
}
