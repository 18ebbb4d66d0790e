/*
 * Runs the updater in separate game processes, each pointed at a manifest on a local file server,
 * then checks the printed brand, the update folder and the mods folder after the Swap helper has
 * run. One server, started once, serves the site folder and records each request path in asked, so
 * a test can show a jar was never fetched. Each case builds its own game folder from the built mod
 * jar and writes its own manifest under a new name. The last test starts five games before reading
 * any output, so they run side by side.
 */
package pw.caltevia.mc.ui.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater as a player meets it: the built mod jar in <game dir>/mods, one game process per
 * start (UpdaterGame), the manifest and jars on the JDK's file server, the Swap helper after exit.
 */
class UpdaterIT {
    /**
     * OLD is the jar name most game folders start with; UP is the update folder, relative to the
     * game folder.
     */
    static final String OLD = "rozb-ui-1.0.0+26.2.jar", UP = "config/rozb_ui/update";
    static final Path JAR = Path.of(System.getProperty("mod.jar"));
    /**
     * A copy-on-write list, because server threads add paths while the test reads them.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    @TempDir
    static Path tmp;
    static Path web;
    static String at, sha;

    @BeforeAll
    static void site() throws Exception {
        web = Files.createDirectories(tmp.resolve("site"));
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0, "/",
                SimpleFileServer.createFileHandler(web), Filter.beforeHandler("asked", e -> asked.add(e.getRequestURI().getPath())));
        server.start();
        at = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // new.jar is a copy of the built mod jar, and sha is its lower-case SHA-256, the hash a
        // matching variant must give.
        sha = sha(Files.readAllBytes(Files.copy(JAR, web.resolve("new.jar"))));
    }

    static String sha(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String manifest(String name, String version, String... variants) throws Exception {
        // Each variant is already a "key":{...} fragment, so the joined list forms the variants
        // object.
        Files.writeString(web.resolve(name), "{\"version\":\"" + version + "\",\"variants\":{" + String.join(",", variants) + "}}");
        return at + name;
    }

    static String variant(String key, String sha, String file) {
        // The key is a game version, such as 26 or 26.2, and the url points at a file under web.
        return "\"" + key + "\":{\"sha256\":\"" + sha + "\",\"url\":\"" + at + file + "\"}";
    }

    /** A game dir with the mod jar in mods/ under that name and copies of it in the update folder. */
    static Path game(String modJar, String... staged) throws Exception {
        Path g = Files.createTempDirectory(tmp, "game");
        Files.copy(JAR, Files.createDirectories(g.resolve("mods")).resolve(modJar));
        // Staged files are also copies of the real jar, whatever names they get.
        for (String s : staged) Files.copy(JAR, Files.createDirectories(g.resolve(UP)).resolve(s));
        return g;
    }

