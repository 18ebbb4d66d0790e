// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: present while in a world.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
