package de.dorrerel.ndauctions.core;

import java.util.Locale;

/** Auction lengths, written the way a player thinks of them: {@code 30m}, {@code 6h}, {@code 1d}. */
public final class Durations {

    private Durations() {}

    /**
     * The length a plain {@code <number><m|h|d|w>} means, in milliseconds - or
     * {@code -1} when it means nothing. Bare numbers are refused.
     */
    public static long parseMillis(String text) {
        if (text == null) return -1;
        String word = text.trim().toLowerCase(Locale.ROOT);
        if (word.length() < 2) return -1;
        long amount;
        try {
            amount = Long.parseLong(word.substring(0, word.length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        if (amount <= 0 || amount > 10_000L) return -1;
        return switch (word.charAt(word.length() - 1)) {
            case 'm' -> amount * 60_000L;
            case 'h' -> amount * 3_600_000L;
            case 'd' -> amount * 86_400_000L;
            case 'w' -> amount * 7L * 86_400_000L;
            default -> -1;
        };
    }

    /** A length of time for people, not parsers: {@code "2 d 4 h"}, {@code "45 min"}. */
    public static String words(long millis) {
        if (millis <= 0) return "ended";
        if (millis < 60_000L) return "under a minute";
        long minutes = millis / 60_000L;
        long days = minutes / (24 * 60);
        long hours = minutes / 60 % 24;
        long mins = minutes % 60;
        if (days > 0) return hours > 0 ? days + " d " + hours + " h" : days + " d";
        if (hours > 0) return mins > 0 ? hours + " h " + mins + " min" : hours + " h";
        return mins + " min";
    }
}
