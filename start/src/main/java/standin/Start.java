// Stand-in host (not part of the mod): the start example. It starts the stand-in game with the mods
// on the class path, joins a stand-in server that asks for Hello and answers it with a Welcome of a
// few tiles, presses the hub key, draws one frame, prints the texts drawn and saves the frame as
// <game dir>/hub.png.
package standin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.uiproto.UiProto;

public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Minecraft mc = Launch.start(dir);
        List<UiProto.MenuEntry> menu = List.of(
                tile("spawn", "Spawn", "Back to the spawn", Items.COMPASS),
                tile("shop", "Shop", "Buy and sell", Items.EMERALD),
                tile("bank", "Bank", "Your money", Items.GOLD_INGOT),
                tile("warps", "Warps", "Places to go", Items.ENDER_PEARL));
        new Server()
                .onConfigure(s -> s.send(new UiProto.HelloRequest(UiProto.PROTOCOL)))
                .on(UiProto.Hello.TYPE, (s, hello) -> {
                    System.out.println("server got Hello: protocol " + hello.protocol() + ", mods " + hello.mods());
                    s.send(new UiProto.Welcome(UiProto.PROTOCOL, "Example Server", menu));
                })
                .connect(mc);
        mc.tick();
        // The hub key has no default key; the player binds it first.
        KeyMapping.get("key.rozb_ui.hub").setKey(GLFW.GLFW_KEY_H);
        mc.key(GLFW.GLFW_KEY_H, 0);
        mc.tick();
        var frame = mc.frame();
        System.out.println("screen: " + (mc.gui.screen() == null ? "none" : mc.gui.screen().getTitle().getString()));
        for (String text : frame.texts()) System.out.println("  " + text);
        Path png = dir.resolve("hub.png");
        frame.savePng(png);
        System.out.println("frame saved to " + png);
    }

    private static UiProto.MenuEntry tile(String id, String label, String tip, Item icon) {
        return new UiProto.MenuEntry(id, Component.literal(label), Component.literal(tip), new ItemStack(icon), id);
    }
}
