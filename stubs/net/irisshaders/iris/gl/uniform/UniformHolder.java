// Stand-in for Iris's uniform holder: keeps each uniform's supplier under its name, in order.
package net.irisshaders.iris.gl.uniform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector4f;

public final class UniformHolder {
    public final Map<String, Supplier<?>> uniforms = new LinkedHashMap<>();

    public void uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value) { uniforms.put(name, () -> (float) value.getAsDouble()); }

    public void uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value) { uniforms.put(name, value); }

    public void uniform2i(UniformUpdateFrequency frequency, String name, Supplier<Vector2i> value) { uniforms.put(name, value); }

    public void uniform4f(UniformUpdateFrequency frequency, String name, Supplier<Vector4f> value) { uniforms.put(name, value); }
}
