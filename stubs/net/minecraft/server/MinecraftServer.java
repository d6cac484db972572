// Stand-in for the Minecraft server with NeoForge (the host): it loads a mod as the loader does (the @Mod class
// constructed with its mod bus, each of its @EventBusSubscriber classes on the game bus), posts the events a real
// server posts, runs what players and the console type, and tells what each of them sees: chat lines, and each
// window when it opens or changes. Its folder holds config/ and world/.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import de.dorrerel.narutodestination.api.NarutoDestinationApi;
import de.dorrerel.narutodestination.api.player.NinjaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {

    private final Path folder;
    private final Consumer<String> out;
    private final IEventBus gameBus = BusBuilder.builder().build();
    private final Commands commands = new Commands();
    private final RegistryAccess registries = new RegistryAccess();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(this, Level.NETHER);
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<UUID, String> shownWindows = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private int tickCount;
    private boolean running;

    /** A server in this folder, telling everything it shows to out. */
    public MinecraftServer(Path folder, Consumer<String> out) {
        this.folder = folder.toAbsolutePath();
        this.out = out;
        this.playerList = new PlayerList(new PlayerDataStorage(getWorldPath(LevelResource.ROOT).resolve("playerdata")));
    }

    // ---- what the mod calls ----

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return folder.resolve("world").resolve(resource.id()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Runs the task at the start of the next tick. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /**
     * Minecraft wraps the task in a TickTask stamped with the current tick count; this stub hands
     * back the same Runnable.
     */
    public Runnable wrapRunnable(Runnable task) {
        return task;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    // ---- the host's part ----

    /** Loads the mod and starts: the mod's constructor, its subscribers, its commands, then ServerStartedEvent. */
    public void start(Class<?> modClass) throws Exception {
        FMLPaths.loadAbsolutePaths(folder);
        String modId = modClass.getAnnotation(Mod.class).value();
        // The mod bus given to the constructor is a fresh one on which nothing is ever posted,
        // whereas NeoForge posts its loading events there, so listeners the mod adds to it never
        // run here.
        modClass.getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(BusBuilder.builder().build(), new ModContainer());
        for (Class<?> subscriber : subscribers(modClass, modId)) {
            gameBus.register(subscriber);
        }
        gameBus.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        // Only ServerStartedEvent is posted; NeoForge also posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        gameBus.post(new ServerStartedEvent(this));
        out.accept("[server] started in " + folder);
    }

    /** The mod's classes marked @EventBusSubscriber with its id, as the loader finds them. */
    private static List<Class<?>> subscribers(Class<?> modClass, String modId) throws Exception {
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(root)) {
            root = FileSystems.newFileSystem(root).getPath("/");
        }
        List<Class<?>> found = new ArrayList<>();
        // Only the mod class's package and the packages below it are walked, while NeoForge scans
        // the whole mod file for the annotation.
        try (Stream<Path> files = Files.walk(root.resolve(modClass.getPackageName().replace('.', '/')))) {
            for (Path file : files.sorted().toList()) {
                String name = root.relativize(file).toString();
                if (name.endsWith(".class")) {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            modClass.getClassLoader());
                    EventBusSubscriber marked = type.getAnnotation(EventBusSubscriber.class);
                    if (marked != null && marked.modid().equals(modId)) {
                        found.add(type);
                    }
                }
            }
        }
        return found;
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick: the tasks scheduled since the last, then ServerTickEvent.Post; an autosave every 5 minutes. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        tickCount++;
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.containerMenu != null && !player.containerMenu.stillValid(player)) {
                player.closeContainer();
            }
        }
        // Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre at the start
        // of each tick.
        gameBus.post(new ServerTickEvent.Post(this));
        if (tickCount % 6000 == 0) {
            save();
        }
        showWindows();
    }

    /** An autosave: every player's data, then each level. */
    public void save() {
        playerList.getPlayers().forEach(playerList.getPlayerIo()::save);
        // Only two levels exist here, so the End, which a real server also loads and saves, never
        // gets a save event.
        gameBus.post(new LevelEvent.Save(overworld));
        gameBus.post(new LevelEvent.Save(nether));
    }

    public void stop() {
        if (!running) {
            return;
        }
        gameBus.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            leave(player);
        }
        // NeoForge posts ServerStoppedEvent once the server has stopped; this stub never posts it.
        running = false;
        out.accept("[server] stopped");
    }

    /** Tells a player, or the console when to is null. */
    public void tell(ServerPlayer to, Component message) {
        out.accept("[" + (to == null ? "console" : to.getGameProfile().name()) + "] " + render(message));
    }

    /** The text, with the command a part runs when clicked. */
    private static String render(Component message) {
        StringBuilder text = new StringBuilder(message.text());
        message.getSiblings().forEach(sibling -> text.append(render(sibling)));
        if (message.getStyle().clickEvent() instanceof ClickEvent.RunCommand(String command)) {
            text.append(" <click: ").append(command).append('>');
        }
        return text.toString();
    }

    private void showWindows() {
        for (ServerPlayer player : playerList.getPlayers()) {
            String window = window(player);
            if (!Objects.equals(window, shownWindows.put(player.getUUID(), window))) {
                out.accept(window != null ? window : "[" + player.getGameProfile().name() + "] window closed");
            }
        }
    }

    /** The window's title, then each slot that shows something, and what the player carries. */
    private static String window(ServerPlayer player) {
        ChestMenu menu = player.containerMenu;
        if (menu == null) {
            return null;
        }
        StringBuilder text = new StringBuilder("[" + player.getGameProfile().name() + "] window \""
                + player.getMenuTitle().getString() + "\"");
        for (Slot slot : menu.slots) {
            if (shows(slot.getItem())) {
                text.append("\n  ").append(slot.index).append(": ").append(describe(slot.getItem()));
            }
        }
        if (!menu.getCarried().isEmpty()) {
            text.append("\n  carried: ").append(describe(menu.getCarried()));
        }
        return text.toString();
    }

    private static boolean shows(ItemStack stack) {
        TooltipDisplay display = stack.get(DataComponents.TOOLTIP_DISPLAY);
        return !stack.isEmpty() && (display == null || !display.hideTooltip());
    }

    private static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getHoverName().getString());
        if (stack.getCount() > 1) {
            text.append(" x").append(stack.getCount());
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            lore.lines().forEach(line -> text.append(" | ").append(line.getString()));
        }
        return text.toString();
    }

    // ---- typed lines ----

    /**
     * One typed line: "/command" for the console, "name joins", "name leaves", "name /command", "name give id [n]",
     * "name ryo [n]", "name op", "name village id", "name tp x y z [nether]", "name click slot [right|shift|swap n]",
     * "name close", "name hold hotbar-slot", "name tab /partial command", "name inv", "save", "stop".
     */
    public void line(String line) {
        String[] words = line.trim().split(" +");
        String rest = words.length > 1 ? line.trim().substring(words[0].length()).trim() : "";
        ServerPlayer player = playerList.getPlayerByName(words[0]);
        try {
            if (words[0].startsWith("/")) {
                commands.performPrefixedCommand(new CommandSourceStack(this, null, 4), line.trim());
            } else if (words[0].equals("save")) {
                save();
            } else if (words[0].equals("stop")) {
                stop();
            } else if (words.length > 1 && words[1].equals("joins")) {
                join(words[0]);
            } else if (words.length > 1 && player == null) {
                out.accept("[server] " + words[0] + " is not online");
            } else if (words.length > 1) {
                playerLine(player, words, rest, line);
            } else if (!words[0].isEmpty()) {
                out.accept("[server] unknown line: " + line);
            }
        } catch (RuntimeException e) {
            out.accept("[server] cannot do '" + line + "': " + e);
        }
        showWindows();
    }

    private void playerLine(ServerPlayer player, String[] words, String typed, String line) {
        switch (words[1]) {
            case "leaves" -> leave(player);
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(words[2]).orElseThrow(),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                player.getInventory().add(stack);
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
            }
            case "ryo" -> {
                NinjaPlayer ninja = NarutoDestinationApi.get().player(player);
                if (words.length > 2) {
                    ninja.setRyo(Long.parseLong(words[2]));
                    ninja.save();
                }
                tell(player, Component.literal("Wallet: " + ninja.ryo() + " ryo"));
            }
            case "op" -> {
                ops.add(player.getGameProfile().name());
                player.setPermissionLevel(4);
            }
            case "village" -> tell(player, Component.literal(NarutoDestinationApi.get().affiliations()
                    .join(this, player.getUUID(), words[2]) ? "Affiliation: " + words[2] : "No affiliation " + words[2]));
            case "tp" -> player.teleportTo(words.length > 5 && words[5].equals("nether") ? nether : overworld,
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "click" -> click(player, words);
            case "close" -> player.closeContainer();
            case "hold" -> player.getInventory().selected = Integer.parseInt(words[2]);
            case "tab" -> tell(player, Component.literal("suggestions: " + String.join(", ", commands.getDispatcher()
                    .suggest(line.substring(line.indexOf("tab ") + 4), player.createCommandSourceStack()))));
            case "inv" -> {
                List<String> held = new ArrayList<>();
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    if (!player.getInventory().getItem(slot).isEmpty()) {
                        held.add(slot + ": " + describe(player.getInventory().getItem(slot)));
                    }
                }
                tell(player, Component.literal("inventory: " + String.join(", ", held)));
            }
            default -> {
                if (words[1].startsWith("/")) {
                    commands.performPrefixedCommand(player.createCommandSourceStack(), typed);
                } else {
                    out.accept("[server] unknown line: " + String.join(" ", words));
                }
            }
        }
    }

    private void click(ServerPlayer player, String[] words) {
        if (player.containerMenu == null) {
            tell(player, Component.literal("No window is open."));
            return;
        }
        String how = words.length > 3 ? words[3] : "";
        player.containerMenu.clicked(Integer.parseInt(words[2]), switch (how) {
            case "right" -> 1;
            case "swap" -> Integer.parseInt(words[4]);
            default -> 0;
        }, switch (how) {
            case "shift" -> ContainerInput.QUICK_MOVE;
            case "swap" -> ContainerInput.SWAP;
            default -> ContainerInput.PICKUP;
        }, player);
    }

    private void join(String name) {
        if (playerList.getPlayerByName(name) != null) {
            out.accept("[server] " + name + " is online already");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name));
        player.setPermissionLevel(ops.contains(name) ? 4 : 0);
        playerList.getPlayerIo().load(player);
        playerList.getPlayers().add(player);
        out.accept("[server] " + name + " joined the game");
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        playerList.getPlayerIo().save(player);
        playerList.getPlayers().remove(player);
        shownWindows.remove(player.getUUID());
        out.accept("[server] " + player.getGameProfile().name() + " left the game");
    }
}
