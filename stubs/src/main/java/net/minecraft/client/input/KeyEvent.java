// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a key press (GLFW key, scancode, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
