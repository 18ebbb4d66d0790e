// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player, with an inventory.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    /**
     * Only a profile here, unlike Minecraft, whose constructor also takes the client and level.
     */
    public LocalPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
