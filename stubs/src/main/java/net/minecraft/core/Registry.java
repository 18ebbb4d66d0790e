// Stand-in for Minecraft's net.minecraft.core.Registry: a two-way map between ids and values.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Values are matched by identity. */
public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /** Host: adds a value; IllegalStateException when the id or the value is already registered. */
    public synchronized T register(Identifier id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value))
            throw new IllegalStateException("Already registered: " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Null when the value is not registered. */
    public synchronized Identifier getKey(T value) { return byValue.get(value); }

    public synchronized T getValue(Identifier id) { return byId.get(id); }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public synchronized Set<Identifier> keySet() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }
}
