// Stand-in host (not part of the mod): the work behind the Fabric Loader stand-in. It reads every
// fabric.mod.json on the class path, adds the game's built-in mods and the stand-ins' own mods,
// and creates entrypoints from the metadata.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class Loader implements FabricLoader {
    private static Loader instance;
    private static Path gameDir = Path.of(System.getProperty("standin.gameDir", ".")).toAbsolutePath();

    /** One mod: its metadata, where it came from, what it is bundled in, and its raw JSON. */
    public record Mod(String id, String name, String version, List<Path> paths, Mod parent, JsonObject json)
            implements ModContainer, ModMetadata, Version, ModOrigin {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public Optional<ModContainer> getContainingMod() { return Optional.ofNullable(parent); }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
        @Override public List<Path> getPaths() { return paths; }
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, List<?>> entrypoints = new HashMap<>();

    private Loader() {
        // The game version the stand-in game claims; another one tries the mod's other path.
        builtin("minecraft", "Minecraft", System.getProperty("standin.minecraft.version", "26.2"), null);
        builtin("java", "Java", String.valueOf(Runtime.version().feature()), null);
        builtin("fabricloader", "Fabric Loader", "0.17.3", null);
        builtin("mixinextras", "MixinExtras", "0.5.0", null);
        // The stand-ins for Fabric API (with its bundled modules) and Mod Menu are mods too.
        Mod api = builtin("fabric-api", "Fabric API", "0.138.0+26.2", null);
        for (String m : List.of("fabric-api-base", "fabric-lifecycle-events-v1", "fabric-networking-api-v1",
                "fabric-screen-api-v1", "fabric-key-binding-api-v1")) builtin(m, m, "1.0.0", api);
        builtin("modmenu", "Mod Menu", "16.0.0", null);
        for (Map.Entry<URL, JsonObject> e : files().entrySet()) {
            JsonObject j = e.getValue();
            String id = j.get("id").getAsString();
            // Nothing here checks the depends or breaks entries, which Fabric Loader enforces
            // before launch.
            mods.put(id, new Mod(id, j.has("name") ? j.get("name").getAsString() : id,
                    j.get("version").getAsString(), List.of(origin(e.getKey())), null, j));
        }
    }

    private Mod builtin(String id, String name, String version, Mod parent) {
        Mod m = new Mod(id, name, version, List.of(), parent, new JsonObject());
        mods.put(id, m);
        return m;
    }

    public static synchronized Loader get() {
        if (instance == null) instance = new Loader();
        return instance;
    }

    /** Set by the start before anything reads a folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** The mixin configs named by the mods on the class path; read by the agent at JVM start. */
    public static List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        for (JsonObject j : files().values()) {
            if (!j.has("mixins")) continue;
            for (JsonElement m : j.getAsJsonArray("mixins"))
                out.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
        }
        return out;
    }

    private static Map<URL, JsonObject> files() {
        Map<URL, JsonObject> out = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    out.put(url, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json: " + e, e);
        }
        return out;
    }

    private static Path origin(URL url) {
        try {
            if (url.openConnection() instanceof JarURLConnection jar) return Path.of(jar.getJarFileURL().toURI());
            return Path.of(url.toURI()).getParent();
        } catch (Exception e) {
            throw new IllegalStateException("origin of " + url, e);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Creates (once per key) the entrypoints the mods declare under key, in mod order. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        return (List<T>) entrypoints.computeIfAbsent(key, k -> {
            List<T> out = new ArrayList<>();
            for (Mod m : mods.values()) {
                JsonObject eps = m.json().getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(k)) continue;
                for (JsonElement e : eps.getAsJsonArray(k)) {
                    // Only a plain class name is handled, built with its no-argument constructor.
                    // Fabric Loader's default adapter also accepts Class::field and Class::method
                    // values, and mods can name other language adapters.
                    String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    try {
                        out.add(type.cast(Class.forName(cls, true, ClassLoader.getSystemClassLoader())
                                .getDeclaredConstructor().newInstance()));
                    } catch (ReflectiveOperationException ex) {
                        // Fabric Loader reports a failed entrypoint as an EntrypointException, but
                        // here it is an IllegalStateException.
                        throw new IllegalStateException("entrypoint " + k + " of " + m.id() + ": " + cls, ex);
                    }
                }
            }
            return out;
        });
    }
}
