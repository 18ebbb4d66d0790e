// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerList: the multiplayer server list,
// kept in <game dir>/servers.json.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public class ServerList {
    private record Saved(String name, String ip, boolean hidden) {}

    private static final Gson GSON = new Gson();
    private final List<ServerData> servers = new ArrayList<>();
    private final List<Boolean> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("servers.json");
    }

    /**
     * Minecraft reads NBT from servers.dat and logs failures, but this stub parses JSON and lets
     * read and parse errors reach the caller.
     */
    public void load() throws IOException {
        servers.clear();
        hidden.clear();
        if (!Files.exists(file())) return;
        List<Saved> saved = GSON.fromJson(Files.readString(file()), new TypeToken<List<Saved>>() {}.getType());
        for (Saved s : saved) add(new ServerData(s.name(), s.ip(), ServerData.Type.OTHER), s.hidden());
    }

    public void save() throws IOException {
        List<Saved> out = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) out.add(new Saved(servers.get(i).name, servers.get(i).ip, hidden.get(i)));
        Files.writeString(file(), GSON.toJson(out));
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void add(ServerData server, boolean hide) {
        servers.add(server);
        hidden.add(hide);
    }
}
