// Stand-in for Iris's sampler filtering modes.
package net.irisshaders.iris.gl.sampler;

public enum GlSampler { LINEAR }
