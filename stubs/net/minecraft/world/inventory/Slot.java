// Stand-in for Minecraft (the host): one slot of a window, showing one slot of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {

    public final Container container;
    private final int slot;
    /** Its place in the window. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    /**
     * Only the item's own limit applies in this stub; Minecraft's Slot also caps it by the
     * container's maximum stack size.
     */
    public int getMaxStackSize(ItemStack stack) {
        return stack.getMaxStackSize();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void setChanged() {
        container.setChanged();
    }
}
