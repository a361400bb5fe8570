/*
 * Connects the Minecraft client to a FlowField cloud simulation and to the GL textures a renderer
 * reads. tick runs once per client tick. It reloads the JSON settings when the file time changes,
 * keeps a grid origin placed around the player, samples terrain heights from loaded chunks and
 * schedules lee recomputation. frame advances the simulation in fixed 1/30 s steps and refreshes
 * wind speed from the shader pack's options. The texture getters upload float data lazily, and the
 * other getters give the renderer origin, bounds, wind and parameters. All of this state is static
 * and shared.
 */
package dev.belbenia.client;

import com.google.gson.GsonBuilder;

import dev.belbenia.core.FlowField;

import java.io.BufferedReader;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

public final class Bridge {
    /**
     * Shared simulation grid. Its n and cell size fix the texture dimensions and the world span
     * covered.
     */
    public static final FlowField FLOW = new FlowField(96, 16f);

    /**
     * One staging buffer of four floats per cell, reused for both the terrain and motion uploads.
     */
    private static final FloatBuffer pixels = BufferUtils.createFloatBuffer(FLOW.n * FLOW.n * 4);
    private static Settings settings = new Settings();
    private static Path config;
    /**
     * File time of the config as last read or written. It starts at -1 so the first check rereads
     * the file even when a missing file reports 0.
     */
    private static long configStamp = -1;
    private static long lastFrame = 0;
    private static long lastSettings = 0;
    private static ClientLevel world;
    private static int originX, originZ, cursor = 0, texture = 0;
    /**
     * dirty marks that the textures must be rebuilt. active records whether the last tick found an
     * enabled overworld session with a player.
     */
    private static boolean dirty = true, active = false, allocated = false;
    private static boolean leeDirty = true;
    private static int tickCounter = 0;
    private static int noiseTexture = 0;
    private static float accumulator = 0f;
    /**
     * Vertical span of visible cloud cover, recomputed on each texture rebuild.
     */
    private static float lower = 0f, upper = 640f;
    /**
     * Last direction fed to the field. -1 lies outside 0..360, so the first active tick always
     * marks the lee for recomputation.
     */
    private static float previousWind = -1f;

    public static Settings settings() { return settings; }

    /**
     * Writes the settings as pretty JSON and records the file's new time, so the next reload check
     * sees no change and does not reread them. Failures are only logged.
     */
    public static void save() {
        try {
            if (config == null) config = Minecraft.getInstance().gameDirectory.toPath().resolve("config/ridge-clouds.json");
            Files.createDirectories(config.getParent());
            Files.writeString(config, new GsonBuilder().setPrettyPrinting().create().toJson(settings));
            configStamp = Files.getLastModifiedTime(config).toMillis();
        } catch (Exception error) {
            System.err.println("[Ridge Clouds] Save: " + error.getMessage());
        }
    }

    /**
     * Cell indices are row-major, with column index % n and row index / n. The result is the block
     * at the cell's centre, 8 blocks in from its corner.
     */
    public static int worldX(int index) { return originX + index % FLOW.n * 16 + 8; }
    public static int worldZ(int index) { return originZ + index / FLOW.n * 16 + 8; }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        if (config == null) config = client.gameDirectory.toPath().resolve("config/ridge-clouds.json");

        // The file time is checked at most once a second, and the file is reread only when the
        // time differs, so an outside edit takes effect within about a second.
        if (System.nanoTime() - lastSettings > 1_000_000_000L) {
            lastSettings = System.nanoTime();
            try {
                long stamp = Files.exists(config) ? Files.getLastModifiedTime(config).toMillis() : 0;
                if (stamp != configStamp) {
                    settings = Settings.read(config);
                    configStamp = Files.getLastModifiedTime(config).toMillis();
                }
            } catch (Exception ignored) {}
        }

        active = settings.enabled && client.level != null && client.player != null
                && client.level.dimension().equals(Level.OVERWORLD);
        // Disabling or leaving the overworld drops the terrain once, so a return starts from an
        // empty grid.
        if (!active) {
            if (world != null) { world = null; FLOW.clearTerrain(); leeDirty = true; dirty = true; }
            return;
        }

        // The origin is the corner 48 chunks west and north of the player's chunk, aligned to
        // chunk borders. Player x -5 lies in chunk -1, giving (-1 - 48) * 16 = -784.
        int newOriginX = ((int) Math.floor(client.player.getX() / 16.0) - 48) * 16;
        int newOriginZ = ((int) Math.floor(client.player.getZ() / 16.0) - 48) * 16;
        if (world != client.level) {
            world = client.level;
            originX = newOriginX;
            originZ = newOriginZ;
            FLOW.clearTerrain();
            leeDirty = true;
            cursor = 0;
        } else if (newOriginX != originX || newOriginZ != originZ) {
            // When the origin moves, the field shifts by the whole-chunk difference so sampled
            // cells keep their data. A different level clears everything instead.
            FLOW.shift((newOriginX - originX) / 16, (newOriginZ - originZ) / 16);
            originX = newOriginX;
            originZ = newOriginZ;
            leeDirty = true;
            cursor = 0;
        }

