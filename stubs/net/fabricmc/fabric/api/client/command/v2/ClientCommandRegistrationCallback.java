// Stand-in for Fabric API's client command registration event; the stand-in game fires it.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, access) -> listeners.forEach(listener -> listener.register(dispatcher, access)));

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext access);
}
