// Stand-in for Iris's uniform update frequencies; the stand-in pipeline reads every uniform each frame.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency { PER_FRAME }
