// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile: a head's player profile, resolved or by name only.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

import java.util.Objects;
import java.util.Optional;

public final class ResolvableProfile {
    private final GameProfile profile;
    private final String name;
    private final boolean resolved;

    private ResolvableProfile(GameProfile profile, String name, boolean resolved) {
        this.profile = profile;
        this.name = name;
        this.resolved = resolved;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(Objects.requireNonNull(profile), profile.name(), true);
    }

    /** A profile known only by name: partialProfile() has a null id, that name and no properties. */
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(new GameProfile(null, name, PropertyMap.EMPTY), name, false);
    }

    public GameProfile partialProfile() { return profile; }

    /** The name it was made with (a resolved one: its profile's name, when not null). */
    public Optional<String> name() { return Optional.ofNullable(name); }

    /** Host: whether it was made from a full profile. */
    public boolean isResolved() { return resolved; }

    @Override public boolean equals(Object o) {
        return o instanceof ResolvableProfile p && resolved == p.resolved && profile.equals(p.profile);
    }

    @Override public int hashCode() { return Objects.hash(profile, resolved); }

    @Override public String toString() { return (resolved ? "Resolved" : "Unresolved") + profile; }
}
