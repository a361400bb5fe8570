/*
 * Holds the cloud settings that Gson stores as JSON, with the field initialisers as defaults. read
 * creates the file with defaults when it is missing. Otherwise it clamps each loaded number into
 * the same ranges the commands accept and replaces any non-finite float with a per-field fallback.
 */
package dev.belbenia.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Settings {
    public boolean enabled = true;
    /** False means: wind direction defaults to 90 degrees and speed comes from the shader pack. */
    public boolean windOverride = false;
    /** False means: cloud density defaults to 1. */
    public boolean densityOverride = false;
    public float wind = 90;
    public float speed = 5;
    public float altitude = 190;
    public float density = 1;
    public float thickness = 16;
    public float evaporation = 85;
    public int quality = 96;
    public float scale = 32;

    /**
     * An empty file parses to null and, like any read or parse error, yields a fresh default
     * Settings. The first-run path also returns defaults after writing them.
     */
    public static Settings read(Path path) {
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(new Settings()));
            } else {
                // Fields absent from the JSON keep these initialiser defaults, because Gson builds
                // the object through the no-argument constructor.
                Settings loaded = new Gson().fromJson(Files.readString(path), Settings.class);
                if (loaded != null) {
                    loaded.wind = finite(loaded.wind, 90, 0, 360);
                    loaded.speed = finite(loaded.speed, 18, 0, 45);
                    loaded.altitude = finite(loaded.altitude, 190, -64, 500);
                    loaded.density = finite(loaded.density, .8f, 0, 1.8f);
                    loaded.thickness = finite(loaded.thickness, 48, 15, 100);
                    loaded.evaporation = finite(loaded.evaporation, 85, 30, 200);
                    // An integer cannot be non-finite, so quality is only clamped.
                    loaded.quality = Math.clamp(loaded.quality, 32, 144);
                    loaded.scale = finite(loaded.scale, 32, 8, 160);
                    return loaded;
                }
            }
        } catch (Exception error) { System.err.println("[Ridge Clouds] Config: " + error.getMessage()); }
        return new Settings();
    }

    /**
     * NaN or infinity takes the fallback without clamping. Any finite value is clamped, so
     * thickness 5 becomes 15.
     */
    private static float finite(float value, float fallback, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.clamp(value, minimum, maximum) : fallback;
    }
}
