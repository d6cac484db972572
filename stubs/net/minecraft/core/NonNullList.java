// Stand-in for Minecraft (the host): a list that holds no nulls, of a fixed size when made with one.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {

    private final List<E> list;

    private NonNullList(List<E> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>());
    }

    /**
     * Unlike Minecraft, whose withSize list is fixed and refuses add, this one grows on add.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        List<E> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(Objects.requireNonNull(fill));
        }
        return new NonNullList<>(list);
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        list.add(index, Objects.requireNonNull(element));
    }

    @Override
    public int size() {
        return list.size();
    }
}
