// Stand-in for Minecraft (the host): the kind of one piece of data an item stack carries.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
