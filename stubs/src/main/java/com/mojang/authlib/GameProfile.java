// Stand-in for authlib's com.mojang.authlib.GameProfile: a player's id, name and properties.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/** id and name may be null (an unresolved profile has no id). */
public record GameProfile(UUID id, String name, PropertyMap properties) {
    public GameProfile {
        if (properties == null) properties = PropertyMap.EMPTY;
    }

    public GameProfile(UUID id, String name) {
        this(id, name, PropertyMap.EMPTY);
    }
}
