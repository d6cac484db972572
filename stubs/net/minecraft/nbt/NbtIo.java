// Stand-in for Minecraft (the host): compressed NBT in and out of a stream (gzip over Java's plain serialization).
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (ObjectOutputStream objects = new ObjectOutputStream(new GZIPOutputStream(out))) {
            // Unlike Minecraft's NbtIo, this writes a Java-serialized map, not the NBT binary
            // format.
            objects.writeObject(tag.values);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (ObjectInputStream objects = new ObjectInputStream(new GZIPInputStream(in))) {
            objects.setObjectInputFilter(accounter.filter());
            if (objects.readObject() instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked") Map<String, Object> values = (Map<String, Object>) map;
                return new CompoundTag(values);
            }
            throw new IOException("Not a compound tag");
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
