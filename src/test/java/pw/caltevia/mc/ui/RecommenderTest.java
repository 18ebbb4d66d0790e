/*
 * Tests the window that offers a server's recommended mods. It runs them against a local HTTP file
 * server laid out like the Modrinth API and CDN. One file server is started over the temporary
 * folder web, and both Modrinth properties point at it before the game starts. After that, each
 * test only writes JSON and jars under web and sends a Recommend payload. The project, version,
 * dep and file helpers build that JSON by joining strings, and file also writes the jar and
 * records its real size and SHA-512. All tests share one game, one mods folder and one config
 * file.
 */
package pw.caltevia.mc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.SimpleFileServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import pw.caltevia.mc.Play;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Mods a server recommends: the window, and installs from a Modrinth-shaped tree on the JDK's file
 * server. "Later" holds for the whole session, so that test runs last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RecommenderTest {
    @TempDir
    static Path web;
    /**
     * Base URL of the cdn/ folder. file copies it into every file entry's url, so modrinth must
     * set it before any file call.
     */
    static String cdn;

    @BeforeAll
    static void modrinth() throws Exception {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server off other interfaces; OutputLevel.NONE turns off per-request logging.
        var server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                web, SimpleFileServer.OutputLevel.NONE);
        server.start();
        String at = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A request for <api>project/<slug>/version resolves to the file project writes at
        // api/project/<slug>/version under web.
        System.setProperty("rozb.ui.modrinth.api", at + "api/");
        // Assigned inline so file builds its download URLs on this same server and port.
        System.setProperty("rozb.ui.modrinth.cdn", cdn = at + "cdn/");
        Play.start();
        Files.createDirectories(Play.dir.resolve("mods")); // the player's mods folder
    }

    @BeforeEach
    void noScreen() {
        // Each test starts with no screen, so a window left by the previous test cannot catch the
        // next test's clicks or texts.
        Play.mc.gui.setScreen(null);
    }

    /**
     * Writes the version list as a JSON array; a later call for the same slug overwrites it.
     */
    static void project(String slug, String... versions) throws Exception {
        Path p = web.resolve("api/project/" + slug + "/version");
        Files.createDirectories(p.getParent());
        Files.writeString(p, "[" + String.join(",", versions) + "]");
    }

    /**
     * Every version gets version_number 1.0, and deps and files are already-built JSON fragments;
     * an empty deps string gives an empty array.
     */
    static String version(String type, String deps, String... files) {
        return "{\"version_type\":\"" + type + "\",\"version_number\":\"1.0\",\"dependencies\":[" + deps
                + "],\"files\":[" + String.join(",", files) + "]}";
    }

    static String dep(String type, String project) {
        return "{\"dependency_type\":\"" + type + "\",\"project_id\":\"" + project + "\"}";
    }

    /** A jar on the CDN whose fabric.mod.json names the id, and its entry in a version. */
    static String file(String name, String id, boolean primary) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The jar's only entry is a fabric.mod.json holding just the id, so the id can differ
            // from the project slug, as gamma's does.
            zip.write(("{\"id\":\"" + id + "\"}").getBytes());
        }
        // Taken after the zip stream is closed, so the bytes include the finished archive; the
        // size and hash below cover exactly what is served.
        byte[] jar = bytes.toByteArray();
        Files.createDirectories(web.resolve("cdn"));
        Files.write(web.resolve("cdn/" + name), jar);
        // The SHA-512 is lower-case hex; the second test corrupts this entry by plain text
        // replacement.
        return "{\"url\":\"" + cdn + name + "\",\"filename\":\"" + name + "\",\"size\":" + jar.length + ",\"primary\":"
                + primary + ",\"hashes\":{\"sha512\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(jar)) + "\"}}";
    }

    /** Each argument: a mod id (also its slug and, upper-cased, its title), then its ifHas ids. */
    static UiProto.Recommend recommend(String... ids) {
        // For example, "delta modmenu absent" gives id and slug delta, title DELTA, an empty
        // fourth field and ifHas [modmenu, absent].
        return new UiProto.Recommend(Stream.of(ids).map(s -> s.split(" "))
                .map(w -> new UiProto.Rec(w[0], w[0], w[0].toUpperCase(), "", List.of(w).subList(1, w.length))).toList());
    }

    /** What the window shows once its 140 ms opening animation is over. */
    static String shown() throws Exception {
        // Joins every text of the frame with spaces, so assertions test with contains.
        Thread.sleep(150);
        return String.join(" ", Play.texts());
    }

    static void click(String text) throws Exception {
        // The same wait before clicking, so the click lands where the button is finally drawn.
        Thread.sleep(150);
        Play.click(text);
    }

    /** Ticks until the downloads end and the report has its OK button. */
    static String report() throws Exception {
        // Up to 500 ticks 20 ms apart, about 10 s; if OK never appears, the shown text is still
        // returned and the caller's assertion fails with it.
        for (int i = 0; i < 500 && !Play.texts().contains("OK"); i++) {
            Thread.sleep(20);
            Play.mc.tick();
        }
        return shown();
    }

    @Test
    void installFromTheWindowTakesTheReleaseThePrimaryFileAndThreeLevelsOfDependencies() throws Exception {
        var mc = Play.mc;
        // A beta and a non-primary file that must not be taken; dep1 → dep4 is one level too deep;
        // Fabric API and the optional dependency are not served.
        project("alpha", version("beta", "", file("alpha-2.0.jar", "alpha", true)),
                version("release", String.join(",", dep("required", "dep1"), dep("required", "P7dR8mSH"), dep("optional", "opt")),
                        file("alpha-extra.jar", "alpha", false), file("alpha-1.0.jar", "alpha", true)));
        for (int i = 1; i <= 4; i++)
            project("dep" + i, version("release", dep("required", "dep" + (i + 1)), file("dep" + i + ".jar", "dep" + i, true)));
        // gamma's jar names the id other rather than gamma; the report below expects GAMMA among
        // the mods that could not be installed.
        project("gamma", version("release", "", file("gamma.jar", "other", true)));

        var server = Play.join(Play.server());
        var player = mc.player;
        // The Recommend arrives with no player, and then a pause screen is open over a tick; the
        // offer does not replace it and only appears on the tick after the screen is cleared.
        mc.player = null;
        // The expected offer, checked below, shows ALPHA and GAMMA but neither MODMENU nor DELTA.
        Play.send(server, recommend("alpha", "modmenu", "delta modmenu absent", "gamma modmenu"));
        mc.player = player;
        mc.gui.setScreen(new PauseScreen(true));
        mc.tick();
        assertTrue(mc.gui.screen() instanceof PauseScreen);
        mc.gui.setScreen(null);
        mc.tick();
        String offer = shown();
        assertTrue(offer.contains("ALPHA") && offer.contains("GAMMA") && !offer.contains("MODMENU") && !offer.contains("DELTA"), offer);

        click("Install selected");
        String report = report();
        assertTrue(report.contains("Installed: ALPHA.") && report.contains("Could not install: GAMMA ("), report);
        try (var mods = Files.list(Play.dir.resolve("mods"))) {
            // Sorted, so the check does not depend on listing order: no alpha-2.0 or alpha-extra,
            // and dependencies only down to dep3.
            assertEquals(List.of("alpha-1.0.jar", "dep1.jar", "dep2.jar", "dep3.jar"),
                    mods.map(p -> p.getFileName().toString()).sorted().toList());
        }
        click("OK");
        mc.tick();
        // OK closes the report and leaves no screen behind.
        assertNull(mc.gui.screen());
    }

    @Test
    void installRefusesBadNamesSizesAndHashesAndSkipsUntickedMods() throws Exception {
        // Puts ../ before the file name, so the name reaches outside the mods folder.
        project("omega", version("release", "", file("omega.jar", "omega", true).replace("\"filename\":\"", "\"filename\":\"../")));
        // Puts 99999999 in front of the real size digits, so the declared size is far above the
        // jar's.
        project("sigma", version("release", "", file("sigma.jar", "sigma", true).replace("\"size\":", "\"size\":99999999")));
        // A leading 0 makes the hex digest one digit too long, so it cannot match.
        project("kappa", version("release", "", file("kappa.jar", "kappa", true).replace("\"sha512\":\"", "\"sha512\":\"0")));
        project("theta", version("release", "", file("theta.jar", "theta", true)));
        Play.send(Play.join(Play.server()), recommend("omega", "sigma", "kappa", "theta"));
        // Clicking THETA unticks it; the first test shows offers start with every mod ticked,
        // since it installs without ticking any.
        click("THETA");
        click("Install selected");
        String report = report();
        // Failures are joined with "; " in offer order, and with nothing installed there is no
        // Installed part at all.
        assertTrue(report.contains("Could not install: OMEGA (") && report.contains("; SIGMA (") && report.contains("; KAPPA (")
                && !report.contains("Installed") && !report.contains("THETA"), report);
    }

    @Test
    void laterAndNeverStopTheOfferAndTheFullListReturnsToItsParent() throws Exception {
        var mc = Play.mc;
        var server = Play.join(Play.server());
        // Where a Never choice is kept, so it outlives the session.
        Path config = Play.dir.resolve("config/rozb-ui.json");
        Play.send(server, recommend("iota"));
        // The window closes at once and iota is written to the config; the same Recommend sent
        // again then opens nothing.
        click("Don't suggest again");
        assertNull(mc.gui.screen());
        assertTrue(Files.readString(config).contains("\"iota\""));
        Play.send(server, recommend("iota"));
        assertNull(mc.gui.screen());

        Play.send(server, recommend("rho"));
        // After Later, even a Recommend that adds the new lambda opens nothing, and rho is not
        // written to the config.
        click("Later");
        Play.send(server, recommend("iota", "rho", "lambda"));
        assertNull(mc.gui.screen());
        assertFalse(Files.readString(config).contains("rho"));

        var pause = new PauseScreen(true);
        // Opened directly with a parent, the full list shows declined and new mods alike under the
        // given notice.
        Recommender.open(pause, true, Component.literal("Notice"));
        String all = shown();
        assertTrue(all.contains("Notice") && all.contains("IOTA") && all.contains("RHO") && all.contains("LAMBDA"), all);
        click("Back");
        // Back restores the very parent instance, not a new pause screen.
        assertSame(pause, mc.gui.screen());
    }
}
