/*
 * Adds three linear-filtered samplers backed by Bridge textures after the noise sampler is
 * registered, so shader programs can sample them by name.
 */
package dev.belbenia.mixin;

import dev.belbenia.client.Bridge;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.samplers.IrisSamplers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IrisSamplers.class, remap = false)
public abstract class IrisSamplersMixin {
    @Inject(method = "addNoiseSampler", at = @At("TAIL"), remap = false)
    private static void ridgeSamplers(
            SamplerHolder holder, TextureAccess noiseTexture,
            CallbackInfo callback) {
        // Supplying method references lets Bridge change the bound texture later without
        // re-registering.
        holder.addDynamicSampler(
                Bridge::texture, GlSampler.LINEAR, "ridgeField");
        holder.addDynamicSampler(
                Bridge::motionTexture, GlSampler.LINEAR, "ridgeMotion");
        // Only this sampler names its texture type explicitly, as 3D; the other two use the
        // holder's default.
        holder.addDynamicSampler(
                TextureType.TEXTURE_3D, Bridge::noiseTexture, GlSampler.LINEAR, "ridgeNoise");
    }
}
