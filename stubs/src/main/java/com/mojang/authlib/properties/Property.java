// Stand-in for authlib's com.mojang.authlib.properties.Property: a named profile property (e.g. "textures").
package com.mojang.authlib.properties;

public record Property(String name, String value) {
}
