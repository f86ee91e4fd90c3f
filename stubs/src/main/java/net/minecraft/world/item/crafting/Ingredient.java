// Stand-in for Minecraft 1.20.1's Ingredient (with Forge's additions): a set of accepted items given by item values.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(Stream.empty());
    private final Ingredient.Value[] values;
    private ItemStack[] itemStacks;

    protected Ingredient(Stream<? extends Ingredient.Value> values) {
        this.values = values.toArray(Ingredient.Value[]::new);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        Ingredient ingredient = new Ingredient(stacks.filter(stack -> !stack.m_41619_()).map(Ingredient.ItemValue::new));
        return ingredient.m_43947_() ? f_43901_ : ingredient;
    }

    public ItemStack[] m_43908_() {
        if (itemStacks == null)
            itemStacks = Arrays.stream(values).flatMap(value -> value.m_6223_().stream()).distinct().toArray(ItemStack[]::new);
        return itemStacks;
    }

    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        for (ItemStack item : m_43908_()) if (item.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    public boolean m_43947_() {
        return values.length == 0;
    }

    /**
     * Always true in this stub. Forge's Ingredient answers false when any of its items is
     * damageable, except for the empty ingredient.
     */
    public boolean isSimple() {
        return true;
    }

    public JsonElement m_43942_() {
        if (values.length == 1) return values[0].m_6544_();
        JsonArray array = new JsonArray();
        for (Ingredient.Value value : values) array.add(value.m_6544_());
        return array;
    }

    public interface Value {
        Collection<ItemStack> m_6223_();

        JsonObject m_6544_();
    }

    public static class ItemValue implements Ingredient.Value {
        private final ItemStack item;

        public ItemValue(ItemStack item) {
            this.item = item;
        }

        public Collection<ItemStack> m_6223_() {
            return List.of(item);
        }

        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString());
            return json;
        }
    }
}
