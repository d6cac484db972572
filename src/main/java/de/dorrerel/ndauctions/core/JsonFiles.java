package de.dorrerel.ndauctions.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class JsonFiles {

    private JsonFiles() {}

    /** The gson every file reads and writes with, so all files look alike. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Read a config file.  Three outcomes, three answers:
     * <ul>
     *   <li>{@code file} is absent -> the defaults are written out and returned;</li>
     *   <li>it is empty or will not parse -> {@code previous} keeps running (the defaults when there is none),
     *       and the file is left alone;</li>
     *   <li>it parses -> it is normalised where it is {@link Normalised}, written back, and returned.</li>
     * </ul>
     * Every problem found is added to {@code problems}.
     */
    public static <T> T loadConfig(
            Path file, Class<T> type, java.util.function.Supplier<T> defaults, T previous, List<String> problems) {
        if (!Files.exists(file)) {
            T fresh = defaults.get();
            try {
                write(file, fresh);
            } catch (IOException e) {
                problems.add("could not write default " + file.getFileName() + ": " + e.getMessage());
            }
            return fresh;
        }
        try {
            T loaded = read(file, type);
            if (loaded == null) {
                problems.add(file.getFileName() + " is empty - " + fallbackName(previous)
                        + " (the file was left alone)");
                return previous != null ? previous : defaults.get();
            }
            if (loaded instanceof Normalised bean) bean.normalise(problems);
            try {
                write(file, loaded);
            } catch (IOException e) {
                problems.add(file.getFileName() + " was read but could not be written back: " + e.getMessage());
            }
            return loaded;
        } catch (IOException | RuntimeException e) {
            problems.add(file.getFileName() + " does not parse - " + fallbackName(previous)
                    + " until it is fixed: " + e.getMessage());
            return previous != null ? previous : defaults.get();
        }
    }

    private static String fallbackName(Object previous) {
        return previous != null ? "keeping the config that was running" : "using defaults";
    }

    public static <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    public static void write(Path file, Object value) throws IOException {
        writeText(file, GSON.toJson(value));
    }

    /** Writes the whole file or none of it: fsynced temp file, then one atomic move over the live one. */
    private static void writeText(Path file, String json) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(
                temp, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            channel.write(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)));
            channel.force(false);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
