/*
 * Describes how an item placed in a crafting grid fares across crafts: supports selects the items
 * an adapter handles, guaranteedUses reports a count or UNKNOWN_USES, and the default methods give
 * fallbacks an adapter may override. Use carries a reuse rule and capacity, and Prediction pairs a
 * remainder stack with its Use.
 */
package org.galrora.chaincrafting.api;

import java.util.Objects;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

public interface CraftingToolAdapter {
    /**
     * -1 is the lowest capacity that Use accepts; anything below it throws.
     */
    int UNKNOWN_USES = -1;

    record Context(CraftingRecipe recipe, CraftingContainer grid, int slot, Level level, Player player) {}

    record Use(String rule, int capacity, boolean conservative) {
        /**
         * CONSUMED has an empty rule, so reusable() is false for it, while any non-empty rule
         * counts as reusable.
         */
        public static final Use CONSUMED = new Use("", 0, false);

        public Use {
            // A null rule or a capacity below -1 is rejected, so both 0 and UNKNOWN_USES pass.
            if (rule == null || capacity < UNKNOWN_USES) throw new IllegalArgumentException("Invalid crafting use budget");
        }

        public boolean reusable() {
            return !rule.isEmpty();
        }
    }

    record Prediction(ItemStack remainder, Use use) {
        public Prediction {
            remainder = remainder.m_41777_();
            // use must be non-null, and because remainder is dereferenced on the line above, a
            // null remainder also throws.
            Objects.requireNonNull(use);
        }
    }

    boolean supports(ItemStack input);

    int guaranteedUses(ItemStack input);

    default boolean conservative(ItemStack input) {
        return input.m_41793_();
    }

    default Prediction predict(Context context, ItemStack input) {
        // Without an override, an adapter offers no prediction and returns null.
        return null;
    }

    default ItemStack variant(ItemStack input) {
        return input.m_255036_(1);
    }

    default ItemStack repaired(ItemStack input) {
        return ItemStack.f_41583_;
    }

    default boolean acceptsForecast(ItemStack actual, ItemStack forecast) {
        return ItemStack.m_41728_(actual, forecast);
    }

    @Deprecated
    default ItemStack forecastRemainder(ItemStack input, ItemStack nativeRemainder) {
        return nativeRemainder;
    }

    default ItemStack brokenStack(ItemStack input) {
        return ItemStack.f_41583_;
    }
}
