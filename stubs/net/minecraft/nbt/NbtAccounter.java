// Stand-in for Minecraft (the host): the most bytes a read of NBT may take.
package net.minecraft.nbt;

import java.io.ObjectInputFilter;

public final class NbtAccounter {

    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** Reads no more than the quota, and nothing but plain values. */
    ObjectInputFilter filter() {
        return ObjectInputFilter.Config.createFilter("maxbytes=" + quota + ";java.util.*;java.lang.*;!*");
    }
}
