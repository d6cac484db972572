// Stand-in for Minecraft (the host): the chat colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    GOLD, YELLOW, RED, GREEN, GRAY
}
