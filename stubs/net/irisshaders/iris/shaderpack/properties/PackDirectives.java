// Stand-in for Iris's shader-pack directives; this mod never reads them.
package net.irisshaders.iris.shaderpack.properties;

public final class PackDirectives {}
