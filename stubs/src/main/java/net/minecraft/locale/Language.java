// Stand-in for Minecraft's net.minecraft.locale.Language: translations read from the lang files on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import standin.ClassPath;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Loads every assets/&lt;namespace&gt;/lang/&lt;code&gt;.json on the class path, in class path order; a
 * later file only adds keys it does not replace earlier ones. The code is the system property
 * standin.lang (default en_us).
 */
public final class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                l = instance;
            }
        }
        return l;
    }

    /** Host: re-reads the lang files (for example after changing standin.lang). */
    public static synchronized void reload() {
        instance = load();
    }

    private static Language load() {
        String code = System.getProperty("standin.lang", "en_us");
        Pattern name = Pattern.compile("assets/[^/]+/lang/" + Pattern.quote(code) + "\\.json");
        Map<String, String> table = new HashMap<>();
        for (ClassPath.Entry e : ClassPath.find("assets/", p -> name.matcher(p).matches())) {
            try (InputStream in = e.open()) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> kv : o.entrySet())
                    if (kv.getValue().isJsonPrimitive()) table.putIfAbsent(kv.getKey(), kv.getValue().getAsString());
            } catch (Exception ex) {
                System.err.println("[standin] skipping lang file " + e + ": " + ex);
            }
        }
        return new Language(table);
    }

    /** The translation, or the key itself when missing. */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** The text's styled code points, visited afresh on each accept. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, s) -> FormattedCharSequence.forward(s, style).accept(sink)
                ? Optional.<Boolean>empty() : Optional.of(true), Style.EMPTY).isEmpty();
    }
}
