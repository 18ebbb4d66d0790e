// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: something the texture manager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
