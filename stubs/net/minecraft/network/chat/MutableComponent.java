// Stand-in for Minecraft (the host): chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {

    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting colour) {
        // Stores any format as the colour; Minecraft sets non-colour formats such as italics as
        // their own flags instead.
        style = style.withColor(colour);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && text.equals(that.text) && style.equals(that.style)
                && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        // Leaves the style out of the hash, unlike Minecraft.
        return text.hashCode() * 31 + siblings.hashCode();
    }
}
