/*
 * Offers the player mods that the server names, then downloads the chosen ones. `received` stores
 * the list and arms `pending`, and `tick` opens the window once the player is in a world with no
 * screen open. `open` builds a window with one toggle per candidate, and `press` handles its
 * buttons. Installing runs on a daemon thread that calls `install`, which picks a version, checks
 * the file, writes it into `mods` and recurses into required dependencies. `busy` and `downloaded`
 * are shared between that thread and the client thread.
 */
package pw.caltevia.mc.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import pw.caltevia.mc.ui.screen.WindowScreen;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Рекомендации модов, названных сервером.
 *
 * Jar кладётся только с cdn.modrinth.com, sha512 из карточки обязан сойтись,
 * в архиве обязан лежать {@code fabric.mod.json}.
 */
public final class Recommender {
    /**
     * URL prefixes that every fetched address must start with: `get` checks the final URI, and
     * `install` checks each file URL against `CDN`.
     */
    private static final String API = System.getProperty("rozb.ui.modrinth.api", "https://api.modrinth.com/v2/");
    private static final String CDN = System.getProperty("rozb.ui.modrinth.cdn", "https://cdn.modrinth.com/");
    /**
     * 64 MiB, which is 64 × 2^20 bytes, compared with the size the version listing declares.
     */
    private static final long MAX_SIZE = 64L << 20;

    private static List<UiProto.Rec> list = List.of();
    private static boolean pending;
    /**
     * Set by "later"; from then on `received` no longer arms `pending`, and `reset` leaves it as
     * it is.
     */
    private static boolean skipped;
    /** Скачанные за сеанс: isModLoaded их не видит до рестарта. */
    private static final Set<String> downloaded = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set on the client thread before a download starts and cleared there when it ends, so `tick`
     * waits and `status` shows no OK button in between.
     */
    private static volatile boolean busy;

    private Recommender() {}

    /**
     * `pending` is armed only when something remains that was never offered, so mods already
     * answered do not reopen the window.
     */
    static void received(UiProto.Recommend r) {
        list = List.copyOf(r.mods());
        if (!skipped && !candidates(false).isEmpty()) pending = true;
    }

    /** Сбрасывает список и отложенный показ. */
    static void reset() { list = List.of(); pending = false; }

    /** Есть ли рекомендации от сервера. */
    public static boolean available() { return !list.isEmpty(); }

