// Stand-in for Iris's sampler holder: each sampler's name, texture type and texture supplier, in order.
package net.irisshaders.iris.gl.sampler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.texture.TextureType;

public final class SamplerHolder {
    public record Sampler(String name, TextureType type, IntSupplier texture) {}

    public final List<Sampler> samplers = new ArrayList<>();

    public void addDynamicSampler(IntSupplier texture, GlSampler sampler, String name) { addDynamicSampler(TextureType.TEXTURE_2D, texture, sampler, name); }

    public void addDynamicSampler(TextureType type, IntSupplier texture, GlSampler sampler, String name) { samplers.add(new Sampler(name, type, texture)); }
}
