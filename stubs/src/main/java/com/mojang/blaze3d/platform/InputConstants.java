// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: input keys by GLFW code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }
}
