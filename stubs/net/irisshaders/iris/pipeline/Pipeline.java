// Stand-in for the per-frame part of Iris's shader pipeline: built as a shader pack loads, it
// fires the frame notifier, reads every uniform and binds every sampler each frame, and reports
// them read back from GL. GL calls stay on the thread that owns the context.
package net.irisshaders.iris.pipeline;

import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.samplers.IrisSamplers;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;

import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class Pipeline {
    private static final NumberFormat FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private final UniformHolder uniforms = new UniformHolder();
    private final FrameUpdateNotifier notifier = new FrameUpdateNotifier();
    private final SamplerHolder samplers = new SamplerHolder();
    /** Each uniform as read in the last frame; formatted only for the report. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Pipeline() {
        // The pack's own noise texture: one texel of 0.5.
        int noise = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, noise);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, 1, 1, 0, GL11.GL_RED, GL11.GL_FLOAT, new float[] {.5f});
        CommonUniforms.generalCommonUniforms(uniforms, notifier, new PackDirectives());
        IrisSamplers.addNoiseSampler(samplers, new TextureAccess() {
            public TextureType getType() { return TextureType.TEXTURE_2D; }
            public IntSupplier getTextureId() { return () -> noise; }
        });
    }

    public void frame() {
        notifier.onNewFrame();
        uniforms.uniforms.forEach((name, value) -> values.put(name, value.get()));
        for (int unit = 0; unit < samplers.samplers.size(); unit++) {
            SamplerHolder.Sampler sampler = samplers.samplers.get(unit);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(sampler.type().target, sampler.texture().getAsInt());
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /** Prints the last frame's uniforms, then each sampler's size and its centre texel as RGBA. */
    public void report() {
        StringBuilder line = new StringBuilder("[Frame] uniforms:");
        values.forEach((name, value) -> line.append(' ').append(name).append('=').append(switch (value) {
            case Vector2f vector -> vector.toString(FORMAT);
            case Vector2i vector -> vector.toString(FORMAT);
            case Vector4f vector -> vector.toString(FORMAT);
            default -> FORMAT.format(value);
        }));
        System.out.println(line);
        for (int unit = 0; unit < samplers.samplers.size(); unit++) {
            SamplerHolder.Sampler sampler = samplers.samplers.get(unit);
            int target = sampler.type().target;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            int width = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT);
            int depth = target == GL12.GL_TEXTURE_3D ? GL11.glGetTexLevelParameteri(target, 0, GL12.GL_TEXTURE_DEPTH) : 1;
            FloatBuffer texels = BufferUtils.createFloatBuffer(width * height * depth * 4);
            GL11.glGetTexImage(target, 0, GL11.GL_RGBA, GL11.GL_FLOAT, texels);
            int centre = ((depth / 2 * height + height / 2) * width + width / 2) * 4;
            Vector4f texel = new Vector4f(texels.get(centre), texels.get(centre + 1), texels.get(centre + 2), texels.get(centre + 3));
            System.out.println("[Frame] sampler " + sampler.name() + " " + width + "x" + height + (depth > 1 ? "x" + depth : "") + " centre=" + texel.toString(FORMAT));
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }
}
