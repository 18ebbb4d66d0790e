// Stand-in host (not part of the mod): the game's start as far as mods see it: the game dir, the
// client, the "client" entrypoints from fabric.mod.json, then CLIENT_STARTED.
package standin;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;

public final class Launch {
    private Launch() {}

    public static Minecraft start(Path gameDir) {
        Loader.setGameDir(gameDir);
        Minecraft mc = new Minecraft();
        for (ClientModInitializer init : Loader.get().getEntrypoints("client", ClientModInitializer.class))
            init.onInitializeClient();
        for (var l : ClientLifecycleEvents.CLIENT_STARTED.listeners()) l.onClientStarted(mc);
        return mc;
    }
}
