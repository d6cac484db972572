// Stand-in for Minecraft (the host): makes the menu of a window being opened.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    ChestMenu createMenu(int containerId, Inventory inventory, Player player);
}
