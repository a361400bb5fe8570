// Stand-in for Iris's frame notifier: listeners run at the start of each frame.
package net.irisshaders.iris.uniforms;

import java.util.ArrayList;
import java.util.List;

public final class FrameUpdateNotifier {
    private final List<Runnable> listeners = new ArrayList<>();

    public void addListener(Runnable listener) { listeners.add(listener); }

    public void onNewFrame() { listeners.forEach(Runnable::run); }
}
