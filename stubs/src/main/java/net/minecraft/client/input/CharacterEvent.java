// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: one typed code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
