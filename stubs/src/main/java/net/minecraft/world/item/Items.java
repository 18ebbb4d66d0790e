// Stand-in for Minecraft's net.minecraft.world.item.Items: the item constants (registered by BuiltInRegistries as minecraft:<lowercase name>).
package net.minecraft.world.item;

/**
 * Only these twenty items exist here, while Minecraft's Items holds every item in the game.
 */
public final class Items {
    public static final Item AIR = new Item();
    public static final Item PAPER = new Item();
    public static final Item BARRIER = new Item();
    public static final Item DEEPSLATE_DIAMOND_ORE = new Item();
    public static final Item DIAMOND = new Item();
    public static final Item EMERALD = new Item();
    public static final Item GOLD_INGOT = new Item();
    public static final Item GOLD_NUGGET = new Item();
    public static final Item IRON_INGOT = new Item();
    public static final Item PLAYER_HEAD = new Item();
    public static final Item STONE = new Item();
    public static final Item DIRT = new Item();
    public static final Item COMPASS = new Item();
    public static final Item CLOCK = new Item();
    public static final Item BOOK = new Item();
    public static final Item CHEST = new Item();
    public static final Item ENDER_PEARL = new Item();
    public static final Item GRASS_BLOCK = new Item();
    public static final Item OAK_SIGN = new Item();
    public static final Item MAP = new Item();

    private Items() {}
}
