// Stand-in for Minecraft (the host): the kind of window a menu is drawn as.
package net.minecraft.world.inventory;

public final class MenuType<T> {

    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();

    private MenuType() {
    }
}
