// Stand-in for Minecraft (the host): a piece of chat text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** This part's own text, without the parts appended to it. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text, with every appended part. */
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        getSiblings().forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
