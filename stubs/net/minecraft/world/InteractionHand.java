// Stand-in for Minecraft (the host): a player's hands.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
