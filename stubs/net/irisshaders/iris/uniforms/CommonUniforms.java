// Stand-in for Iris's common uniforms; CommonUniformsMixin adds the ridge uniforms at its tail.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

public final class CommonUniforms {
    public static void generalCommonUniforms(UniformHolder uniforms, FrameUpdateNotifier updateNotifier, PackDirectives directives) {}
}
