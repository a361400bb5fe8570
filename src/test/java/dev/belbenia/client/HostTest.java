/*
 * Launches a second JVM on the test classpath, running the loader's Launch class on a temporary
 * game directory and a world file. It feeds that JVM chat lines on standard input and keeps
 * everything it prints. The tests then only search that output for the load line, logged uniforms,
 * sampler texels and the chat error.
 */
package dev.belbenia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One run of the stand-in host: the mod loaded by the loader, mixins woven, a real GL context. */
class HostTest {
    private static String output;

    @BeforeAll
    static void start(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("shaderpacks"));
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/iris.properties"), "shaderPack=Test\n");
        Files.writeString(game.resolve("shaderpacks/Test.txt"), "CLOUD_SPEED_MULT=150\n");
        // Three rows of chunk heights. The uniforms later show origin -752, which puts the middle
        // chunk, height 40, at column 48, read back as terrain 41.
        Path world = Files.writeString(game.resolve("world.txt"), "60 60 60\n60 40 60\n60 60 60\n");
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--enable-native-access=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launch", game.toString(), world.toString()).redirectErrorStream(true).start();
        // Closing the stream at the end of the block ends the host's input. frobnicate is an
        // unknown subcommand.
        try (var chat = host.getOutputStream()) { chat.write("/belbenia thickness 20\n/belbenia quality 64\n/belbenia frobnicate\n\n".getBytes(StandardCharsets.UTF_8)); }
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, host.waitFor(), output);
    }

    private static String last(String prefix) {
        String[] lines = output.lines().filter(line -> line.startsWith(prefix)).toArray(String[]::new);
        // Each prefix must appear exactly four times, and the fourth line is the one checked.
        assertEquals(4, lines.length, output);
        return lines[3];
    }

    @Test
    void modLoadsWithBothMixinsWoven() {
        assertTrue(output.contains("[Ridge Clouds] Client terrain bridge and /belbenia commands loaded."), output);
        assertTrue(last("[Frame] uniforms:").contains(" ridgeOrigin=") && last("[Frame] sampler ridgeField ").contains("96x96"), output);
    }

    @Test
    void uniformsFollowTheSettingsAndThePlayer() {
        // The values are thickness 20 and quality 64 from the typed commands, and 1 for enabled.
        // 1536 is 96 cells of 16 blocks, and the wind of 7.5 comes from the pack's 150 percent.
        assertTrue(last("[Frame] uniforms:").contains(" ridgeOrigin=(-752 -752) ridgeParams=(20 1 1536 64) ridgeWind=(0 7.5) "), output);
    }

    @Test
    void samplersHoldTheFlowState() {
        // Terrain 41, a cloud centre at least 12 above it, some cover, fully valid.
        Matcher texel = Pattern.compile("centre=\\(41 (\\S+) (\\S+) 1\\)").matcher(last("[Frame] sampler ridgeField 96x96 "));
        // Group 1 is the cloud centre, at least 41 + 12 = 53. Group 2 is the cover, above 0 and at
        // most 1.
        assertTrue(texel.find() && Float.parseFloat(texel.group(1)) >= 53 && Float.parseFloat(texel.group(2)) > 0 && Float.parseFloat(texel.group(2)) <= 1, output);
        assertTrue(last("[Frame] sampler ridgeMotion ").contains("96x96") && last("[Frame] sampler ridgeNoise ").contains(" 64x64x64 "), output);
    }

    @Test
    void aMistypedCommandIsAnsweredWithAnErrorAndTheRunGoesOn() {
        // The run goes on after the error, as the exit code of 0 checked at start confirms.
        assertTrue(output.contains("[Chat] [error] Unknown or incomplete command"), output);
    }
}
