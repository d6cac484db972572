package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one shared book: every live and finished listing, every box, and the
 * items lying in trade tables.
 */
public final class AuctionData {

    public int version = 1;
    /** The next listing number to issue, so ids never repeat. */
    public long nextId = 1L;
    public List<Listing> listings = new ArrayList<>();
    public Map<String, Box> boxes = new LinkedHashMap<>();
    public Map<String, List<Box.Item>> tables = new LinkedHashMap<>();

    /** Fills in missing parts and drops broken entries of a freshly read book. */
    public AuctionData normalised() {
        if (listings == null) listings = new ArrayList<>();
        // AuctionBook dereferences id, seller and item without checks, so listings lacking any of
        // them are dropped.
        listings.removeIf(l -> l == null || l.id == null || l.seller == null || l.item == null);
        for (Listing l : listings) {
            if (l.bids == null) l.bids = new ArrayList<>();
            l.bids.removeIf(b -> b == null || b.bidder == null);
            if (l.status == null) l.status = Listing.ACTIVE;
            if (l.itemName == null) l.itemName = "item";
            // An empty buyer stands for no buyer.
            if (l.buyer == null) l.buyer = "";
        }
        if (boxes == null) boxes = new LinkedHashMap<>();
        // Removing through values() also removes the map entries.
        boxes.values().removeIf(b -> b == null);
        for (Box box : boxes.values()) {
            if (box.items == null) box.items = new ArrayList<>();
            box.items.removeIf(i -> i == null || i.item == null);
            if (box.notes == null) box.notes = new ArrayList<>();
            box.notes.removeIf(n -> n == null);
        }
        if (tables == null) tables = new LinkedHashMap<>();
        tables.values().removeIf(t -> t == null);
        tables.values().forEach(t -> t.removeIf(i -> i == null || i.item == null));
        // Keeps ids starting at A1 or later, even when the stored counter is 0 or negative.
        nextId = Math.max(1, nextId);
        return this;
    }
}
