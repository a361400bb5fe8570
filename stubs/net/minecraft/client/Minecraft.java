// Stand-in for Minecraft's client: data in fields, set by the stand-in game (stubs/.../main/Main).
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public File gameDirectory = new File(".");
    public ClientLevel level;
    public LocalPlayer player;

    public static Minecraft getInstance() { return INSTANCE; }
}
