// Stand-in for Minecraft (the host): a chest window - its rows of 9 slots, then the player's 27 inventory slots
// and 9 hotbar slots - and what the player's clicks do in it. PICKUP picks up or puts down the carried stack
// (right button: half / one), QUICK_MOVE calls quickMoveStack, SWAP swaps with a hotbar slot (or the offhand);
// each honours the slot's mayPlace and mayPickup.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu {

    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // The three inventory rows (slots 9-35), then the hotbar (slots 0-8).
                addSlot(new Slot(inventory, row < 3 ? 9 + col + row * 9 : col, 8 + col * 18, 32 + (rows + row) * 18));
            }
        }
    }

    private void addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotIndex);
        } else if (input == ContainerInput.PICKUP) {
            pickup(slot, button, player);
        } else if (input == ContainerInput.SWAP) {
            ItemStack held = player.getInventory().getItem(button);
            ItemStack inSlot = slot.getItem();
            if ((inSlot.isEmpty() || slot.mayPickup(player)) && (held.isEmpty() || slot.mayPlace(held))) {
                player.getInventory().setItem(button, inSlot);
                slot.set(held);
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount());
            }
        } else if (slot.mayPlace(carried)) {
            int wanted = button == 1 ? 1 : carried.getCount();
            if (inSlot.isEmpty()) {
                slot.set(carried.split(Math.min(wanted, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int put = Math.min(wanted, slot.getMaxStackSize(carried) - inSlot.getCount());
                if (put > 0) {
                    inSlot.grow(put);
                    carried.shrink(put);
                    slot.setChanged();
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = inSlot;
            }
        }
    }

    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    /** Moves what it can of the stack into the slots from start to end: onto like stacks first, then into empty ones. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack in = slot.getItem();
                boolean fits = pass == 0 ? !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) : in.isEmpty();
                int put = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - in.getCount());
                if (!fits || put <= 0 || !slot.mayPlace(stack)) {
                    continue;
                }
                if (pass == 0) {
                    in.grow(put);
                    stack.shrink(put);
                    slot.setChanged();
                } else {
                    slot.set(stack.split(put));
                }
                moved = true;
            }
        }
        return moved;
    }

    public void broadcastChanges() {
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /** The window closes: a carried stack goes back to the inventory, or onto the ground. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            if (!carried.isEmpty()) {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }
}
