// Stand-in for Minecraft (the host): who runs a command - a player or the console - and where its answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** A player's source; the console's when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored here; in Minecraft, true also relays the line to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        sendSystemMessage(message.get());
    }

    /**
     * Sent unstyled here; Minecraft colours failures red.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    private void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.tell(null, message);
        }
    }
}
