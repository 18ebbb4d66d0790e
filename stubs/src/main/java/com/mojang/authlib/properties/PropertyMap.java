// Stand-in for authlib's com.mojang.authlib.properties.PropertyMap: an immutable multimap of profile properties.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public final class PropertyMap {
    public static final PropertyMap EMPTY = new PropertyMap(ImmutableListMultimap.of());

    private final ImmutableListMultimap<String, Property> map;

    /** Copies the given properties. */
    public PropertyMap(Multimap<String, Property> properties) {
        this.map = ImmutableListMultimap.copyOf(properties);
    }

    /** The properties with that name (empty when none). */
    public Collection<Property> get(String name) { return map.get(name); }

    /** Host: every property, grouped by name. */
    public Multimap<String, Property> asMultimap() { return map; }

    @Override public boolean equals(Object o) { return o instanceof PropertyMap p && map.equals(p.map); }

    @Override public int hashCode() { return map.hashCode(); }

    @Override public String toString() { return map.toString(); }
}
