/*
 * Loads colour themes written as JSON and writes them into the static colour fields of Theme and
 * the colours of each Theme.Btn. list() gathers three sources, keyed by id: the built-in night
 * entry, resource-pack themes under rozb_ui_themes, and JSON files in config/rozb_ui/themes.
 * apply() finds the id saved in UiConfig and passes that theme's JSON to apply(JsonObject).
 * apply(JsonObject) restores the DEFAULTS snapshot and then overlays each key the JSON sets.
 * keys(), get() and set() must all list the same keys.
 */
package pw.caltevia.mc.ui.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import pw.caltevia.mc.ui.RozbUi;
import pw.caltevia.mc.ui.UiConfig;

/**
 * Темы: JSON с цветами, применяются к полям {@link Theme}.
 * Источники — ресурс-паки (&lt;ns&gt;:rozb_ui_themes/*.json) и папка config/rozb_ui/themes/.
 */
public final class Themes {

    /**
     * A selectable theme: the id kept in the config, the display name, and the parsed JSON that
     * apply(JsonObject) reads.
     */
    public record Entry(String id, String name, JsonObject json) {}

    // Дефолты — чтобы тема, которая красит только часть полей, не таскала прошлые значения.
    private static final Map<String, int[]> DEFAULTS = new LinkedHashMap<>();

    static {
        // Snapshots the Theme values present when this class is first initialised;
        // apply(JsonObject) restores these before every overlay.
        for (String key : keys()) DEFAULTS.put(key, get(key));
    }

    private Themes() {}

    /**
     * Nineteen single keys followed by one "button.<name>" key per Theme.Btn constant, lower-cased
     * with Locale.ROOT so the result does not depend on the system locale; a new mutable list is
     * built on each call.
     */
    private static List<String> keys() {
        List<String> keys = new ArrayList<>(List.of(
                "frame", "chrome", "toolbar",
                "address", "address_border", "icon", "icon_off", "page", "page_edge",
                "text", "muted", "label", "lock", "close_hover", "check", "link",
                "nav_hover", "nav_down", "dots"));
        for (Theme.Btn b : Theme.Btn.values()) keys.add("button." + b.name().toLowerCase(Locale.ROOT));
        return keys;
    }

    // ---------- Чтение / запись полей ----------

    private static int[] get(String key) {
        // Button keys carry four colours in the order fill, light, dark, border, the same order
        // that set() and apply(JsonObject) use.
        if (key.startsWith("button.")) {
            Theme.Btn b = Theme.Btn.valueOf(key.substring("button.".length()).toUpperCase(Locale.ROOT));
            return new int[] {b.fill, b.light, b.dark, b.border};
        }
        return switch (key) {
            case "frame" -> new int[] {Theme.FRAME};
            case "chrome" -> new int[] {Theme.CHROME};
            case "toolbar" -> new int[] {Theme.TOOLBAR};
            case "address" -> new int[] {Theme.ADDRESS};
            case "address_border" -> new int[] {Theme.ADDRESS_BORDER};
            case "icon" -> new int[] {Theme.ICON};
            case "icon_off" -> new int[] {Theme.ICON_OFF};
            case "page" -> new int[] {Theme.PAGE};
            case "page_edge" -> new int[] {Theme.PAGE_EDGE};
            case "text" -> new int[] {Theme.TEXT};
            case "muted" -> new int[] {Theme.MUTED};
            case "label" -> new int[] {Theme.LABEL};
            case "lock" -> new int[] {Theme.LOCK};
            case "close_hover" -> new int[] {Theme.CLOSE_HOVER};
            case "check" -> new int[] {Theme.CHECK};
            case "link" -> new int[] {Theme.LINK};
            case "nav_hover" -> new int[] {Theme.NAV_HOVER};
            case "nav_down" -> new int[] {Theme.NAV_DOWN};
            case "dots" -> Theme.DOTS.clone();
            default -> throw new IllegalArgumentException(key);
        };
    }

    /**
     * Single-colour keys use only v[0], button keys read four entries, and keys it does not know
     * are ignored.
     */
    private static void set(String key, int[] v) {
        if (key.startsWith("button.")) {
            Theme.Btn b = Theme.Btn.valueOf(key.substring("button.".length()).toUpperCase(Locale.ROOT));
            b.fill = v[0];
            b.light = v[1];
            b.dark = v[2];
            b.border = v[3];
            return;
        }
        int color = v[0];
        switch (key) {
            case "frame" -> Theme.FRAME = color;
            case "chrome" -> Theme.CHROME = color;
            case "toolbar" -> Theme.TOOLBAR = color;
            case "address" -> Theme.ADDRESS = color;
            case "address_border" -> Theme.ADDRESS_BORDER = color;
            case "icon" -> Theme.ICON = color;
            case "icon_off" -> Theme.ICON_OFF = color;
            case "page" -> Theme.PAGE = color;
            case "page_edge" -> Theme.PAGE_EDGE = color;
            case "text" -> Theme.TEXT = color;
            case "muted" -> Theme.MUTED = color;
            case "label" -> Theme.LABEL = color;
            case "lock" -> Theme.LOCK = color;
            case "close_hover" -> Theme.CLOSE_HOVER = color;
            case "check" -> Theme.CHECK = color;
            case "link" -> Theme.LINK = color;
            case "nav_hover" -> Theme.NAV_HOVER = color;
            case "nav_down" -> Theme.NAV_DOWN = color;
            // Copies at most three colours into the existing DOTS array in place rather than
            // replacing the array.
            case "dots" -> System.arraycopy(v, 0, Theme.DOTS, 0, Math.min(3, v.length));
            default -> {}
        }
    }

