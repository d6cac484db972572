// Stand-in for Minecraft (the host): colour, italics and click/hover actions of chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Keeps four style fields; Minecraft's Style also has bold, underline, font and more.
 */
public record Style(ChatFormatting color, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(ChatFormatting colour) {
        return new Style(colour, italic, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean italics) {
        return new Style(color, italics, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent click) {
        return new Style(color, italic, click, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hover) {
        return new Style(color, italic, clickEvent, hover);
    }
}
