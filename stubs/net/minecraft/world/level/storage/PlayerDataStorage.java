// Stand-in for Minecraft (the host): each player's inventory in <world>/playerdata/<uuid>.dat.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDataStorage {

    private final Path folder;

    public PlayerDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(Player player) {
        return folder.resolve(player.getUUID() + ".dat");
    }

    /**
     * Only the inventory is saved, keyed by slot number; Minecraft's save writes all of the
     * player's data.
     */
    public void save(Player player) {
        Map<String, Object> slots = new LinkedHashMap<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            String key = String.valueOf(slot);
            ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, inventory.getItem(slot)).result()
                    .ifPresent(tag -> slots.put(key, NbtOps.INSTANCE.getMap(tag)));
        }
        try {
            Files.createDirectories(folder);
            Path temp = folder.resolve(player.getUUID() + ".dat_new");
            try (OutputStream out = Files.newOutputStream(temp)) {
                NbtIo.writeCompressed(new CompoundTag(slots), out);
            }
            Files.move(temp, file(player), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogUtils.getLogger().warn("Failed to save player data for {}", player.getGameProfile().name(), e);
        }
    }

    public void load(Player player) {
        if (!Files.exists(file(player))) {
            return;
        }
        try (InputStream in = Files.newInputStream(file(player))) {
            // The read is capped at 64 MiB in this stub; Minecraft reads player files with no size
            // limit.
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.create(64L * 1024 * 1024));
            tag.values().forEach((slot, stack) -> ItemStack.CODEC
                    .parse(NbtOps.INSTANCE, new CompoundTag(castMap(stack)))
                    .result().ifPresent(s -> player.getInventory().setItem(Integer.parseInt(slot), s)));
        } catch (IOException e) {
            LogUtils.getLogger().warn("Failed to load player data for {}", player.getGameProfile().name(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
