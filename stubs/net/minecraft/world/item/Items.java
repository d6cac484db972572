// Stand-in for Minecraft (the host): the items the menus name, a few to trade, and each registered under its id.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {

    private Items() {
    }

    /** One item in each dye colour. */
    public static final class Coloured {
        /**
         * This grouping by colour is only in this stub; Minecraft's Items has one field per
         * colour.
         */
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        private Coloured(String suffix) {
            for (DyeColor colour : DyeColor.values()) {
                items.put(colour, register("minecraft:" + colour.getName() + "_" + suffix, 64));
            }
        }

        public Item pick(DyeColor colour) {
            return items.get(colour);
        }
    }

    public static final Item ARROW = register("minecraft:arrow", 64);
    public static final Item BARRIER = register("minecraft:barrier", 64);
    public static final Item CHEST = register("minecraft:chest", 64);
    public static final Item EMERALD = register("minecraft:emerald", 64);
    public static final Item ENDER_CHEST = register("minecraft:ender_chest", 64);
    public static final Item GOLD_BLOCK = register("minecraft:gold_block", 64);
    public static final Item GOLD_INGOT = register("minecraft:gold_ingot", 64);
    public static final Item GOLD_NUGGET = register("minecraft:gold_nugget", 64);
    public static final Item HOPPER = register("minecraft:hopper", 64);
    public static final Item PAPER = register("minecraft:paper", 64);
    public static final Item SUNFLOWER = register("minecraft:sunflower", 64);
    public static final Item WRITABLE_BOOK = register("minecraft:writable_book", 1);
    public static final Coloured STAINED_GLASS_PANE = new Coloured("stained_glass_pane");
    public static final Coloured DYE = new Coloured("dye");

    static {
        for (String id : new String[] {"diamond", "iron_ingot", "stone", "dirt", "oak_log", "bread", "apple", "bedrock"}) {
            register("minecraft:" + id, 64);
        }
        register("minecraft:ender_pearl", 16);
        register("minecraft:diamond_sword", 1);
    }

    /** Loads this class, so that every item above is registered. */
    public static void bootstrap() {
    }

    /** Registers an item named after its id: "minecraft:gold_ingot" is "Gold Ingot". */
    public static Item register(String id, int maxStackSize) {
        StringBuilder name = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(word.substring(1));
        }
        // Names come from the id in this stub; Minecraft takes item names from its translation
        // files.
        return BuiltInRegistries.ITEM.register(id, new Item(name.toString(), maxStackSize));
    }
}
