// Stand-in for Minecraft (the host): a player on the server - where they stand, what they are told, the window
// they have open. Opening a window closes the one open before.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {

    private final MinecraftServer server;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private int permissionLevel;
    private int containerCounter;
    private Component menuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(profile);
        this.server = server;
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void teleportTo(ServerLevel to, double toX, double toY, double toZ) {
        level = to;
        x = toX;
        y = toY;
        z = toZ;
    }

    public float distanceTo(ServerPlayer other) {
        return (float) Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y)
                + (z - other.z) * (z - other.z));
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    public void sendSystemMessage(Component message) {
        server.tell(this, message);
    }

    @Override
    public void drop(ItemStack stack, boolean thrownFromHand) {
        server.tell(this, Component.literal(stack.getCount() + " x " + stack.getHoverName().getString()
                + " fell to the ground."));
    }

    /**
     * Minecraft returns an OptionalInt holding the window id; this stub returns nothing.
     */
    public void openMenu(SimpleMenuProvider provider) {
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.menuConstructor().createMenu(containerCounter, getInventory(), this);
        menuTitle = provider.getDisplayName();
    }

    public Component getMenuTitle() {
        return menuTitle;
    }

    public void closeContainer() {
        ChestMenu menu = containerMenu;
        containerMenu = null;
        if (menu != null) {
            menu.removed(this);
        }
    }
}
