// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's end
// of the connection to the stand-in server.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.Server;

public class ClientPacketListener {
    private final Server server;
    private final ClientSuggestionProvider suggestions = new ClientSuggestionProvider();

    public ClientPacketListener(Server server) {
        this.server = server;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (var p : server.players) out.add(new PlayerInfo(p));
        return out;
    }

    /** Runs a command on the server; the command has no leading slash. */
    public void sendCommand(String command) {
        server.commands.add(command);
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return server.commandTree;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestions;
    }
}
