// Stand-in for Minecraft (the host): a piece of NBT data.
package net.minecraft.nbt;

public interface Tag {
}
