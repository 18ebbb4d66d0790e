// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: counts the sounds played (no audio here).
package net.minecraft.client.sounds;

public class SoundManager {
    private int clicks;

    /** Host: plays the button click sound. */
    public void playClick() {
        clicks++;
    }

    /** Host: how many click sounds were played. */
    public int clicks() {
        return clicks;
    }
}
