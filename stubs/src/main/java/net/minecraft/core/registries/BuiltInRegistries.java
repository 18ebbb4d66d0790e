// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the global item registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public final class BuiltInRegistries {
    /** Holds every Items constant under minecraft:&lt;lowercase field name&gt; from first use. */
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // Items never refers back to this class, so there is no class-init cycle.
        try {
            for (Field f : Items.class.getFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Item.class)
                    ITEM.register(Identifier.withDefaultNamespace(f.getName().toLowerCase(Locale.ROOT)), (Item) f.get(null));
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BuiltInRegistries() {}
}
