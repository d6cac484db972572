// Stand-in for Minecraft (the host): the kinds of click in a window.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, QUICK_CRAFT, PICKUP_ALL
}
