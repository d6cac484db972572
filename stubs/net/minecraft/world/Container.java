// Stand-in for Minecraft (the host): numbered item slots - a chest, a player's inventory.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to this many from a slot. */
    default ItemStack removeItem(int slot, int amount) {
        ItemStack taken = getItem(slot).split(amount);
        if (getItem(slot).isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    /** Empties a slot, without telling anyone. */
    ItemStack removeItemNoUpdate(int slot);

    void setChanged();
}
