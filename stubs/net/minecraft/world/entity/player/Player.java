// Stand-in for Minecraft (the host): a player, with an inventory and the window open.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player {

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    /** The window open, or null when none is. */
    public ChestMenu containerMenu;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    /** The stack leaves the player, onto the ground. */
    public abstract void drop(ItemStack stack, boolean thrownFromHand);
}
