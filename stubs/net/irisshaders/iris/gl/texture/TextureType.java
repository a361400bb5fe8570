// Stand-in for Iris's texture types, each with the GL target it binds to.
package net.irisshaders.iris.gl.texture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public enum TextureType {
    TEXTURE_2D(GL11.GL_TEXTURE_2D), TEXTURE_3D(GL12.GL_TEXTURE_3D);

    public final int target;

    TextureType(int target) { this.target = target; }
}
