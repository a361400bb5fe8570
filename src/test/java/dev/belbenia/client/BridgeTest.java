/*
 * Drives the client bridge through simulated ticks, frames, config and shader-pack files, and a
 * real GL context. It checks the flow grid the bridge exposes, the origin it places around the
 * player, the wind it reports and the textures it owns. All tests share the one game directory and
 * bridge state that Game sets up, so each test first sets what it depends on, such as a world or a
 * command.
 */
package dev.belbenia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.joml.Vector2i;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

class BridgeTest {
    /**
     * Index of row 48, column 48 in the 96-cell-wide grid, stored row by row: 48·96 + 48 = 4656,
     * the cell holding the player's chunk. Adding 1 or subtracting 1 steps along x, and adding 96
     * steps along z.
     */
    private static final int CENTRE = 48 * 96 + 48;

    @Test
    void outsideEditOfTheConfigIsPickedUp() throws Exception {
        Game.run("belbenia thickness 30");
        Files.writeString(Game.CONFIG, "{\"altitude\": 300}");
        // Dating the file five seconds ahead makes its time differ from the one left by the
        // thickness command's save, even where the file system keeps coarse times.
        Files.setLastModifiedTime(Game.CONFIG, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        Thread.sleep(1100);
        Game.world(Game.flat(2, 64), 8, 8, 1);
        assertEquals(300, Bridge.settings().altitude);
        // The replaced file carries no thickness, and parameter x reads 16 rather than the 30 set
        // just before.
        assertEquals(16, Bridge.parameters().x);
    }

    @Test
    void ticksSampleLoadedChunksAndFramesStepTheFlow() throws Exception {
        Game.world(Game.flat(2, 90), 8, 8, 20);
        // Block 8 lies in chunk 0, and -768 is -48 chunks of 16 blocks, so chunk 0 lands at column
        // 48.
        assertEquals(new Vector2i(-768, -768), Bridge.origin());
        Bridge.frame();
        // Sleeping 150 ms gives the second frame more time than three 1/30 s steps cover, so the
        // cap is what gets measured.
        Thread.sleep(150);
        Bridge.frame();
        // Three fixed steps of 1/30 s at most: terrain eases 32 a second toward 91, and only
        // loaded chunks become valid.
        double time = Bridge.FLOW.time;
        assertTrue(time > 0 && time <= .1001 && Math.abs(time * 30 - Math.round(time * 30)) < 1e-3, "time " + time);
        assertEquals(32 * time, Bridge.FLOW.terrain[CENTRE], 1e-3);
        // With origin -768, column 49 spans blocks 16 to 31, which is chunk 1 of the two-chunk
        // world. Column 47 is chunk -1, which is never loaded.
        assertTrue(Bridge.FLOW.validity[CENTRE + 1] > 0 && Bridge.FLOW.validity[CENTRE - 1] == 0);
    }

    @Test
    void originSnapsToChunksAndTheGridFollowsThePlayer() {
        int[][] heights = Game.flat(1, 90);
        Game.world(heights, -5, -5, 20);
        // Block -5 sits in chunk -1, so the origin is -49 chunks times 16 = -784.
        assertEquals(new Vector2i(-784, -784), Bridge.origin());
        Game.steps(5);
        // CENTRE + 97 is row 49, column 49, which with this origin is chunk (0, 0), the only chunk
        // in the world.
        float known = Bridge.FLOW.terrain[CENTRE + 97];
        assertTrue(known > 0);
        Game.CLIENT.player.x = 11;
        Bridge.tick();
        // Block x 11 is in chunk 0, so the origin moves one chunk east. The field shifts with it,
        // and the cell that was column 49 is now column 48.
        assertEquals(new Vector2i(-768, -784), Bridge.origin());
        assertEquals(known, Bridge.FLOW.terrain[CENTRE + 96]);
    }

    @Test
    void shaderPackOptions() throws Exception {
        Game.run("belbenia automatic");
        Path game = Game.CLIENT.gameDirectory.toPath();
        Files.createDirectories(game.resolve("shaderpacks"));
        Files.writeString(game.resolve("config/iris.properties"), "shaderPack=Test\n");
        Files.writeString(game.resolve("shaderpacks/Test.txt"), "CLOUD_SPEED_MULT=150\nRIDGE_MOUNTAIN_WIND=2\n");
        Thread.sleep(1100);
        // In automatic mode the pack's CLOUD_SPEED_MULT=150 gives 7.5 here, and 5 once the pack
        // setting is removed further down, a factor of 1.5.
        assertEquals(7.5, Bridge.wind().y, 1e-5);
        assertEquals(2, Bridge.FLOW.mountainWind);
        // A manual wind does not stop the pack file from being read: RIDGE_MOUNTAIN_WIND still
        // moves to 3, checked after a frame.
        Game.run("belbenia wind 0 5");
        Files.writeString(game.resolve("shaderpacks/Test.txt"), "RIDGE_MOUNTAIN_WIND=3\n");
        Thread.sleep(1100);
        Bridge.frame();
        assertEquals(3, Bridge.FLOW.mountainWind);
        Game.run("belbenia automatic");
        Files.delete(game.resolve("config/iris.properties"));
        Thread.sleep(1100);
        assertEquals(5, Bridge.wind().y, 1e-5);
    }

    @Test
    void shutdownReleasesTheTextures() {
        Game.gl();
        int[] textures = {Bridge.texture(), Bridge.motionTexture(), Bridge.noiseTexture()};
        for (int texture : textures) assertTrue(GL11.glIsTexture(texture));
        // Fires the stop event the way the host does at exit; afterwards none of the three names
        // is a texture.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(Game.CLIENT);
        for (int texture : textures) assertFalse(GL11.glIsTexture(texture));
    }

    @Test
    void uploaderRefusesBadBuffersAndRestoresTheCallersState() {
        Game.gl();
        int texture = GL11.glGenTextures();
        FloatBuffer field = BufferUtils.createFloatBuffer(16);
        for (int index = 0; index < 16; index++) field.put(index, index);
        // A 2×2 RGBA upload needs 2·2·4 = 16 floats. Size 3 would need 36, so the same buffer is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> TextureUploader.upload(texture, 3, field, true));
        // The right size in a heap buffer rather than a direct one is refused as well.
        assertThrows(IllegalArgumentException.class, () -> TextureUploader.upload(texture, 2, FloatBuffer.allocate(16), true));
        // Seven floats are fewer than one per voxel of a 2×2×2 volume.
        assertThrows(IllegalArgumentException.class, () -> TextureUploader.uploadVolume(texture, 2, BufferUtils.createFloatBuffer(7)));
        int buffer = GL15.glGenBuffers();
        // A bound unpack buffer, alignment 1 and row length 7 are caller state that the upload
        // must work around and also leave as it found them.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 7);
        TextureUploader.upload(texture, 2, field, true);
        assertArrayEquals(new int[] {1, 7, buffer, 0}, new int[] {GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
                GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH), GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING), GL11.glGetError()});
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        float[] read = new float[16];
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, read);
        // Reading 15 back in the last float shows the data came from the client buffer in rows of
        // two texels. It did not come through the bound buffer or with a row length of 7.
        assertEquals(15, read[15]);
    }
}
