/*
 * Checks how Settings.read handles a missing file, broken JSON and out-of-range values, comparing
 * results as Gson JSON.
 */
package dev.belbenia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    private static final Gson GSON = new Gson();

    @Test
    void readWritesDefaultsKeepsMalformedFilesAndClampsValues(@TempDir Path folder) throws Exception {
        Path missing = folder.resolve("config/ridge-clouds.json");
        String defaults = GSON.toJson(new Settings());
        // A missing file reads as defaults and is written out with the same defaults, folders
        // included.
        assertEquals(defaults, GSON.toJson(Settings.read(missing)));
        assertEquals(defaults, GSON.toJson(GSON.fromJson(Files.readString(missing), Settings.class)));

        Path malformed = Files.writeString(folder.resolve("malformed.json"), "{\"wind\": ");
        assertEquals(defaults, GSON.toJson(Settings.read(malformed)));
        // Unparsable JSON also gives defaults, and the file is left unchanged.
        assertEquals("{\"wind\": ", Files.readString(malformed));

        Path odd = Files.writeString(folder.resolve("odd.json"), "{\"wind\": 400, \"quality\": 10, \"altitude\": -100, \"speed\": NaN, \"density\": Infinity, \"thickness\": NaN}");
        Settings read = Settings.read(odd);
        // Each odd value lands on a fixed one: wind 400 gives 360, quality 10 gives 32 and
        // altitude -100 gives -64. NaN speed gives 18, infinite density 0.8, and NaN thickness 48.
        assertArrayEquals(new float[] {360, 32, -64, 18, .8f, 48}, new float[] {read.wind, read.quality, read.altitude, read.speed, read.density, read.thickness});
    }
}
