// Stand-in for Minecraft (the host): what clicking chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {

    /** Runs a command as the player who clicked. */
    record RunCommand(String command) implements ClickEvent {
    }
}
