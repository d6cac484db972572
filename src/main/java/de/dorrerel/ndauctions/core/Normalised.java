package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A config bean that checks itself after loading: a field that is null gets its default, and a list or map that
 * holds an empty entry has it dropped (the file is then written back clean).
 *
 * <p>{@link JsonFiles#loadConfig} calls {@link #normalise} and reports what it found.</p>
 */
public interface Normalised {

    /** Replace every null section and drop every hole; append a line to {@code log} for each thing found. */
    void normalise(List<String> log);

    static <T> T section(T value, Supplier<T> fallback, String where, List<String> log) {
        if (value != null) return value;
        log.add(where + " is null - using the defaults");
        return fallback.get();
    }

    static <T> List<T> list(List<T> value, Supplier<List<T>> fallback, String where, List<String> log) {
        if (value == null) {
            log.add(where + " is null - using the shipped list");
            return new ArrayList<>(fallback.get());
        }
        // A trailing comma inside a list reaches us as one empty entry; it is dropped and the file is rewritten
        // without it.
        if (value.stream().anyMatch(Objects::isNull)) {
            List<T> clean = new ArrayList<>(value);
            int before = clean.size();
            clean.removeIf(Objects::isNull);
            log.add(where + ": " + (before - clean.size()) + " empty entr"
                    + (before - clean.size() == 1 ? "y" : "ies") + " dropped (a trailing comma?)");
            return clean;
        }
        return value;
    }

    static <V> Map<String, V> map(Map<String, V> value, Supplier<Map<String, V>> fallback, String where, List<String> log) {
        if (value == null) {
            log.add(where + " is null - using the defaults");
            return new LinkedHashMap<>(fallback.get());
        }
        if (value.entrySet().stream().anyMatch(e -> e.getKey() == null || e.getValue() == null)) {
            Map<String, V> clean = new LinkedHashMap<>();
            value.forEach((k, v) -> { if (k != null && v != null) clean.put(k, v); });
            log.add(where + ": " + (value.size() - clean.size()) + " empty entr"
                    + (value.size() - clean.size() == 1 ? "y" : "ies") + " dropped");
            return clean;
        }
        return value;
    }

    static String text(String value, String fallback, String where, List<String> log) {
        if (value != null) return value;
        log.add(where + " is null - using \"" + fallback + "\"");
        return fallback;
    }
}
