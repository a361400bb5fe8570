/*
 * Types /belbenia commands through Game.run and checks their replies, the saved config file, and
 * the bridge and flow state they change. Settings persist from one test to the next, so tests set
 * each value they read, and some run automatic first to clear earlier overrides.
 */
package dev.belbenia.client;

import static dev.belbenia.client.Game.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest {
    private static final float[] NONE = {};

    /**
     * Turns a vector into an array so that assertArrayEquals can compare both components with one
     * tolerance.
     */
    private static float[] xy(org.joml.Vector2f vector) { return new float[] {vector.x, vector.y}; }

    @Test
    void statusLine() throws Exception {
        List<String> status = run("belbenia status");
        // A bare /belbenia answers exactly as status does.
        assertEquals(status, run("belbenia"));
        // One line holds on or off, the source mode, wind direction and speed, altitude and
        // samples.
        assertTrue(status.get(0).matches("Ridge Clouds O(N|FF) \\((shader/weather defaults|manual override)\\) \\| wind .*° / .* blocks/s \\| altitude .* samples"), status.get(0));
    }

    @Test
    void enableAndDisable() throws Exception {
        Game.world(Game.flat(4, 90), 8, 8, 20);
        Game.steps(3);
        assertTrue(run("belbenia disable").get(0).startsWith("Ridge Clouds OFF"));
        // A world ticked while disabled leaves every cell with zero terrain plus validity, and
        // parameter y at 0. After enable and a new world, y is 1 again.
        Game.world(Game.flat(4, 90), 8, 8, 1);
        assertEquals(0, Bridge.parameters().y);
        for (int index = 0; index < Bridge.FLOW.terrain.length; index++) assertEquals(0, Bridge.FLOW.terrain[index] + Bridge.FLOW.validity[index]);
        run("belbenia enable");
        Game.world(Game.flat(4, 90), 8, 8, 1);
        assertEquals(1, Bridge.parameters().y);
    }

    @Test
    void automaticReturnsWindAndDensityToTheirSources() throws Exception {
        run("belbenia wind 10 10");
        run("belbenia density 0.5");
        run("belbenia thickness 40");
        // Automatic drops the density override and reports thickness x as 16 despite the 40 set.
        // The stored wind's x of about 9.85 (10 at 10 degrees) returns to 0.
        assertTrue(run("belbenia automatic").get(0).contains("(shader/weather defaults)"));
        assertFalse(Bridge.settings().densityOverride);
        assertEquals(16, Bridge.parameters().x);
        assertEquals(0, Bridge.wind().x, 1e-5);
    }

    @Test
    void manualWind() throws Exception {
        run("belbenia wind 180 10");
        // The expected pair fits x = speed·cos(direction) and y = speed·sin(direction): 10 at 180
        // degrees gives (-10, 0).
        assertArrayEquals(new float[] {-10, 0}, xy(Bridge.wind()), 1e-4f);
    }

    @Test
    void oneSettingEach() throws Exception {
        run("belbenia automatic");
        run("belbenia density 0.5");
        run("belbenia fade 120");
        run("belbenia scale 64");
        run("belbenia altitude 250");
        Settings saved = Settings.read(Game.CONFIG);
        assertTrue(saved.densityOverride);
        // Fade is stored as evaporation, and scale is read back through the bridge rather than
        // from the file.
        assertArrayEquals(new float[] {.5f, 120, 64, 250}, new float[] {saved.density, saved.evaporation, Bridge.scale(), saved.altitude});
    }

    @Test
    void quality() throws Exception {
        run("belbenia quality 64");
        // Quality appears as the w component of the shader parameters.
        assertEquals(64, Bridge.parameters().w);
    }

    @Test
    void outOfRangeValuesAreRefusedAndChangeNothing() throws Exception {
        run("belbenia wind 30 6");
        run("belbenia quality 50");
        String before = Files.readString(Game.CONFIG);
        // These commands are refused for different reasons. Direction 400 and speed 46 are out of
        // range, quality 10 is below its floor, and NaN is not a form the float argument takes.
        // "wind 30" lacks its speed, and "nonsense" is unknown.
        for (String command : new String[] {"belbenia wind 400 10", "belbenia wind 30 46", "belbenia quality 10", "belbenia density NaN", "belbenia wind 30", "belbenia nonsense"})
            assertThrows(CommandSyntaxException.class, () -> run(command), command);
        // Every refused command leaves the file byte for byte as it was, and keeps the earlier 30,
        // 6 and 50 in place.
        assertEquals(before, Files.readString(Game.CONFIG));
        assertArrayEquals(new float[] {30, 6, 50}, new float[] {Bridge.settings().wind, Bridge.settings().speed, Bridge.settings().quality});
    }

    @Test
    void resetRestartsTheFlowOnly() throws Exception {
        run("belbenia altitude 222");
        Game.steps(5);
        // Reset replies with one line and result 1, zeroes the flow clock, and keeps the saved
        // altitude.
        assertEquals(List.of("Ridge Clouds: flow reset.", "1"), run("belbenia reset"));
        assertEquals(0, Bridge.FLOW.time);
        assertEquals(222, Settings.read(Game.CONFIG).altitude);
    }

    @Test
    void lookoutSuggestsATeleportDownwindOfTheBestRidge() throws Exception {
        int[][] heights = Game.flat(6, 70);
        heights[2][3] = 150;
        Game.world(heights, 40, 40, 20);
        Game.steps(60);
        run("belbenia wind 0 5");
        List<String> replies = run("belbenia lookout");
        // Chunk (3, 2) is centred on block (56, 40) at terrain 151: target 186, camera 80 above.
        assertTrue(replies.get(0).endsWith(" => /tp @s 256 266 160 121.0 18.9"), replies.get(0));
        assertEquals("1", replies.get(2));
        // With the override off the simulated wind is 90 whatever is stored.
        run("belbenia automatic");
        // At 90 degrees the same offset turns with the wind to (-120, +200), giving (-64, 240) and
        // yaw -149.
        assertTrue(run("belbenia lookout").get(0).endsWith(" => /tp @s -64 266 240 -149.0 18.9"));
    }

    @Test
    void lookoutWithoutValidCellsAnswersWithAnError() throws Exception {
        Game.world(Game.flat(4, 90), 8, 8, 1);
        run("belbenia disable");
        Game.world(Game.flat(4, 90), 8, 8, 1);
        // With no valid cells the lookout sends an error and returns 0. Enable is run afterwards
        // so later tests start switched on.
        assertEquals(List.of("error: Wait for nearby chunks to load, then run /belbenia lookout again.", "0"), run("belbenia lookout"));
        run("belbenia enable");
    }

    @Test
    void spillPresetTakesAltitudeFromTheHighestTerrain() throws Exception {
        int[][] heights = Game.flat(4, 100);
        heights[1][1] = 260;
        Game.world(heights, 32, 32, 20);
        // Ninety steps of 0.1 s let terrain, easing at 32 a second, rise by up to 288, enough to
        // pass the 260 peak.
        Game.steps(90);
        run("belbenia preset spill");
        assertEquals(201, Bridge.settings().altitude);
        // The spill preset also sets quality to 96.
        assertEquals(96, Bridge.settings().quality);
    }
}
