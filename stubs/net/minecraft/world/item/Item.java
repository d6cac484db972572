// Stand-in for Minecraft (the host): a kind of item, with its name and how many stack together.
package net.minecraft.world.item;

public class Item {

    private final String name;
    private final int maxStackSize;

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    public String getName() {
        return name;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }
}
