// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientSuggestionProvider: the command
// source the client completes commands as.
package net.minecraft.client.multiplayer;

public class ClientSuggestionProvider {
}
