/*
 * Registers the client-side /belbenia command tree through Fabric and hooks the tick and shutdown
 * events that drive Bridge. Every command reads or changes the single Settings object held by
 * Bridge. Commands that change it call Bridge.save before replying, so the JSON file and the
 * in-memory copy match and Bridge's once-a-second reload check sees no change. The lookout and
 * spill commands read the FlowField grid directly, so they only give useful results after
 * Bridge.tick has sampled nearby chunks.
 */
package dev.belbenia.client;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Registers the client-only /belbenia command tree. Every command that changes settings saves
 * them immediately and replies with the status line.
 */
public final class BelbeNiaClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Commands are added inside the dispatcher callback. The bare root and the status literal
        // both just print the status line.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            var root = ClientCommands.literal("belbenia").executes(context -> status(context.getSource()));
            // Drops both overrides, so wind and density fall back to the values Bridge uses
            // without them (90 degrees, pack-derived speed, density 1), and sets thickness back to
            // 16. Enabled, altitude, fade, scale and quality are left unchanged.
            root.then(ClientCommands.literal("automatic").executes(context -> {
                Settings settings = Bridge.settings();
                settings.windOverride = false;
                settings.densityOverride = false;
                settings.thickness = 16f;
                Bridge.save();
                return status(context.getSource());
            }));
            root.then(ClientCommands.literal("status").executes(context -> status(context.getSource())));
            root.then(ClientCommands.literal("enable").executes(context -> {
                Bridge.settings().enabled = true;
                Bridge.save();
                return status(context.getSource());
            }));
            root.then(ClientCommands.literal("disable").executes(context -> {
                Bridge.settings().enabled = false;
                Bridge.save();
                return status(context.getSource());
            }));
            // Clears the flow simulation without touching settings, so nothing is saved and the
            // reply is a fixed message rather than the status line.
            root.then(ClientCommands.literal("reset").executes(context -> { Bridge.FLOW.reset(); context.getSource().sendFeedback(Component.literal("Ridge Clouds: flow reset.")); return 1; }));
            // Both arguments are required. Their ranges match the clamps in Settings.read (0 to
            // 360 degrees, 0 to 45 speed), so an accepted value survives a reload unchanged.
            // Setting wind also turns the wind override on.
            root.then(ClientCommands.literal("wind").then(ClientCommands.argument("degrees", FloatArgumentType.floatArg(0, 360))
                    .then(ClientCommands.argument("speed", FloatArgumentType.floatArg(0, 45)).executes(context -> {
                        Bridge.settings().windOverride = true;
                        Bridge.settings().wind = FloatArgumentType.getFloat(context, "degrees");
                        Bridge.settings().speed = FloatArgumentType.getFloat(context, "speed");
                        Bridge.save();
                        return status(context.getSource());
                    }))));
            // Each literal takes one float whose allowed range equals the matching clamp in
            // Settings.read.
            root.then(setting("altitude", -64, 500));
            root.then(setting("density", 0, 1.8f));
            root.then(setting("thickness", 15, 100));
            root.then(setting("fade", 30, 200));
            root.then(setting("scale", 8, 160));
            // Quality is an integer sample count from 32 to 144, stored as given.
            root.then(ClientCommands.literal("quality").then(ClientCommands.argument("samples", IntegerArgumentType.integer(32, 144))
                    .executes(context -> { Bridge.settings().quality = IntegerArgumentType.getInteger(context, "samples"); Bridge.save(); return status(context.getSource()); })));
            root.then(ClientCommands.literal("lookout").executes(context -> lookout(context.getSource())));
            root.then(ClientCommands.literal("preset")
                    .then(ClientCommands.literal("spill").executes(context -> {
                        Settings settings = Bridge.settings();
                        settings.enabled = true;
                        settings.windOverride = false;
                        settings.densityOverride = false;
                        settings.thickness = 16;
                        settings.evaporation = 85;
                        settings.quality = 96;
                        // Takes the tallest terrain among cells with any validity, so partly
                        // observed cells count here, while lookout needs full validity. Altitude
                        // becomes that height minus 60, clamped to 80..320. Highest 250 gives 190,
                        // and highest 100 gives 40, raised to 80. With no valid cell, highest
                        // stays 0 and altitude is 80.
                        float highest = 0;
                        for (int index = 0; index < Bridge.FLOW.terrain.length; index++)
                            if (Bridge.FLOW.validity[index] > 0) highest = Math.max(highest, Bridge.FLOW.terrain[index]);
                        settings.altitude = Math.clamp(highest - 60, 80, 320);
                        Bridge.save();
                        return status(context.getSource());
                    })));
            dispatcher.register(root);
        });
        // Bridge.tick samples terrain and reloads settings once per client tick, and Bridge.close
        // frees the GL textures when the client stops.
        ClientTickEvents.END_CLIENT_TICK.register(client -> Bridge.tick());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> Bridge.close());
        System.out.println("[Ridge Clouds] Client terrain bridge and /belbenia commands loaded.");
    }

    /**
     * Builds a literal with one bounded float argument, and the name picks which field is written.
     * Density is the only one that also turns its override on. A name missing from the switch
     * would only save and print status.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> setting(String name, float minimum, float maximum) {
        return ClientCommands.literal(name).then(ClientCommands.argument("value", FloatArgumentType.floatArg(minimum, maximum)).executes(context -> {
            float value = FloatArgumentType.getFloat(context, "value");
            Settings settings = Bridge.settings();
            switch (name) {
                case "altitude" -> settings.altitude = value;
                case "density" -> { settings.density = value; settings.densityOverride = true; }
                case "thickness" -> settings.thickness = value;
                case "fade" -> settings.evaporation = value;
                case "scale" -> settings.scale = value;
            }
            Bridge.save();
            return status(context.getSource());
        }));
    }

    /**
     * Prints every main setting on one line and returns 1, Brigadier's count of successful runs.
     * Locale.ROOT keeps the decimal separator a dot in any locale. After ON/OFF it shows the mode,
     * which is manual if either override is set.
     */
    private static int status(FabricClientCommandSource source) {
        Settings settings = Bridge.settings();
        source.sendFeedback(Component.literal(String.format(Locale.ROOT,
                "Ridge Clouds %s | wind %.0f° / %.1f blocks/s | altitude %.0f | density %.2f | thickness %.0f | fade %.0f | %d samples",
                (settings.enabled ? "ON" : "OFF") + ((!settings.windOverride && !settings.densityOverride) ? " (shader/weather defaults)" : " (manual override)"), settings.wind, settings.speed, settings.altitude, settings.density,
                settings.thickness, settings.evaporation, settings.quality)));
        return 1;
    }

    /**
     * Among fully valid cells within 400 blocks of the player horizontally, the cell with the
     * highest terrain plus 0.3 times its drop wins. On a tie the earlier index is kept.
     */
    private static int lookout(FabricClientCommandSource source) {
        int best = -1;
        float bestScore = -1;
        double playerX = source.getPlayer().getX();
        double playerZ = source.getPlayer().getZ();
        for (int index = 0; index < Bridge.FLOW.terrain.length; index++) {
            if (Bridge.FLOW.validity[index] < 1) continue;
            if (Math.hypot(Bridge.worldX(index) - playerX, Bridge.worldZ(index) - playerZ) > 400) continue;
            float score = Bridge.FLOW.terrain[index] + Bridge.FLOW.drop[index] * .3f;
            if (score > bestScore) { bestScore = score; best = index; }
        }
        // No candidate means nothing nearby has been sampled yet. Returning 0 reports failure to
        // Brigadier.
        if (best < 0) {
            source.sendError(Component.literal("Wait for nearby chunks to load, then run /belbenia lookout again."));
            return 0;
        }
        // Without the override, the assumed wind is the same 90 degree default Bridge uses.
        double wind = Math.toRadians(Bridge.settings().windOverride ? Bridge.settings().wind : 90);
        double targetX = Bridge.worldX(best);
        double targetZ = Bridge.worldZ(best);
        double targetY = Bridge.FLOW.terrain[best] + 35;
        // The camera sits 200 blocks along the wind vector and 120 blocks to its side, 80 above a
        // target that is 35 above the ridge. With wind 90, cos is 0 and sin is 1, so the camera is
        // at targetX - 120, targetZ + 200.
        double cameraX = targetX + Math.cos(wind) * 200 - Math.sin(wind) * 120;
        double cameraZ = targetZ + Math.sin(wind) * 200 + Math.cos(wind) * 120;
        double cameraY = targetY + 80;
        // Yaw and pitch aim at the target in Minecraft's angle convention. For wind 90, dx is 120
        // and dz is -200, giving a yaw near -149. Pitch is atan2(80, 233.2), about 18.9 degrees
        // downward.
        float yaw = (float) Math.toDegrees(Math.atan2(-(targetX - cameraX), targetZ - cameraZ));
        float pitch = (float) Math.toDegrees(Math.atan2(cameraY - targetY, Math.hypot(targetX - cameraX, targetZ - cameraZ)));
        // Clicking only suggests the command into the chat box and never runs it, so the player
        // still needs permission to teleport.
        String command = String.format(Locale.ROOT, "/tp @s %.0f %.0f %.0f %.1f %.1f", cameraX, cameraY, cameraZ, yaw, pitch);
        source.sendFeedback(Component.literal("Loaded-terrain ridge viewpoint (click to fill teleport; requires cheats): " + command)
                .withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(command))));
        source.sendFeedback(Component.literal("After teleporting, use /belbenia preset spill. Wind: 0 east, 90 south, 180 west, 270 north."));
        return 1;
    }
}
