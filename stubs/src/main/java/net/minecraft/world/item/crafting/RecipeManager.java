// Stand-in for Minecraft 1.20.1's RecipeManager: the loaded recipes, grouped by type then id.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> f_44007_ = Map.of();

    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> byType = new HashMap<>();
        for (Recipe<?> recipe : recipes) {
            // Each type keeps load order here, so m_44015_ picks the first match as loaded.
            // Minecraft uses hash maps here, which leaves that order unspecified.
            Map<ResourceLocation, Recipe<?>> ofType = byType.computeIfAbsent(recipe.m_6671_(), ignored -> new LinkedHashMap<>());
            // An id reused across two types is accepted here, unlike Minecraft, whose id-wide map
            // throws.
            if (ofType.put(recipe.m_6423_(), recipe) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
        }
        f_44007_ = byType;
    }

    @SuppressWarnings("unchecked")
    private <C extends Container, T extends Recipe<C>> Map<ResourceLocation, T> byType(RecipeType<T> type) {
        return (Map<ResourceLocation, T>) (Map<ResourceLocation, ?>) f_44007_.getOrDefault(type, Map.of());
    }

    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        return new ArrayList<>(byType(type).values());
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return byType(type).values().stream().filter(recipe -> recipe.m_5818_(container, level)).findFirst();
    }

    public <C extends Container, T extends Recipe<C>> NonNullList<ItemStack> m_44069_(RecipeType<T> type, C container, Level level) {
        Optional<T> recipe = m_44015_(type, container, level);
        if (recipe.isPresent()) return recipe.get().m_7457_(container);
        NonNullList<ItemStack> unchanged = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < unchanged.size(); slot++) unchanged.set(slot, container.m_8020_(slot));
        return unchanged;
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return f_44007_.values().stream().map(recipes -> recipes.get(id)).filter(recipe -> recipe != null).findFirst();
    }
}
