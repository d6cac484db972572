/*
 * Builds chat lines prefixed with a gold "[Auctions] " tag, either sending them straight to a
 * player or returning them to the caller; yellow marks normal replies and red marks refusals.
 */
package de.dorrerel.ndauctions.mc;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chat output, with the product's tag on it.
 */
public final class Text {

    private Text() {
    }

    /**
     * The text sets its own colour, overriding the gold it would otherwise inherit from the tag it
     * is appended to.
     */
    private static MutableComponent tagged(final String text, final ChatFormatting colour) {
        return Component.literal("[Auctions] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(colour));
    }

    public static void ok(final ServerPlayer player, final String text) {
        player.sendSystemMessage(tagged(text, ChatFormatting.YELLOW));
    }

    public static void no(final ServerPlayer player, final String text) {
        player.sendSystemMessage(tagged(text, ChatFormatting.RED));
    }

    /** A tagged line, in the colour of a normal message. */
    public static MutableComponent line(final String text) {
        // Styled the same as ok, but returned rather than sent.
        return tagged(text, ChatFormatting.YELLOW);
    }

    public static MutableComponent refusal(final String text) {
        return tagged(text, ChatFormatting.RED);
    }
}