    /**
     * Six hex digits or fewer are made fully opaque, while longer strings keep their own alpha:
     * "#336699" gives 0xFF336699, "80336699" gives 0x80336699, and "fff" gives 0xFF000FFF, not
     * white. Non-hex text throws NumberFormatException.
     */
    static int color(String hex) {
        String s = hex.strip();
        if (s.startsWith("#")) s = s.substring(1);
        long v = Long.parseLong(s, 16);
        return s.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
    }

    // ---------- Список тем ----------

    public static List<Entry> list() {
        Map<String, Entry> out = new LinkedHashMap<>();
        // Night has empty JSON, so applying it leaves every field at its default; it is put first
        // so it heads the list.
        out.put("night", new Entry("night", "Ночь", new JsonObject()));
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        try {
            Map<Identifier, Resource> found = rm.listResources("rozb_ui_themes", id -> id.getPath().endsWith(".json"));
            for (Map.Entry<Identifier, Resource> e : found.entrySet()) {
                String path = e.getKey().getPath();
                // The id is the namespace plus the bare file name without ".json", e.g.
                // mypack:rozb_ui_themes/dark/blue.json becomes mypack:blue; same-named files in
                // one namespace share an id, and the one read last replaces the other.
                String id = e.getKey().getNamespace() + ":" + path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                try (InputStreamReader reader = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                    add(out, id, JsonParser.parseReader(reader).getAsJsonObject());
                } catch (Exception ex) {
                    // A broken theme is logged and skipped; the others still load.
                    RozbUi.LOG.warn("Тема {}: {}", id, ex.toString());
                }
            }
        } catch (Exception ex) {
            RozbUi.LOG.warn("Темы из ресурспаков: {}", ex.toString());
        }
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("rozb_ui").resolve("themes");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                for (Path file : stream.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                    // Config files are read in sorted order after the pack themes, with ids like
                    // config:ocean for ocean.json.
                    String id = "config:" + file.getFileName().toString().replace(".json", "");
                    try {
                        add(out, id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                    } catch (Exception ex) {
                        RozbUi.LOG.warn("Тема {}: {}", file, ex.toString());
                    }
                }
            } catch (Exception ex) {
                RozbUi.LOG.warn("Темы в {}: {}", dir, ex.toString());
            }
        }
        return new ArrayList<>(out.values());
    }

    private static void add(Map<String, Entry> out, String id, JsonObject json) {
        // Falls back to the id when the JSON has no name.
        String name = json.has("name") ? json.get("name").getAsString() : id;
        out.put(id, new Entry(id, name, json));
    }

    // ---------- Применение ----------

    /** Применить активную тему из конфига (или сбросить к ночной). */
    public static void apply() {
        String id = UiConfig.get().theme;
        Entry entry = null;
        // Re-reads every theme source on each call; if the saved id is not found, an empty object
        // is applied, which resets all fields to the defaults.
        for (Entry e : list()) if (e.id().equals(id)) entry = e;
        apply(entry == null ? new JsonObject() : entry.json());
    }

    /** Сначала — дефолты, потом наложение json. */
    public static void apply(JsonObject json) {
        // Resetting first keeps a theme that sets only some colours from inheriting values left by
        // the previous theme.
        for (var def : DEFAULTS.entrySet()) set(def.getKey(), def.getValue().clone());
        for (String key : keys()) {
            try {
                // Buttons are nested as buttons.<lower-case name> with fill, light, dark and
                // border; omitted parts keep the default, and all parts are parsed before set(),
                // so one bad value leaves the whole button at its default.
                if (key.startsWith("button.")) {
                    JsonObject buttons = json.getAsJsonObject("buttons");
                    String name = key.substring("button.".length());
                    if (buttons != null && buttons.has(name)) {
                        JsonObject spec = buttons.getAsJsonObject(name);
                        int[] colors = DEFAULTS.get(key).clone();
                        String[] parts = {"fill", "light", "dark", "border"};
                        for (int i = 0; i < 4; i++) {
                            if (spec.has(parts[i])) colors[i] = color(spec.get(parts[i]).getAsString());
                        }
                        set(key, colors);
                    }
                } else if (key.equals("dots")) {
                    // dots is an array of hex strings; only the first three are used, and missing
                    // ones keep their defaults.
                    if (!json.has("dots")) continue;
                    JsonArray arr = json.getAsJsonArray("dots");
                    int[] colors = DEFAULTS.get("dots").clone();
                    for (int i = 0; i < Math.min(3, arr.size()); i++) colors[i] = color(arr.get(i).getAsString());
                    set(key, colors);
                } else {
                    JsonElement el = json.get(key);
                    if (el != null) set(key, new int[] {color(el.getAsString())});
                }
            } catch (Exception ex) {
                // Caught per key, so a wrong JSON type or bad hex value in one entry is logged
                // while the other keys still apply.
                RozbUi.LOG.warn("Тема: поле {}: {}", key, ex.toString());
            }
        }
    }
}
