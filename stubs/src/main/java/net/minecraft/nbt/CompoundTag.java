// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: an ordered map of typed values (boolean, int, long, float, string).
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Values keep their Java type (Boolean, Integer, Long, Float, String). Numeric getters convert between numbers. */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean v) { values.put(key, v); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putLong(String key, long v) { values.put(key, v); }

    public void putFloat(String key, float v) { values.put(key, v); }

    public void putString(String key, String v) { values.put(key, v); }

    /** Host: the raw value (Boolean, Integer, Long, Float or String), or null. */
    public Object get(String key) { return values.get(key); }

    /** A Boolean, or a number (true when not zero). */
    public Optional<Boolean> getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean b ? Optional.of(b)
                : v instanceof Number n ? Optional.of(n.doubleValue() != 0) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return values.get(key) instanceof Number n ? Optional.of(n.intValue()) : Optional.empty();
    }

    public Optional<Long> getLong(String key) {
        return values.get(key) instanceof Number n ? Optional.of(n.longValue()) : Optional.empty();
    }

    public Optional<Float> getFloat(String key) {
        return values.get(key) instanceof Number n ? Optional.of(n.floatValue()) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public Set<String> keySet() { return Collections.unmodifiableSet(values.keySet()); }

    public int size() { return values.size(); }

    public boolean contains(String key) { return values.containsKey(key); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && values.equals(t.values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
