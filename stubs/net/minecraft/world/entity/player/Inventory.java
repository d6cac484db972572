// Stand-in for Minecraft (the host): a player's 36 slots (0-8 the hotbar), then 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {

    public static final int SLOT_OFFHAND = 40;

    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
    /** The hotbar slot in the main hand. */
    public int selected;

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return items.size() + equipment.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < items.size() ? items.get(slot) : equipment.get(slot - items.size());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) {
            items.set(slot, stack);
        } else {
            equipment.set(slot - items.size(), stack);
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack was = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return was;
    }

    @Override
    public void setChanged() {
    }

    /** Puts as much of the stack as fits into the 36 slots, topping up like stacks first; the stack shrinks by it. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack in = items.get(slot);
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int put = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    if (put > 0) {
                        in.grow(put);
                        stack.shrink(put);
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    items.set(slot, stack.split(stack.getMaxStackSize()));
                }
            }
        }
        return stack.isEmpty();
    }
}
