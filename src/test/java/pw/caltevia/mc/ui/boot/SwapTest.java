package pw.caltevia.mc.ui.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Swap helper alone, called as the game's shutdown hook starts it. */
class SwapTest {
    @TempDir
    Path tmp;

    /** A folder with the old jar ("old") and staged.jar ("new"). */
    Path folder(String name, String old) throws Exception {
        Path d = Files.createDirectories(tmp.resolve(name));
        Files.writeString(d.resolve(old), "old");
        Files.writeString(d.resolve("staged.jar"), "new");
        return d;
    }

    /** Runs Swap for the game's pid in the folder and lists the folder afterwards. */
    static List<String> swap(long pid, Path d, String old, String dest) throws Exception {
        Swap.main(new String[] {Long.toString(pid), d.resolve(old).toString(), d.resolve("staged.jar").toString(),
                d.resolve(dest).toString(), d.resolve("swap-failed").toString()});
        try (Stream<Path> files = Files.list(d)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void onceTheGameHasEndedTheStagedJarReplacesTheOldOne() throws Exception {
        Path d = folder("mods", "rozb-ui-1.0.0+26.2.jar");
        Process game = new ProcessBuilder("sleep", "1").start();
        assertEquals(List.of("rozb-ui-1.1.0+26.2.jar"), swap(game.pid(), d, "rozb-ui-1.0.0+26.2.jar", "rozb-ui-1.1.0+26.2.jar"));
        assertFalse(game.isAlive());
        assertEquals("new", Files.readString(d.resolve("rozb-ui-1.1.0+26.2.jar")));
    }

    @Test
    void theSameNameKeepsTheNewJarAHeldFileIsRetriedAndGivingUpLeavesTheMark() throws Exception {
        long ended = new ProcessBuilder("true").start().onExit().get().pid();
        // A folder with a file in it stands for a destination the game still holds: the copy fails.
        Path stuck = folder("stuck", "a.jar");
        Files.createDirectories(stuck.resolve("b.jar/held"));
        // 40 tries 500 ms apart (about 20 s), run beside the other cases.
        var givingUp = new FutureTask<>(() -> swap(ended, stuck, "a.jar", "b.jar"));
        new Thread(givingUp).start();

        Path same = folder("same", "rozb-ui-1.1.0+26.2.jar");
        assertEquals(List.of("rozb-ui-1.1.0+26.2.jar"), swap(ended, same, "rozb-ui-1.1.0+26.2.jar", "rozb-ui-1.1.0+26.2.jar"));
        assertEquals("new", Files.readString(same.resolve("rozb-ui-1.1.0+26.2.jar")));

        Path held = folder("held", "a.jar");
        Path lock = Files.createDirectories(held.resolve("b.jar/held"));
        CompletableFuture.runAsync(() -> lock.toFile().delete(), CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
        assertEquals(List.of("b.jar"), swap(ended, held, "a.jar", "b.jar"));
        assertEquals("new", Files.readString(held.resolve("b.jar")));

        assertEquals(List.of("a.jar", "b.jar", "staged.jar", "swap-failed"), givingUp.get());
    }
}
