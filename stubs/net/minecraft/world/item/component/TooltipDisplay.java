// Stand-in for Minecraft (the host): whether an item shows a tooltip at all, and which parts it hides.
package net.minecraft.world.item.component;

import java.util.SequencedSet;

import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
}
