// Stand-in for Minecraft (the host): what a window is made of - the menu and its title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public record SimpleMenuProvider(MenuConstructor menuConstructor, Component getDisplayName) {
}
