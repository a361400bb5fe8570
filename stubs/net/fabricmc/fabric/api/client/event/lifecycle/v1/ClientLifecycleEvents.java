// Stand-in for Fabric API's client lifecycle events; the stand-in game fires CLIENT_STOPPING at exit.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client -> listeners.forEach(listener -> listener.onClientStopping(client)));

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