        // Up to 512 cells are visited per tick in round-robin order, so the grid is refreshed over
        // several ticks. The false argument means chunks are not loaded on demand, so a cell whose
        // chunk is absent is skipped.
        for (int sample = 0; sample < 512; sample++) {
            int index = cursor++ % (FLOW.n * FLOW.n);
            int column = index % FLOW.n, row = index / FLOW.n;
            int blockX = originX + column * 16 + 8;
            int blockZ = originZ + row * 16 + 8;
            LevelChunk chunk = world.getChunkSource().getChunk(blockX >> 4, blockZ >> 4, ChunkStatus.FULL, false);
            if (chunk == null || chunk.isEmpty()) continue;
            // Height of the top motion-blocking non-leaf block plus one. blockX & 15 is the column
            // within the chunk.
            float height = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX & 15, blockZ & 15) + 1;
            if (FLOW.observeTerrain(index, height)) leeDirty = true;
        }

        // Wind direction stays at 90 degrees unless the player enables the manual override.
        FLOW.direction = settings.windOverride ? settings.wind : 90f;
        FLOW.evaporation = settings.evaporation;
        if (previousWind != FLOW.direction) { leeDirty = true; previousWind = FLOW.direction; }
        // tickCounter only advances on ticks when the lee is dirty. The first such tick recomputes
        // at once, and later ones wait until ten more dirty ticks have passed.
        if (leeDirty && tickCounter++ % 10 == 0) { FLOW.recomputeLee(); leeDirty = false; }
        dirty = true;
    }

    public static void frame() {
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s and the first frame counts as zero, so a stall cannot
        // trigger a long burst of steps.
        float delta = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        FLOW.altitude = settings.altitude;
        FLOW.density = settings.densityOverride ? settings.density : 1f;
        // The pack is read even under the override, for its mountain wind and wind rise.
        float shaderSpeed = nativeSpeed();
        FLOW.speed = settings.windOverride ? settings.speed : shaderSpeed;
        FLOW.direction = settings.windOverride ? settings.wind : 90f;
        if (!active) return;
        // The accumulator is also capped at 0.1 s, so at most three 1/30 s steps run per frame and
        // surplus time is dropped.
        accumulator = Math.min(0.1f, accumulator + delta);
        while (accumulator >= 1 / 30f) { FLOW.step(1 / 30f); accumulator -= 1 / 30f; dirty = true; }
    }

    public static int texture() {
        // A new handle needs full storage allocation, so allocated is reset here. This also covers
        // a handle cleared by close.
        if (texture == 0) { texture = GL33.glGenTextures(); dirty = true; allocated = false; }
        if (dirty) {
            pixels.clear();
            lower = Float.POSITIVE_INFINITY;
            upper = Float.NEGATIVE_INFINITY;
            for (int index = 0; index < FLOW.n * FLOW.n; index++) {
                pixels.put(FLOW.terrain[index]).put(FLOW.centre[index]).put(FLOW.cover[index]).put(FLOW.validity[index]);
                // Bounds come only from nearly fully valid cells with more than 0.04 cover, padded
                // by 1.6 times thickness. A centre of 200 with thickness 16 gives 174.4 to 225.6.
                if (FLOW.validity[index] > .9 && FLOW.cover[index] > .04) {
                    lower = Math.min(lower, FLOW.centre[index] - settings.thickness * 1.6f);
                    upper = Math.max(upper, FLOW.centre[index] + settings.thickness * 1.6f);
                }
            }
            // With no qualifying cell, both bounds become 0.
            if (!Float.isFinite(lower)) { lower = 0f; upper = 0f; }
            pixels.flip();
            TextureUploader.upload(texture, FLOW.n, pixels, !allocated);
            allocated = true;
            if (motionTexture == 0) motionTexture = GL33.glGenTextures();
            pixels.clear();
            for (int index = 0; index < FLOW.n * FLOW.n; index++)
                pixels.put(FLOW.driftX[index]).put(FLOW.driftZ[index]).put(FLOW.windMultiplier(index)).put(FLOW.validity[index]);
            pixels.flip();
            TextureUploader.upload(motionTexture, FLOW.n, pixels, !motionAllocated);
            motionAllocated = true;
            dirty = false;
        }
        return texture;
    }

    public static Vector2i origin() { return new Vector2i(originX, originZ); }
    /**
     * Packs thickness, the active flag as 1 or 0, the grid span in blocks (n times cell size) and
     * the sample count.
     */
    public static Vector4f parameters() { return new Vector4f(settings.thickness, active ? 1 : 0, FLOW.n * FLOW.cell, settings.quality); }
    public static Vector2f wind() {
        // Direction d gives the vector (cos d, sin d) times speed, so 90 degrees points along +Z.
        double radians = Math.toRadians(settings.windOverride ? settings.wind : 90);
        float speed = settings.windOverride ? settings.speed : nativeSpeed();
        return new Vector2f((float) Math.cos(radians) * speed, (float) Math.sin(radians) * speed);
    }

    private static float cachedNativeSpeed = 5;
    private static long lastNativeRead = 0;

    /**
     * Reads the shader pack's options at most once a second: the pack name comes from
     * iris.properties, the values from that pack's .txt file. It also updates the field's mountain
     * wind and wind rise. Speed is 5 scaled by CLOUD_SPEED_MULT percent, so 150 gives 7.5. A
     * missing pack file yields all three fallbacks. Any exception returns 5 and leaves the cache
     * unchanged until the next try a second later.
     */
    private static float nativeSpeed() {
        long now = System.nanoTime();
        if (now - lastNativeRead < 1_000_000_000L) return cachedNativeSpeed;
        lastNativeRead = now;
        try {
            Path irisFile = Minecraft.getInstance().gameDirectory.toPath().resolve("config/iris.properties");
            Properties iris = new Properties();
            try (BufferedReader stream = Files.newBufferedReader(irisFile)) { iris.load(stream); }
            Path packProperties = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("shaderpacks").resolve(iris.getProperty("shaderPack", "") + ".txt");
            Properties pack = new Properties();
            if (Files.exists(packProperties)) try (BufferedReader stream = Files.newBufferedReader(packProperties)) { pack.load(stream); }
            FLOW.mountainWind = option(pack, "RIDGE_MOUNTAIN_WIND", 1, 0, 3);
            FLOW.windRise = option(pack, "RIDGE_WIND_RISE", 160, 32, 512);
            cachedNativeSpeed = 5 * Float.parseFloat(pack.getProperty("CLOUD_SPEED_MULT", "100")) / 100f;
            return cachedNativeSpeed;
        } catch (Exception ignored) { return 5; }
    }

    /**
     * A missing key parses the fallback itself. An unparsable or non-finite value returns the
     * fallback, and any other value is clamped into range.
     */
    private static float option(Properties properties, String key, float fallback, float minimum, float maximum) {
        try {
            float value = Float.parseFloat(properties.getProperty(key, Float.toString(fallback)));
            return Float.isFinite(value) ? Math.clamp(value, minimum, maximum) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * texture() rebuilds both textures together, so calling it first keeps the motion data in step
     * with the terrain data.
     */
    public static int motionTexture() { texture(); return motionTexture; }

    public static float time() { return (float) FLOW.time; }
    public static Vector2f bounds() { return new Vector2f(lower, upper); }
    public static float scale() { return settings.scale; }

    /**
     * Builds a 64-cubed volume of hash values once, with x varying fastest, then y, then z. Each
     * value is a fractional part, so it lies in [0, 1).
     */
    public static int noiseTexture() {
        if (noiseTexture == 0) {
            noiseTexture = GL33.glGenTextures();
            int size = 64;
            FloatBuffer volume = BufferUtils.createFloatBuffer(size * size * size);
            for (int z = 0; z < size; z++)
                for (int y = 0; y < size; y++)
                    for (int x = 0; x < size; x++) {
                        float px = fract(x * .1031f), py = fract(y * .1031f), pz = fract(z * .1031f);
                        float dot = px * (py + 33.33f) + py * (pz + 33.33f) + pz * (px + 33.33f);
                        px += dot; py += dot; pz += dot;
                        volume.put(fract((px + py) * pz));
                    }
            volume.flip();
            TextureUploader.uploadVolume(noiseTexture, size, volume);
        }
        return noiseTexture;
    }

    private static float fract(float value) { return value - (float) Math.floor(value); }

    private static int motionTexture = 0;
    private static boolean motionAllocated = false;

    /**
     * Handles are zeroed after deletion so the lazy getters create fresh textures if called again.
     */
    public static void close() {
        if (motionTexture != 0) { GL33.glDeleteTextures(motionTexture); motionTexture = 0; motionAllocated = false; }
        if (texture != 0) { GL33.glDeleteTextures(texture); texture = 0; }
        if (noiseTexture != 0) { GL33.glDeleteTextures(noiseTexture); noiseTexture = 0; }
    }
}
