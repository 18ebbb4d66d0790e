package pw.caltevia.mc.ui.boot;

import java.nio.file.Path;

import net.minecraft.client.ClientBrandRetriever;

import standin.Launch;

/** UpdaterIT's game: starts in a game dir, waits for the updater, prints the brand and exits. */
public final class UpdaterGame {
    public static void main(String[] args) throws Exception {
        Launch.start(Path.of(args[0]));
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("rozb-ui-updater")) t.join();
        System.out.println("brand: " + ClientBrandRetriever.getClientModName());
        System.exit(0);
    }
}
