/*
 * Checks how Durations parses and words lengths, how AuctionConfig.normalise repairs settings, and
 * how JsonFiles.loadConfig handles an absent, broken or sloppy file. The last test reuses one file
 * through three loads, so each step depends on what the one before left on disk.
 */
package de.dorrerel.ndauctions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lengths, and reading and cleaning the config. */
class ConfigTest {

    @TempDir
    Path dir;

    @Test
    void lengthsAreANumberAndAUnit() {
        // A length is a whole positive number with a unit m, h, d or w, case and surrounding
        // spaces ignored. Anything else gives -1, and so does 10001m.
        assertEquals(30 * 60_000L, Durations.parseMillis("30m"));
        assertEquals(86_400_000L, Durations.parseMillis(" 1D "));
        assertEquals(14 * 86_400_000L, Durations.parseMillis("2w"));
        for (String nothing : Arrays.asList(null, "5", "h", "0h", "-1d", "5x", "10001m", "1.5h")) {
            assertEquals(-1, Durations.parseMillis(nothing), nothing);
        }
        assertEquals("ended", Durations.words(0));
        assertEquals("under a minute", Durations.words(59_999));
        // Words show at most the two largest units and drop the rest: 2 d 4 h 5 min prints as 2 d
        // 4 h, and 3900000 ms (65 min) prints as 1 h 5 min.
        assertEquals("2 d 4 h", Durations.words(2 * 86_400_000L + 4 * 3_600_000L + 300_000));
        assertEquals("1 h 5 min", Durations.words(3_900_000));
        assertEquals("45 min", Durations.words(45 * 60_000L));
    }

    @Test
    void normaliseFillsMissingSectionsClampsAndDropsEmptyEntries() {
        AuctionConfig config = new AuctionConfig();
        config.trade = null;
        config.auction.maxActiveListings = 0;
        config.auction.maxDurationMinutes = 1;
        config.auction.defaultDuration = "soon";
        config.auction.taxPercent = Double.NaN;
        config.auction.refusedItems = new ArrayList<>(Arrays.asList("minecraft:bedrock", null));
        List<String> problems = new ArrayList<>();
        // The clamps are reported nowhere; only the missing section, the bad length and the
        // dropped entry appear in problems.
        config.normalise(problems);
        assertEquals(10, config.trade.maxDistance);
        // 0 is raised to 1 and a 1-minute maximum to 30, while the NaN tax falls back to 5.0.
        assertEquals(1, config.auction.maxActiveListings);
        assertEquals(30, config.auction.maxDurationMinutes);
        assertEquals("1d", config.auction.defaultDuration);
        assertEquals(5.0, config.auction.taxPercent);
        // Refused item ids are matched ignoring case.
        assertTrue(config.refuses("MINECRAFT:BEDROCK"));
        assertEquals(List.of("trade is null - using the defaults", "auction.defaultDuration 'soon' is not a length - using 1d",
                "auction.refusedItems: 1 empty entry dropped (a trailing comma?)"), problems);
    }

    @Test
    void anAbsentConfigIsWrittenABrokenOneKeepsTheRunningOneAndAGoodOneIsWrittenBackClean() throws Exception {
        Path file = dir.resolve("auctions.json");
        List<String> problems = new ArrayList<>();
        // No file exists yet, so the defaults are returned and written out.
        AuctionConfig running = JsonFiles.loadConfig(file, AuctionConfig.class, AuctionConfig::new, null, problems);
        assertTrue(Files.readString(file).contains("\"taxPercent\": 5.0"));

        Files.writeString(file, "{ broken");
        // A broken file returns the very instance that was running and is left as it was.
        assertSame(running, JsonFiles.loadConfig(file, AuctionConfig.class, AuctionConfig::new, running, problems));
        assertEquals("{ broken", Files.readString(file));
        assertTrue(problems.getLast().startsWith("auctions.json does not parse - keeping the config that was running"));

        // The trailing comma gives an empty entry, which is dropped. The other settings take their
        // defaults, and the cleaned config is written back to disk.
        Files.writeString(file, "{\"auction\": {\"refusedItems\": [\"minecraft:bedrock\",]}}");
        AuctionConfig read = JsonFiles.loadConfig(file, AuctionConfig.class, AuctionConfig::new, running, problems);
        assertEquals(List.of("minecraft:bedrock"), read.auction.refusedItems);
        assertEquals(5, read.auction.maxActiveListings);
        assertEquals(List.of("minecraft:bedrock"), JsonFiles.read(file, AuctionConfig.class).auction.refusedItems);
        assertEquals("auction.refusedItems: 1 empty entry dropped (a trailing comma?)", problems.getLast());
    }
}