    static Process start(Path g, String manifest, String version) throws Exception {
        // The mods folder joins the class path through a wildcard, so the mod jar under its own
        // name is what the game loads.
        String cp = String.join(File.pathSeparator, System.getProperty("standin.jar"), System.getProperty("standin.lib") + "/*",
                g.resolve("mods") + "/*", Path.of(UpdaterGame.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("standin.jar"), "-Drozb.ui.manifest=" + manifest,
                "-Dstandin.minecraft.version=" + version, "-cp", cp, UpdaterGame.class.getName(), g.toString())
                .redirectErrorStream(true).start();
    }

    /** The game's output (its log, then the brand it ends with) once it has exited. */
    static String out(Process game) throws Exception {
        // readAllBytes returns only at end of stream, so this waits for the game to exit.
        return new String(game.getInputStream().readAllBytes());
    }

    static List<String> list(Path dir) throws Exception {
        // A missing folder reads as empty, so "nothing staged" and "no folder" compare the same.
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    /** Waits for the Swap helper's one line in swap.log, then lists the mods folder. */
    static List<String> swapped(Path g) throws Exception {
        Path log = g.resolve(UP).resolve("swap.log");
        // Up to 300 waits of 50 ms, about 15 s, for a non-empty log.
        for (int i = 0; i < 300 && (!Files.exists(log) || Files.size(log) == 0); i++) Thread.sleep(50);
        return list(g.resolve("mods"));
    }

    @Test
    void aNewerVersionIsStagedShownInTheBrandAndSwappedInAfterExit() throws Exception {
        // On 26.2 the test expects the 26.2 variant, even with the 26 and 26.1 keys present.
        String m = manifest("m1.json", "1.1.0", variant("26", sha, "new.jar"), variant("26.2", sha, "new.jar"),
                variant("26.1", sha, "new.jar"));
        Path g = game(OLD, "rozb-ui-0.9.0+26.2.jar", "old.part");
        String out = out(start(g, m, "26.2"));
        assertTrue(out.endsWith("brand: fabric rozb-ui/pending:1.1.0\n"), out);
        assertEquals(List.of("rozb-ui-1.1.0+26.2.jar"), swapped(g));
        // The older staged jar and the partial file are gone; only helper and swap.log remain.
        assertEquals(List.of("helper", "swap.log"), list(g.resolve(UP)));
    }

    @Test
    void onAnotherGameVersionTheModFetchesTheVariantForIt() throws Exception {
        // Version 1.0.0 is not newer, yet on 26.1 the 26.1 build is still fetched and named
        // 1.0.0+26.1.
        String m = manifest("m2.json", "1.0.0", variant("26.2", sha, "new.jar"), variant("26.1", sha, "new.jar"));
        Path g = game(OLD);
        String out = out(start(g, m, "26.1"));
        assertTrue(out.endsWith("brand: fabric rozb-ui/pending:1.0.0+26.1\n"), out);
        assertEquals(List.of("rozb-ui-1.0.0+26.1.jar"), swapped(g));
    }

    @Test
    void reuseSameNameFailedSwapFallbackHashSizeNothingNewerAndNoVariant() throws Exception {
        // One byte over 32 MiB.
        byte[] big = new byte[32 * 1024 * 1024 + 1];
        Files.write(web.resolve("big.jar"), big);
        // The staged jar has the right hash (its url serves nothing) and the mods jar has its name;
        // the last swap failed.
        Path reuse = game("rozb-ui-1.1.0+26.2.jar", "rozb-ui-1.1.0+26.2.jar");
        Files.writeString(reuse.resolve(UP).resolve("swap-failed"), "held by the game");
        // The url points at a file that does not exist, so the install can only succeed by reusing
        // the staged jar.
        Process r = start(reuse, manifest("m3.json", "1.1.0", variant("26.2", sha, "gone.jar")), "26.2");
        // The download fails its hash: as when the manifest can't be fetched, the jar staged earlier is used.
        Path fallback = game(OLD, "rozb-ui-1.2.0+26.2.jar");
        // The hash of empty bytes cannot match new.jar, so the download is rejected.
        Process f = start(fallback, manifest("m4.json", "1.1.0", variant("26.2", sha(new byte[0]), "new.jar")), "26.2");
        Path tooBig = game(OLD);
        Process t = start(tooBig, manifest("m5.json", "1.1.0", variant("26.2", sha(big), "big.jar")), "26.2");
        Path same = game(OLD, "rozb-ui-0.9.0+26.2.jar");
        // The manifest offers 1.0.0, which is not newer, and the staged 0.9.0 jar is removed.
        Process s = start(same, manifest("m6.json", "1.0.0", variant("26.2", sha, "new.jar")), "26.2");
        Path none = game(OLD);
        // There is no variant for 26.20.
        Process n = start(none, manifest("m7.json", "1.1.0", variant("26.2", sha, "new.jar")), "26.20");

        String out = out(r);
        // The brand has no pending part, and the swap-failed text shows up in the game's output.
        assertTrue(out.endsWith("brand: fabric\n") && out.contains("held by the game"), out);
        // The staged jar was reused without fetching its url.
        assertFalse(asked.contains("/gone.jar"));
        assertEquals(List.of("rozb-ui-1.1.0+26.2.jar"), swapped(reuse));
        assertEquals(List.of("helper", "swap.log"), list(reuse.resolve(UP)));

        out = out(f);
        assertTrue(out.endsWith("brand: fabric rozb-ui/pending:1.2.0\n"), out);
        assertEquals(List.of("rozb-ui-1.2.0+26.2.jar"), swapped(fallback));

        for (Process p : List.of(t, s, n)) {
            out = out(p);
            assertTrue(out.endsWith("brand: fabric\n"), out);
        }
        for (Path g : List.of(tooBig, same, none)) {
            // Each of these left no update folder contents, and the mods folder holds only the
            // original jar.
            assertEquals(List.of(), list(g.resolve(UP)));
            assertEquals(List.of(OLD), list(g.resolve("mods")));
        }
    }
}
