// Stand-in for Minecraft's client player: a position, moved by the stand-in game's /tp.
package net.minecraft.client.player;

public final class LocalPlayer {
    public double x, y, z;

    public double getX() { return x; }

    public double getZ() { return z; }
}
