/*
 * Uploads float data into OpenGL textures: a square RGBA float 2D texture that is either allocated
 * or updated in place, and a cubic single-channel float 3D volume. Both methods check the buffer
 * first. They save the bound texture, the pixel unpack buffer and every setting in UNPACK, then
 * upload with known settings. A finally block restores all of it, so the caller's GL state comes
 * back even when the upload throws.
 */
package dev.belbenia.client;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

public final class TextureUploader {
  /**
   * Unpack settings saved and restored around each upload. The loops set index 0 to 4 and the
   * others to 0, so GL_UNPACK_ALIGNMENT must stay first.
   */
  private static final int[] UNPACK = {
    GL11.GL_UNPACK_ALIGNMENT,
    GL11.GL_UNPACK_ROW_LENGTH,
    GL11.GL_UNPACK_SKIP_ROWS,
    GL11.GL_UNPACK_SKIP_PIXELS,
    GL12.GL_UNPACK_IMAGE_HEIGHT,
    GL12.GL_UNPACK_SKIP_IMAGES,
    GL11.GL_UNPACK_SWAP_BYTES,
    GL11.GL_UNPACK_LSB_FIRST
  };

  /**
   * Needs a direct buffer with exactly size*size RGBA floats remaining; size 64, for example,
   * needs 16384. With allocate true it sets linear filtering and edge clamping and defines
   * GL_RGBA32F storage. Otherwise it overwrites level 0, which must already be at least size by
   * size.
   */
  public static void upload(int texture, int size, FloatBuffer fields, boolean allocate) {
    if (!fields.isDirect() || fields.remaining() != size * size * 4) {
      throw new IllegalArgumentException("Cloud upload requires a complete direct RGBA field");
    }
    int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int oldUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    int[] previous = new int[UNPACK.length];
    for (int i = 0; i < UNPACK.length; i++) previous[i] = GL11.glGetInteger(UNPACK[i]);
    try {
      // With no unpack buffer bound, GL reads pixels from the client buffer rather than taking the
      // pointer as an offset into a buffer object.
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      // Alignment 4 with zero row length and zero skips makes GL read tightly packed rows. Float
      // rows are always a multiple of 4 bytes.
      for (int i = 0; i < UNPACK.length; i++) GL11.glPixelStorei(UNPACK[i], i == 0 ? 4 : 0);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      if (allocate) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, size, size, 0,
            GL11.GL_RGBA, GL11.GL_FLOAT, fields);
      } else GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, size, size,
          GL11.GL_RGBA, GL11.GL_FLOAT, fields);
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
      for (int i = 0; i < UNPACK.length; i++) GL11.glPixelStorei(UNPACK[i], previous[i]);
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldUnpackBuffer);
    }
  }

  /**
   * Always reallocates the volume, with linear filtering and repeat wrapping on all three axes so
   * sampling tiles. The buffer must hold exactly size cubed floats; size 32 needs 32768.
   */
  public static void uploadVolume(int texture, int size, FloatBuffer density) {
    if (!density.isDirect() || density.remaining() != size * size * size)
      throw new IllegalArgumentException("Complete noise volume required");
    int oldTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
    int oldUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    int[] previous = new int[UNPACK.length];
    for (int i = 0; i < previous.length; i++) previous[i] = GL11.glGetInteger(UNPACK[i]);
    try {
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      for (int i = 0; i < previous.length; i++) GL11.glPixelStorei(UNPACK[i], i == 0 ? 4 : 0);
      GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
      GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
      GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
      GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
      GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R32F, size, size, size, 0,
          GL11.GL_RED, GL11.GL_FLOAT, density);
    } finally {
      GL11.glBindTexture(GL12.GL_TEXTURE_3D, oldTexture);
      for (int i = 0; i < previous.length; i++) GL11.glPixelStorei(UNPACK[i], previous[i]);
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldUnpackBuffer);
    }
  }
}
