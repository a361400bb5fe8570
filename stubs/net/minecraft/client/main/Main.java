// Stand-in for Minecraft's client main: a world of loaded chunks from a file, a hidden GLFW window
// with an OpenGL 3.3 context, and chat read from standard input. After each line it runs one second:
// 20 client ticks and about 60 frames, each frame doing Iris's part (Pipeline), then a frame report.
// Started by the stand-in loader: java net.fabricmc.loader.Launch <game directory> <world file>.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.irisshaders.iris.pipeline.Pipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Main {
    public static void main(String[] args) throws Exception {
        Minecraft client = Minecraft.getInstance();
        client.gameDirectory = new File(args[0]);
        // One line per chunk row from north to south, one surface height per chunk from west to east.
        List<int[]> rows = Files.readAllLines(Path.of(args[1])).stream().filter(line -> !line.isBlank())
                .map(line -> Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray()).toList();
        client.level = new ClientLevel(Level.OVERWORLD, new ClientChunkCache(rows.toArray(int[][]::new)));
        client.player = new LocalPlayer();
        client.player.x = rows.get(0).length * 8;
        client.player.z = rows.size() * 8;

        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start; run under xvfb-run");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(320, 240, "Minecraft", 0, 0);
        if (window == 0) throw new IllegalStateException("No OpenGL 3.3 context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(Component message) {
                System.out.println("[Chat] " + message.getString()
                        + (message.getStyle().getClickEvent() instanceof ClickEvent.SuggestCommand(String command) ? " [click suggests: " + command + "]" : ""));
            }

            public void sendError(Component message) { System.out.println("[Chat] [error] " + message.getString()); }

            public LocalPlayer getPlayer() { return client.player; }
        };
        Pipeline iris = new Pipeline();

        BufferedReader chat = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = chat.readLine()) != null; ) {
            System.out.println("> " + line);
            String[] words = line.trim().split(" +");
            try {
                if (words[0].equals("/tp") && words.length >= 4) {
                    // The one vanilla command: /tp [@s] x y z [yaw pitch].
                    int first = words[1].equals("@s") ? 2 : 1;
                    client.player.x = Double.parseDouble(words[first]);
                    client.player.y = Double.parseDouble(words[first + 1]);
                    client.player.z = Double.parseDouble(words[first + 2]);
                } else if (line.startsWith("/") && dispatcher.knows(words[0].substring(1))) dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException | RuntimeException error) { source.sendError(Component.literal(String.valueOf(error.getMessage()))); }
            long start = System.nanoTime();
            for (int frame = 0; frame < 60; frame++) {
                if (frame % 3 == 0) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                iris.frame();
                GLFW.glfwPollEvents();
                long wait = start + (frame + 1) * 1_000_000_000L / 60 - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
            iris.report();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
