// Stand-in for Iris's sampler setup; IrisSamplersMixin adds the ridge samplers at its tail.
package net.irisshaders.iris.samplers;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.TextureAccess;

public final class IrisSamplers {
    public static void addNoiseSampler(SamplerHolder samplers, TextureAccess sampler) {
        samplers.addDynamicSampler(sampler.getType(), sampler.getTextureId(), GlSampler.LINEAR, "noisetex");
    }
}
