/*
 * Predicts, for each crafting grid slot, what a KubeJS shaped or shapeless recipe leaves behind
 * and how many more crafts that leftover can serve. It reads the recipe's ingredient actions
 * through reflection. supports gates predict on the exact recipe class name. predict first rejects
 * any recipe that has an action type other than keep, damage, replace or consume. It then matches
 * each non-empty slot to its first accepting action and builds a Prediction from it, while slots
 * with no match take the caller's defaultItem. Any reflection or cast failure becomes a
 * tool_prediction planning failure.
 */
package org.galrora.chaincrafting.integration.kubejs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

import org.galrora.chaincrafting.api.CraftingRemainderAdapter;
import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;

public final class KubeJsCraftingRemainders implements CraftingRemainderAdapter {

    /**
     * Package prefix that is joined with simple class names to form the fully qualified action
     * names predict accepts.
     */
    private static final String ACTION = "dev.latvian.mods.kubejs.recipe.ingredientaction.";

    @Override
    public boolean supports(CraftingRecipe recipe) {
        // The class name must match exactly, so subclasses of these recipe types are not
        // supported.
        return Set.of("dev.latvian.mods.kubejs.recipe.special.ShapedKubeJSRecipe",
                "dev.latvian.mods.kubejs.recipe.special.ShapelessKubeJSRecipe")
                .contains(recipe.getClass().getName());
    }

    @Override
    public List<CraftingToolAdapter.Prediction> predict(CraftingRecipe recipe, CraftingContainer grid,
            IntFunction<CraftingToolAdapter.Prediction> defaultItem) {
        try {
            var actions = (List<?>) recipe.getClass().getMethod("kjs$getIngredientActions").invoke(recipe);
            for (var action : actions) {
                // Every action is checked before any slot is handled, so one unknown action fails
                // the whole recipe instead of yielding a partial list.
                if (!Set.of(ACTION + "KeepAction", ACTION + "DamageAction", ACTION + "ReplaceAction", ACTION + "ConsumeAction")
                        .contains(action.getClass().getName())) {
                    throw new ChainCraftingPlanner.Failure("tool_prediction", ItemStack.f_41583_);
                }
            }
            var result = new ArrayList<CraftingToolAdapter.Prediction>(grid.m_6643_());
            for (int slot = 0; slot < grid.m_6643_(); slot++) {
                var input = grid.m_8020_(slot);
                Object action = null;
                if (!input.m_41619_()) {
                    for (var candidate : actions) {
                        // The first action whose filter accepts this slot index and stack wins;
                        // empty slots never match and fall through to the default.
                        if ((Boolean) candidate.getClass().getMethod("checkFilter", int.class, ItemStack.class).invoke(candidate, slot, input)) {
                            action = candidate;
                            break;
                        }
                    }
                }
                if (action == null) {
                    result.add(defaultItem.apply(slot));
                    continue;
                }
                var name = action.getClass().getSimpleName();
                if (name.equals("KeepAction")) {
                    result.add(new CraftingToolAdapter.Prediction(
                            input.m_255036_(1), new CraftingToolAdapter.Use("kubejs-keep", Integer.MAX_VALUE, false)));
                    continue;
                }
                if (name.equals("DamageAction")) {
                    int damage = action.getClass().getField("amount").getInt(action);
                    // Widening to long catches an int overflow of current damage plus amount
                    // before the damage is set, and fails with the offending input.
                    if ((long) input.m_41773_() + damage < Integer.MIN_VALUE ||
                                    (long) input.m_41773_() + damage > Integer.MAX_VALUE) {
                        throw new ChainCraftingPlanner.Failure("tool_prediction", input);
                    }
                    var produced = input.m_255036_(1);
                    produced.m_41721_(input.m_41773_() + damage);
                    // Once damage reaches the maximum the item breaks, so the leftover is empty.
                    if (produced.m_41773_() >= produced.m_41776_()) {
                        produced = ItemStack.f_41583_;
                    }
                    // Remaining uses is ceil((max - current) / damage), at least 1 and capped
                    // below Integer.MAX_VALUE. For example, max 100, current 10 and damage 3 give
                    // (100 - 10 + 2) / 3 = 30. Non-positive damage never wears the item, so uses
                    // is unlimited.
                    int uses = damage <= 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE - 1L,
                            Math.max(1L, ((long) input.m_41776_() - input.m_41773_() + damage - 1L) / damage));
                    // Items without a positive max damage count as consumed.
                    var use = input.m_41776_() > 0 ? new CraftingToolAdapter.Use("kubejs-damage/" + damage, uses, false)
                            : CraftingToolAdapter.Use.CONSUMED;
                    result.add(new CraftingToolAdapter.Prediction(produced, use));
                    continue;
                }
                // Replace and consume actions get a copy of the input, so transform cannot change
                // the grid's own stack.
                var produced = (ItemStack) action.getClass().getMethod("transform", ItemStack.class, int.class, CraftingContainer.class)
                        .invoke(action, input.m_41777_(), slot, grid);
                // The leftover counts as kept only when it is the same item with the same tags as
                // one unit of the input; anything else counts as consumed.
                var use = produced.m_41619_() || !ItemStack.m_150942_(input.m_255036_(1), produced) ?
                        CraftingToolAdapter.Use.CONSUMED : new CraftingToolAdapter.Use("kubejs-keep", Integer.MAX_VALUE, false);
                result.add(new CraftingToolAdapter.Prediction(produced, use));
            }
            return result;
        } catch (ReflectiveOperationException | ClassCastException error) {
            throw new ChainCraftingPlanner.Failure("tool_prediction", ItemStack.f_41583_);
        }
    }
}
