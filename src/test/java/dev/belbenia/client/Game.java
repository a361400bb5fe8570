/*
 * Sets up the client once per test JVM: a temporary game directory, the mod's client initializer,
 * and its commands in a local dispatcher. Tests then type commands through run, which collects
 * replies in REPLIES. They build worlds with world and flat, advance the flow with steps, and open
 * a hidden GL window with gl.
 */
package dev.belbenia.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** The mod initialised as the host does it, in one shared game directory; commands go in as typed text. */
final class Game {
    static final Minecraft CLIENT = Minecraft.getInstance();
    static final Path CONFIG;
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static final List<String> REPLIES = new ArrayList<>();
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        public void sendFeedback(Component message) {
            // A reply that carries a suggest-command click event gets " => " and the command
            // appended, which is how the lookout teleport is matched.
            REPLIES.add(message.getString() + (message.getStyle().getClickEvent() instanceof ClickEvent.SuggestCommand(String command) ? " => " + command : ""));
        }

        public void sendError(Component message) { REPLIES.add("error: " + message.getString()); }

        public LocalPlayer getPlayer() { return CLIENT.player; }
    };
    private static boolean gl;

    static {
        // The directory must be set before the initializer runs, so the config path and files land
        // in it.
        try { CLIENT.gameDirectory = Files.createTempDirectory("game").toFile(); } catch (Exception error) { throw new IllegalStateException(error); }
        CONFIG = CLIENT.gameDirectory.toPath().resolve("config/ridge-clouds.json");
        new BelbeNiaClient().onInitializeClient();
        // The initializer registers its listener before this event fires; in the other order the
        // dispatcher would stay empty. No build context is passed.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null);
    }

    /** Runs a typed command and returns its replies, the command's result last. */
    static List<String> run(String command) throws CommandSyntaxException {
        REPLIES.clear();
        // execute runs before add, so the feedback it sends lands first and the numeric result
        // last. If execute throws, the exception passes through and no result is added.
        REPLIES.add(String.valueOf(DISPATCHER.execute(command, SOURCE)));
        return List.copyOf(REPLIES);
    }

    /** Stands the player at (x, z) in a world of chunk heights[z][x] from chunk (0, 0), then ticks. */
    static void world(int[][] heights, double x, double z, int ticks) {
        // Each call replaces the level and the player, so state from an earlier world survives
        // only in the bridge.
        CLIENT.level = new ClientLevel(Level.OVERWORLD, new ClientChunkCache(heights));
        CLIENT.player = new LocalPlayer();
        CLIENT.player.x = x;
        CLIENT.player.z = z;
        // Ticks call the end-tick listeners directly, with no frames between them.
        for (int tick = 0; tick < ticks; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
    }

    static int[][] flat(int size, int height) {
        int[][] heights = new int[size][size];
        for (int[] row : heights) java.util.Arrays.fill(row, height);
        return heights;
    }

    /**
     * Steps the flow by 0.1 s directly, without Bridge.frame's timing or its step cap.
     */
    static void steps(int count) { for (int step = 0; step < count; step++) Bridge.FLOW.step(.1f); }

    static void gl() {
        // Created once per JVM. Later calls reuse the context of the first hidden 32×32 window,
        // which is created on X11.
        if (gl) return;
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(32, 32, "test", 0, 0));
        GL.createCapabilities();
        gl = true;
    }
}
