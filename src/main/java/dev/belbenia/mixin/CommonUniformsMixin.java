/*
 * Extends the common uniform setup with a set of per-frame shader uniforms whose values are pulled
 * from Bridge, and hooks Bridge::frame into the frame notifier. The injection runs after the
 * original method finishes, so these uniforms are added to the same holder alongside the built-in
 * ones.
 */
package dev.belbenia.mixin;

import dev.belbenia.client.Bridge;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CommonUniforms.class, remap = false)
public abstract class CommonUniformsMixin {
    // Notifiers that already carry the frame listener, held weakly so they can be collected
    private static final Set<FrameUpdateNotifier> ridgeNotifiers =
            Collections.newSetFromMap(new WeakHashMap<>());

    @Inject(method = "generalCommonUniforms", at = @At("TAIL"), remap = false)
    private static void ridgeUniforms(
            UniformHolder holder, FrameUpdateNotifier notifier,
            PackDirectives directives, CallbackInfo callback) {
        // Set.add is true only for a notifier not seen before, so repeated calls with the same
        // notifier add the listener once and Bridge::frame runs once per frame.
        if (ridgeNotifiers.add(notifier)) {
            notifier.addListener(Bridge::frame);
        }
        // Each uniform takes a method reference, so Bridge is queried every frame rather than read
        // once here.
        holder.uniform2i(
                UniformUpdateFrequency.PER_FRAME, "ridgeOrigin", Bridge::origin);
        holder.uniform4f(
                UniformUpdateFrequency.PER_FRAME, "ridgeParams",
                Bridge::parameters);
        holder.uniform2f(
                UniformUpdateFrequency.PER_FRAME, "ridgeWind", Bridge::wind);
        holder.uniform2f(
                UniformUpdateFrequency.PER_FRAME, "ridgeBounds",
                Bridge::bounds);
        holder.uniform1f(
                UniformUpdateFrequency.PER_FRAME, "ridgeScale", Bridge::scale);
        holder.uniform1f(
                UniformUpdateFrequency.PER_FRAME, "ridgeTime", Bridge::time);
    }
}
