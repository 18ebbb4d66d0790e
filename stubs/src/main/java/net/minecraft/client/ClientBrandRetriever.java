// Stand-in for Minecraft's net.minecraft.client.ClientBrandRetriever: the client brand sent to servers.
package net.minecraft.client;

public class ClientBrandRetriever {
    public static String getClientModName() {
        return "fabric";
    }
}