    private static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id) || downloaded.contains(id);
    }

    /**
     * A mod is kept when it is not present and every mod in `ifHas` is present. An empty `ifHas`
     * always passes, because `allMatch` on an empty stream is true. Unless `all` is set, mods
     * already offered are also dropped.
     */
    private static List<UiProto.Rec> candidates(boolean all) {
        List<String> offered = UiConfig.get().recommendOffered;
        List<UiProto.Rec> out = new ArrayList<>();
        for (var r : list) {
            if (loaded(r.modId())) continue;
            if (!r.ifHas().stream().allMatch(Recommender::loaded)) continue;
            if (!all && offered.contains(r.modId())) continue; // уже показывали — ответ дан
            out.add(r);
        }
        return out;
    }

    /** Показывает окно, когда игрок в мире и других экранов нет. */
    static void tick(Minecraft mc) {
        // Waits until the player exists, no other screen is open and no install is running;
        // clearing `pending` first makes it a one-time show.
        if (!pending || mc.gui.screen() != null || mc.player == null || busy) return;
        pending = false;
        open(null, false, null);
    }

    /**
     * @param parent куда вернуть; null — просто закрыть окно.
     * @param all показать всё, что осталось недоустановленным, не только новое.
     * @param notice необязательная первая строка.
     */
    public static void open(Screen parent, boolean all, Component notice) {
        // `recs` is captured by the button callback, so `press` acts on exactly the list that was
        // displayed.
        List<UiProto.Rec> recs = candidates(all);
        List<UiProto.Part> parts = new ArrayList<>();
        if (notice != null) parts.add(new UiProto.Part(notice, ItemStack.EMPTY));
        List<UiProto.Field> fields = new ArrayList<>();
        List<UiProto.Btn> buttons = new ArrayList<>();
        if (recs.isEmpty()) {
            parts.add(new UiProto.Part(
                    Component.translatable("rozb_ui.rec.none").withStyle(ChatFormatting.GRAY),
                    ItemStack.EMPTY));
        } else {
            parts.add(new UiProto.Part(
                    Component.translatable("rozb_ui.rec.text").withStyle(ChatFormatting.GRAY),
                    ItemStack.EMPTY));
            for (var r : recs) {
                // Галочка на каждый мод, по умолчанию отмечена.
                String label = r.title() + (r.about().isBlank() ? "" : " — " + r.about());
                // Each toggle starts as "true" under the id from `key`, which `press` uses to read
                // the answer back.
                fields.add(new UiProto.Field(UiProto.FIELD_TOGGLE, key(r), Component.literal(label),
                        "true", 0, 1, List.of(), 0, 0, 0));
            }
            buttons.add(btn(Component.translatable("rozb_ui.rec.install").withStyle(ChatFormatting.GREEN)));
            buttons.add(btn(Component.translatable("rozb_ui.rec.later")));
            buttons.add(btn(Component.translatable("rozb_ui.rec.never").withStyle(ChatFormatting.GRAY)));
        }
        var o = new UiProto.Open(-1, Component.translatable("rozb_ui.rec.title"), parts,
                fields, buttons, 1, Component.translatable("rozb_ui.back"), parent != null,
                Optional.of(Component.translatable("rozb_ui.rec.info")),
                0, 0, -1, -1, false);
        Minecraft.getInstance().gui.setScreen(
                WindowScreen.local(o, (b, v) -> press(parent, recs, b, v)));
    }

    private static String key(UiProto.Rec r) {
        // Characters outside [A-Za-z0-9_] become underscores, so "foo-bar" gives "m_foo_bar"; ids
        // that differ only in such characters share one key.
        return "m_" + r.modId().replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static UiProto.Btn btn(Component c) {
        return new UiProto.Btn(c, Optional.empty(), 0, true, ItemStack.EMPTY);
    }

    /** Запоминает показанные моды и сохраняет конфиг. */
    private static void offered(List<UiProto.Rec> recs) {
        var c = UiConfig.get();
        for (var r : recs)
            if (!c.recommendOffered.contains(r.modId())) c.recommendOffered.add(r.modId());
        c.save();
    }

    /** 0 — поставить отмеченное, 1 — позже, 2 — не предлагать больше. */
    private static void press(Screen parent, List<UiProto.Rec> recs, int b, Map<String, String> v) {
        var mc = Minecraft.getInstance();
        // With no candidates only the "none" text is shown; that case and any index above 2 just
        // go back.
        if (recs.isEmpty() || b > 2) { mc.gui.setScreen(parent); return; }
        // "Later" does not record the mods as offered, so they can be shown again.
        if (b == 1) { skipped = true; mc.gui.setScreen(parent); return; }
        // "Never" and "install" both mark every displayed mod as offered, unchecked ones included.
        offered(recs);
        if (b == 2) { mc.gui.setScreen(parent); return; }

        // Only toggles whose value is exactly "true" count as chosen.
        List<UiProto.Rec> chosen = recs.stream().filter(r -> "true".equals(v.get(key(r)))).toList();
        if (chosen.isEmpty()) { mc.gui.setScreen(parent); return; }

        // Must be set before `status`, so the progress window is drawn without an OK button.
        busy = true;
        status(parent, Component.translatable("rozb_ui.rec.downloading", names(chosen)));
        // Becomes the `game_versions` filter in `install`; it is empty if no "minecraft" container
        // is found.
        String game = FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("");
        // Each mod is installed on its own, so one failure is logged and reported without stopping
        // the rest.
        Thread t = new Thread(() -> {
            List<String> ok = new ArrayList<>();
            List<String> bad = new ArrayList<>();
            for (var r : chosen) {
                try {
                    install(r.slug(), r.modId(), game, 0);
                    ok.add(r.title());
                } catch (Exception e) {
                    RozbUi.LOG.warn("Рекомендуемый мод {}: {}", r.slug(), e.toString());
                    bad.add(r.title() + " (" + e.getMessage() + ")");
                }
            }
            // Results are handed back to the client thread, which owns the screens and `busy`.
            mc.execute(() -> {
                busy = false;
                var msg = new MutableText();
                if (!ok.isEmpty())
                    msg.add(Component.translatable("rozb_ui.rec.done", String.join(", ", ok))
                            .withStyle(ChatFormatting.GREEN));
                if (!bad.isEmpty())
                    msg.add(Component.translatable("rozb_ui.rec.failed", String.join("; ", bad))
                            .withStyle(ChatFormatting.RED));
                status(parent, msg.get());
            });
        }, "rozb-ui-recommend");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Joins message parts with newlines; with no parts, `get` returns an empty component.
     */
    private static final class MutableText {
        private MutableComponent c;
        void add(Component part) {
            if (c == null) c = Component.empty().append(part);
            else c.append("\n").append(part);
        }
        Component get() { return c == null ? Component.empty() : c; }
    }

    private static String names(List<UiProto.Rec> recs) {
        return String.join(", ", recs.stream().map(UiProto.Rec::title).toList());
    }

    /** Состояние скачивания — в обычном окне. */
    private static void status(Screen parent, Component text) {
        var o = new UiProto.Open(-1, Component.translatable("rozb_ui.rec.title"),
                List.of(new UiProto.Part(text, ItemStack.EMPTY)), List.of(),
                busy ? List.of() : List.of(btn(Component.translatable("rozb_ui.rec.ok"))),
                1, Component.translatable("rozb_ui.back"), false, Optional.empty(), 0, 0, -1, -1, false);
        var mc = Minecraft.getInstance();
        // Replaces only an empty screen or one of these windows, so another screen the player has
        // opened is left alone.
        if (mc.gui.screen() == null || mc.gui.screen() instanceof WindowScreen)
            mc.gui.setScreen(WindowScreen.local(o, (button, values) -> mc.gui.setScreen(parent)));
    }

    // --- загрузка ------------------------------------------------------------

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static String ua() {
        String v = FabricLoader.getInstance().getModContainer("rozb_ui")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
        return "example-dev/example-ui/" + v + " (mods.example)";
    }

    /**
     * Any status other than 200 throws. Redirects are followed, but the final URI must still start
     * with `API` or `CDN`.
     */
    private static byte[] get(String url) throws Exception {
        var req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60)).header("User-Agent", ua()).build();
        var r = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode());
        // После редиректов адрес должен остаться на Modrinth.
        if (!r.uri().toString().startsWith(API) && !r.uri().toString().startsWith(CDN))
            throw new IllegalStateException("чужой адрес");
        return r.body();
    }

    /**
     * `expect` is the mod id the jar must declare, or null for a dependency. Depth starts at 0 and
     * returns silently past 3, so the tree is at most four levels deep.
     */
    private static void install(String slug, String expect, String game, int depth) throws Exception {
        if (depth > 3) return; // не глубже трёх уровней зависимостей
        // URL-encoding turns `["fabric"]` into `%5B%22fabric%22%5D`; the listing is limited to
        // Fabric builds for the running game version.
        String q = "?loaders=" + enc("[\"fabric\"]") + "&game_versions=" + enc("[\"" + game + "\"]");
        JsonArray versions = JsonParser.parseString(new String(
                get(API + "project/" + enc(slug) + "/version" + q), StandardCharsets.UTF_8)).getAsJsonArray();
        if (versions.isEmpty()) throw new IllegalStateException("нет версии под " + game);
        // Сначала release, и только если такого нет — первая из списка.
        JsonObject ver = null;
        for (var e : versions)
            if ("release".equals(e.getAsJsonObject().get("version_type").getAsString())) {
                ver = e.getAsJsonObject();
                break;
            }
        if (ver == null) ver = versions.get(0).getAsJsonObject();

        JsonObject file = null;
        for (var e : ver.getAsJsonArray("files")) {
            // The first file is taken, and any later file marked primary replaces it, so the last
            // primary file wins.
            if (file == null || e.getAsJsonObject().get("primary").getAsBoolean())
                file = e.getAsJsonObject();
        }
        if (file == null) throw new IllegalStateException("в версии нет файла");
        String url = file.get("url").getAsString();
        String name = file.get("filename").getAsString();
        // Никаких каталогов в имени и слишком больших файлов.
        if (!url.startsWith(CDN) || !name.matches("[A-Za-z0-9._+\\-]+\\.jar")
                || file.get("size").getAsLong() > MAX_SIZE)
            throw new IllegalStateException("подозрительный файл " + name);
        byte[] jar = get(url);
        String sha = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-512").digest(jar));
        // The digest is compared as hex without regard to case, against the listing's `sha512`.
        if (!sha.equalsIgnoreCase(file.getAsJsonObject("hashes").get("sha512").getAsString()))
            throw new IllegalStateException("не сошёлся sha512");

        String id = modId(jar);
        if (id == null) throw new IllegalStateException("это не мод Fabric");
        if (expect != null && !expect.equals(id))
            throw new IllegalStateException("в jar мод " + id + ", а не " + expect);
        // A dependency that is already present is checked but not written.
        if (expect == null && loaded(id)) return; // зависимость уже на месте

        Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
        // Writing to a ".part" name first means no half-written file ever carries the ".jar" name;
        // the move then overwrites a jar of the same name.
        Path tmp = mods.resolve(name + ".part");
        Files.write(tmp, jar);
        Files.move(tmp, mods.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        // `loaded` then treats this id as present, both for later dependencies and for
        // `candidates` before a restart.
        downloaded.add(id);
        RozbUi.LOG.info("Рекомендуемый мод: {} {} → mods/{}", slug, ver.get("version_number").getAsString(), name);

        // Only required dependencies that carry a project id are followed, each one level deeper.
        for (var d : ver.getAsJsonArray("dependencies")) {
            JsonObject dep = d.getAsJsonObject();
            if ("required".equals(dep.get("dependency_type").getAsString())
                    && !dep.get("project_id").isJsonNull()) {
                String pid = dep.get("project_id").getAsString();
                if ("P7dR8mSH".equals(pid)) continue; // Fabric API пропускаем
                install(pid, null, game, depth + 1);
            }
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Id мода из fabric.mod.json внутри jar; null, если его нет или он не читается. */
    private static String modId(byte[] jar) {
        // Scans entries until one is named exactly "fabric.mod.json" at the archive root. Any read
        // or parse failure ends the same way as a missing entry, with null.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
                if (e.getName().equals("fabric.mod.json"))
                    return JsonParser.parseString(new String(z.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("id").getAsString();
        } catch (Exception ignored) {
        }
        return null;
    }
}
