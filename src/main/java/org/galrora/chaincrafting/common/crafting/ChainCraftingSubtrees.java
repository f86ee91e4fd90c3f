/*
 * Builds and reuses shared crafting subtrees. capture reads one branch of an analysis tree into a
 * Template that maps item keys to recipe ids and lists the provided item keys. inherit walks
 * breadth-first from a target item through each chosen recipe's ingredients. At each item key it
 * may pull in a stored Template, first cut down by allowed to drop blocked recipes and then added
 * by merge without overwriting anything. contains uses the same branch walk as capture, but only
 * tests whether the branch holds one of the given items.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ChainCraftingSubtrees {

    /**
     * Node reasons that make a branch unusable; capture returns null if any node in the branch
     * carries one of them.
     */
    private static final Set<String> INVALID = Set.of("complex", "blocked", "route_missing", "unsupported", "tool_prediction", "incomplete", "cycle");

    private ChainCraftingSubtrees() {}

    /**
     * Template keys must start with "item/" and be at most 64 characters long, so "item/stone"
     * passes and "block/stone" fails.
     */
    private static boolean itemKey(String value) {
        return value.startsWith("item/") && value.length() <= 64;
    }

    /**
     * A captured or filtered subtree; both sets are immutable once built.
     */
    public record Template(Map<String, ResourceLocation> choices, Set<String> provided) {

        public Template(Map<String, ResourceLocation> choices, Set<String> provided) {
            choices = Map.copyOf(choices);
            provided = Set.copyOf(provided);
            // Rejects an empty choice map, either set reaching MAX_CHOICES, a key that is both
            // chosen and provided, and any key that fails itemKey.
            if (choices.isEmpty() || choices.size() >= ChainCraftingPlan.MAX_CHOICES || provided.size() >= ChainCraftingPlan.MAX_CHOICES || !Collections.disjoint(choices.keySet(), provided) ||
                    choices.keySet().stream().anyMatch(value -> !itemKey(value)) || provided.stream().anyMatch(value -> !itemKey(value))) {
                throw new IllegalArgumentException("Invalid shared crafting subtree");
            }
            this.choices = choices;
            this.provided = provided;
        }
    }

    /**
     * Returns null rather than throwing on a bad root, a malformed tree, an invalid node in the
     * branch or two different recipes for one item.
     */
    public static Template capture(ChainCraftingPlan.Analysis tree, int root) {
        if (root < 0 || root >= tree.nodes().size()) return null;
        if (tree.nodes().get(root).recipe() == null) return null;

        var branch = new boolean[tree.nodes().size()];
        var choices = new LinkedHashMap<String, ResourceLocation>();
        var provided = new LinkedHashSet<String>();

        // Nodes must be stored with id equal to index and parent before child, so one forward pass
        // from root marks every descendant.
        for (int index = root; index < tree.nodes().size(); index++) {
            var node = tree.nodes().get(index);
            if (node.id() != index || node.parent() >= index || node.parent() < -1) return null;
            // With root 3, node 5 whose parent is 3 is marked and node 6 whose parent is 1 is not,
            // because entries before root stay false.
            branch[index] = index == root || (node.parent() >= 0 && branch[node.parent()]);
            if (!branch[index]) continue;
            if (node.item().m_41619_() || INVALID.contains(node.reason())) return null;
            var key = ChainCraftingPlan.itemChoice(node.item());
            // A node with no recipe counts only when its reason is "provided"; other recipe-less
            // nodes add nothing.
            if (node.recipe() == null && node.reason().equals("provided")) provided.add(key);
            else if (node.recipe() != null) {
                var previous = choices.putIfAbsent(key, node.recipe());
                // A repeated item with the same recipe is kept once; a different recipe makes the
                // branch ambiguous.
                if (previous != null && !previous.equals(node.recipe())) return null;
            }
        }
        // The constructor's checks decide the remaining cases, such as too many choices or an item
        // both chosen and provided.
        try {
            return new Template(choices, provided);
        } catch (IllegalArgumentException oversizedOrAmbiguous) {
            return null;
        }
    }

    /**
     * Returns local untouched unless it is explicit and target's m_41619_ is false; otherwise
     * returns a copy with grown choices and provided sets.
     */
    public static ChainCraftingPlan.Options inherit(Level level, ChainCraftingRecipeIndex index, ItemStack target, ChainCraftingPlan.Options local, Map<String, Template> templates) {
        if (!local.explicit() || target.m_41619_()) return local;
        var choices = new LinkedHashMap<String, ResourceLocation>(local.choices());
        var provided = new LinkedHashSet<String>(local.provided());
        var visited = new HashSet<String>();
        var enqueued = new HashSet<String>();
        var pending = new ArrayDeque<ItemStack>();
        pending.add(target);
        var targetKey = ChainCraftingPlan.itemChoice(target);
        enqueued.add(targetKey);

        // At most 512 distinct keys are expanded, which bounds work on large or cyclic recipe
        // graphs.
        while (!pending.isEmpty() && visited.size() < 512) {
            var item = pending.removeFirst();
            var key = ChainCraftingPlan.itemChoice(item);
            // The target may also be marked provided under the alias "root", which stops the whole
            // walk.
            if (!visited.add(key) || provided.contains(key) || key.equals(targetKey) && provided.contains("root")) continue;

            // For the target, a "root" entry overrides any choice stored under its own key.
            var choice = key.equals(targetKey) && choices.containsKey("root") ? choices.get("root") : choices.get(key);
            var localChoice = key.equals(targetKey) && (local.choices().containsKey(key) || local.choices().containsKey("root"));
            var template = templates.get(key);
            // A template applies only when the target has no local choice, and the item has no
            // choice yet or its local choice equals the template's recipe for it.
            if (!localChoice && template != null && (choice == null || local.choices().containsKey(key)) && (choice == null || choice.equals(template.choices().get(key)))) {
                var safe = allowed(level, index, item, local, template);
                if (safe != null) merge(choices, provided, local, safe);
                // Re-read the choice because merge may have added it, or skipped the whole
                // template.
                choice = choices.get(key);
            }
            // With no choice yet, a recipe that index.unique returns for the item is recorded; the
            // size check keeps the map at 511 entries or fewer.
            if (choice == null && choices.size() < 511) {
                var implied = index.unique(level, item, local.blocked());
                if (implied != null) {
                    choice = implied.m_6423_();
                    choices.put(key, choice);
                }
            }
            var recipe = choice == null ? null : index.recipe(choice, item);
            // An item is expanded only if its recipe exists, is not blocked and passes m_150942_
            // against the recipe's m_8043_ result.
            if (recipe == null || local.blocked().contains(choice) || !ItemStack.m_150942_(item, recipe.m_8043_(level.m_9598_()))) continue;
            for (var ingredient : index.grid(recipe)) {
                for (var option : ingredient.m_43908_()) {
                    var optionKey = ChainCraftingPlan.itemChoice(option);
                    // Each ingredient option is queued once, skipping provided keys, with at most
                    // 512 keys ever queued.
                    if (enqueued.size() < 512 && !provided.contains(optionKey) && enqueued.add(optionKey)) pending.addLast(option);
                }
            }
        }
        // Routes and blocked recipes pass through unchanged.
        return new ChainCraftingPlan.Options(local.routes(), choices, provided, local.blocked());
    }

    /**
     * Returns the template as is when none of its recipes is blocked; otherwise re-walks from root
     * and keeps only the entries still reachable through unblocked recipes.
     */
    private static Template allowed(Level level, ChainCraftingRecipeIndex index, ItemStack root, ChainCraftingPlan.Options local, Template template) {
        if (Collections.disjoint(template.choices().values(), local.blocked())) return template;
        var choices = new LinkedHashMap<String, ResourceLocation>();
        var provided = new LinkedHashSet<String>();
        var visited = new HashSet<String>();
        var enqueued = new HashSet<String>();
        var pending = new ArrayDeque<ItemStack>();
        pending.add(root);
        enqueued.add(ChainCraftingPlan.itemChoice(root));

        while (!pending.isEmpty() && visited.size() < 512) {
            var item = pending.removeFirst();
            var key = ChainCraftingPlan.itemChoice(item);
            if (!visited.add(key) || local.provided().contains(key)) continue;
            var choice = template.choices().get(key);
            var explicit = local.choices().get(key);
            // A differing local choice cuts off this item and everything below it.
            if (explicit != null && !explicit.equals(choice)) continue;
            // A provided entry in the template is kept only when the player made no local choice
            // for that key.
            if (template.provided().contains(key) && explicit == null) {
                provided.add(key);
                continue;
            }
            if (choice == null || local.blocked().contains(choice)) continue;
            var recipe = index.recipe(choice, item);
            if (recipe == null || !ItemStack.m_150942_(item, recipe.m_8043_(level.m_9598_()))) continue;
            choices.put(key, choice);
            for (var ingredient : index.grid(recipe)) {
                for (var option : ingredient.m_43908_()) {
                    if (enqueued.size() < 512 && enqueued.add(ChainCraftingPlan.itemChoice(option))) pending.addLast(option);
                }
            }
        }
        // Null when nothing survives, so inherit merges nothing.
        return choices.isEmpty() ? null : new Template(choices, provided);
    }

    /**
     * Adds only keys absent from both sets; template provided keys the player chose locally are
     * skipped.
     */
    private static void merge(Map<String, ResourceLocation> choices, Set<String> provided, ChainCraftingPlan.Options local, Template template) {
        var newChoices = new LinkedHashMap<String, ResourceLocation>();
        var newProvided = new LinkedHashSet<String>();
        template.choices().forEach((key, recipe) -> {
            if (!choices.containsKey(key) && !provided.contains(key)) newChoices.put(key, recipe);
        });
        for (var key : template.provided()) {
            if (!local.choices().containsKey(key) && !choices.containsKey(key) && !provided.contains(key)) newProvided.add(key);
        }
        // All or nothing: with 10 choices, 3 new ones and MAX_CHOICES of 13, the sum 13 reaches
        // the limit and nothing is added.
        if (choices.size() + newChoices.size() >= ChainCraftingPlan.MAX_CHOICES || provided.size() + newProvided.size() > ChainCraftingPlan.MAX_CHOICES) return;
        choices.putAll(newChoices);
        provided.addAll(newProvided);
    }

    /**
     * False for an out-of-range root or a malformed tree; true at the first branch node whose item
     * key is in items.
     */
    public static boolean contains(ChainCraftingPlan.Analysis tree, int root, Set<String> items) {
        if (root < 0 || root >= tree.nodes().size()) return false;
        var branch = new boolean[tree.nodes().size()];
        for (int index = root; index < tree.nodes().size(); index++) {
            var node = tree.nodes().get(index);
            if (node.id() != index || node.parent() >= index || node.parent() < -1) return false;
            branch[index] = index == root || (node.parent() >= 0 && branch[node.parent()]);
            if (branch[index] && items.contains(ChainCraftingPlan.itemChoice(node.item()))) return true;
        }
        return false;
    }
}
