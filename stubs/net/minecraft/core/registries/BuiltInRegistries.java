// Stand-in for Minecraft (the host): the item registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {

    private BuiltInRegistries() {
    }

    public static final Registry<Item> ITEM = new Registry<>();

    static {
        Items.bootstrap();
    }
}
