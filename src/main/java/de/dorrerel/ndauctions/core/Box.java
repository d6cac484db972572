package de.dorrerel.ndauctions.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's box - where the auction house parks ryo, items and notes for them.
 */
public final class Box {

    /** An item waiting in a box. */
    public static final class Item {
        public String item;
        /** Written down at parking time so a receipt reads true. */
        public String itemName;
        public int count;
        /** Where it came from - won, cancelled, unsold. */
        public String why;

        public Item() {}

        public Item(String item, String itemName, int count, String why) {
            this.item = item;
            this.itemName = itemName;
            this.count = count;
            this.why = why;
        }
    }

    /** Their share of sales and returned ryo, in ryo. */
    public long ryo;
    public List<Item> items = new ArrayList<>();
    /** Plain text notes waiting for the player. */
    public List<String> notes = new ArrayList<>();

    /** Whether there is nothing left in the box worth keeping one for. */
    public boolean empty() {
        return ryo <= 0 && items.isEmpty() && notes.isEmpty();
    }

    /** Add ryo, never beyond the ceiling. */
    public void addRyo(long amount) {
        if (amount <= 0) return;
        ryo = amount > Long.MAX_VALUE - ryo ? Long.MAX_VALUE : ryo + amount;
    }
}
