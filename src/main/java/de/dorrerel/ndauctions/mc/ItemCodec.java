package de.dorrerel.ndauctions.mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Puts an {@link ItemStack} into a string that can be read back.
 *
 * The stack goes through the item's own codec with the registry access, into compressed NBT, then Base64. Anything that
 * fails on the way gives {@code null}.
 */
public final class ItemCodec {

    private ItemCodec() {
    }

    public static String encode(final RegistryAccess registries, final ItemStack stack) {
        try {
            final Tag tag = ItemStack.CODEC
                    .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                    .result().orElse(null);
            if (!(tag instanceof final CompoundTag compound)) {
                return null;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.writeCompressed(compound, bytes);
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    public static ItemStack decode(final RegistryAccess registries, final String stored) {
        try {
            final CompoundTag tag = NbtIo.readCompressed(
                    new ByteArrayInputStream(Base64.getDecoder().decode(stored)), NbtAccounter.create(64L * 1024 * 1024));
            return ItemStack.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                    .result().orElse(null);
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    /** The registry id, as the one stable name for what something is. */
    public static String idOf(final ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static String nameOf(final ItemStack stack) {
        return stack.getHoverName().getString();
    }
}
