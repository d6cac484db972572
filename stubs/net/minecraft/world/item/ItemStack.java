// Stand-in for Minecraft (the host): a number of one item, with the data components set on it. Its codec writes
// the item's id, the count, a custom name and lore; an id the registry does not know reads back as an error.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /**
     * This stub's codec keeps only the custom name and lore, both as plain strings; Minecraft's
     * codec keeps every component set on the stack, formatting included.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error("Empty stack");
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", BuiltInRegistries.ITEM.getKey(stack.item));
            map.put("count", stack.count);
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            if (name != null) {
                map.put("custom_name", name.getString());
            }
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                map.put("lore", new ArrayList<>(lore.lines().stream().map(Component::getString).toList()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, Object> map = ops.getMap(input);
            Item item = BuiltInRegistries.ITEM.get(String.valueOf(map.get("id"))).orElse(null);
            if (item == null) {
                return DataResult.error("Unknown item " + map.get("id"));
            }
            ItemStack stack = new ItemStack(item, (Integer) map.get("count"));
            if (map.get("custom_name") instanceof String name) {
                stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
            }
            if (map.get("lore") instanceof List<?> lines) {
                stack.set(DataComponents.LORE,
                        new ItemLore(lines.stream().<Component>map(l -> Component.literal((String) l)).toList()));
            }
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        // A max stack size component set on the stack is ignored here; in Minecraft that component
        // overrides the item's default.
        return item == null ? 64 : item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to this many off the stack, as a stack of their own. */
    public ItemStack split(int amount) {
        ItemStack taken = copyWithCount(Math.min(amount, getCount()));
        shrink(taken.getCount());
        return taken;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item == null ? "Air" : item.getName());
    }

    public <T> T set(DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked") T before = (T) components.put(type, value);
        return before;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Only components set on this stack are seen here; Minecraft's get falls back to the
        // item's default components.
        return (T) components.get(type);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && (a.isEmpty() || isSameItemSameComponents(a, b));
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.isEmpty() == b.isEmpty() && Objects.equals(a.item, b.item) && a.components.equals(b.components);
    }
}
