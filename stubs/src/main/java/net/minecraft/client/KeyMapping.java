// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that counts its presses.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private int key;
    private int clicks;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public String getName() {
        return name;
    }

    /** Host: binds the mapping to another key (GLFW code, -1 unbound). */
    public void setKey(int key) {
        this.key = key;
    }

    /** Host: a press of a key, counted by every registered mapping bound to it. */
    public static void click(int key) {
        if (key == -1) return;
        for (KeyMapping m : ALL.values()) if (m.key == key) m.clicks++;
    }

    /** Host: the registered mapping with that name, or null. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** Host: registers a mapping (KeyMappingHelper); a second mapping with a taken name is refused. */
    public static KeyMapping register(KeyMapping mapping) {
        KeyMapping old = ALL.putIfAbsent(mapping.name, mapping);
        if (old != null && old != mapping) throw new IllegalArgumentException("Duplicate key mapping: " + mapping.name);
        return mapping;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
