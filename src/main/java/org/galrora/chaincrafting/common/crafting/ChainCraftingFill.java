/*
 * Plans a batched fill of a 3x3 crafting grid so that a run of identical chain steps can share one
 * placement. prepare checks the first step's inputs against the slots and stock and works out how
 * many crafts the limits allow. It then extends the batch through matching suffix steps, leaving
 * grid as the stacks to place and remaining as the crafts left. matches verifies a placement,
 * after predicts the grid after one craft, and reconcile adopts the actual slots when they are
 * wear-compatible with such a prediction.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class ChainCraftingFill {

    final List<ItemStack> grid;
    int remaining;

    private ChainCraftingFill(List<ItemStack> grid, int remaining) {
        this.grid = grid;
        this.remaining = remaining;
    }

    static ChainCraftingFill prepare(
            ChainCraftingPlanner.Step first,
            List<ItemStack> inputs,
            Deque<ChainCraftingPlanner.Step> suffix,
            List<Slot> slots,
            ChainCraftingPlanner.Stock stock) {
        // An input is reusable when m_41741_ is 1 and it comes back as a single remainder matching
        // it under ItemStack.m_41656_; it is placed once for the whole batch.
        boolean[] reusable = new boolean[9];
        int maximum = 64;
        for (int index = 0; index < 9; index++) {
            ItemStack input = inputs.get(index);
            ItemStack remainder = first.remaining().get(index);
            if (input.m_41619_()) {
                continue;
            }
            if (input.m_41613_() != 1 || !slots.get(index).m_5857_(input) || slots.get(index).m_5866_(input) < 1) {
                throw new ChainCraftingPlanner.Failure("changed", input);
            }
            reusable[index] = input.m_41741_() == 1
                    && remainder.m_41613_() == 1
                    && ItemStack.m_41656_(input, remainder);
            // A leftover that is not the same tool would share the slot with the next input, so
            // the batch is limited to one craft.
            if (!remainder.m_41619_() && !reusable[index]) {
                maximum = 1;
            }
            if (!reusable[index]) {
                maximum = Math.min(maximum, Math.min(input.m_41741_(), slots.get(index).m_5866_(input)));
            }
        }
        boolean[] counted = new boolean[9];
        // Equal inputs are grouped so stock is checked once per distinct stack: each reusable slot
        // keeps one item, and consumed slots share the rest. Example: 7 in stock, 1 kept and 3
        // consumed slots allow (7 - 1) / 3 = 2 crafts.
        for (int index = 0; index < 9; index++) {
            ItemStack input = inputs.get(index);
            if (input.m_41619_() || counted[index]) {
                continue;
            }
            int consumed = 0;
            int kept = 0;
            for (int other = 0; other < 9; other++) {
                if (ItemStack.m_150942_(input, inputs.get(other))) {
                    counted[other] = true;
                    if (reusable[other]) {
                        kept++;
                    } else {
                        consumed++;
                    }
                }
            }
            int available = stock.count(item -> ItemStack.m_150942_(item, input));
            if (available < kept) {
                throw new ChainCraftingPlanner.Failure("changed", input);
            }
            if (consumed > 0) {
                maximum = Math.min(maximum, (available - kept) / consumed);
            }
        }
        if (maximum < 1) {
            throw new ChainCraftingPlanner.Failure("changed", first.output());
        }
        int length = 1;
        ChainCraftingPlanner.Step previous = first;
        // A following step joins only while under maximum with the same recipe and output.
        // Reusable slots must receive the previous remainder, and consumed slots the original
        // input with no remainder.
        for (ChainCraftingPlanner.Step step : suffix) {
            if (length >= maximum
                    || !first.recipe().equals(step.recipe())
                    || !ItemStack.m_41728_(first.output(), step.output())) {
                break;
            }
            boolean compatible = true;
            for (int index = 0; index < 9; index++) {
                ItemStack requested = step.grid().get(index);
                if (reusable[index]) {
                    ItemStack remainder = previous.remaining().get(index);
                    if (remainder.m_41619_()
                            || !ChainCraftingPlanner.toolWearCompatible(remainder, requested)
                            || !step.remaining().get(index).m_41619_() && !ItemStack.m_41656_(
                                    requested,
                                    step.remaining().get(index))) {
                        compatible = false;
                    }
                } else if (!ItemStack.m_41728_(inputs.get(index), requested)
                        || !step.remaining().get(index).m_41619_()) {
                    compatible = false;
                }
            }
            if (!compatible) {
                break;
            }
            length++;
            previous = step;
        }
        List<ItemStack> grid = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            // The counts passed are 0 for empty slots, 1 for reusable ones and length for consumed
            // ones.
            grid.add(inputs.get(index).m_255036_(inputs.get(index).m_41619_() ? 0 : reusable[index] ? 1 : length));
        }
        return new ChainCraftingFill(grid, length);
    }

    boolean matches(List<Slot> slots) {
        for (int index = 0; index < 9; index++) {
            if (!ItemStack.m_41728_(this.grid.get(index), slots.get(index).m_7993_())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each slot loses one, then the step's remainder fills an emptied slot or adds to an equal
     * stack; any other remainder throws. Example: a consumed stack of 3 becomes 2.
     */
    List<ItemStack> after(ChainCraftingPlanner.Step step) {
        List<ItemStack> result = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            ItemStack input = this.grid.get(index);
            ItemStack remainder = step.remaining().get(index);
            ItemStack next = input.m_255036_(Math.max(0, input.m_41613_() - 1));
            if (!remainder.m_41619_()) {
                if (next.m_41619_()) {
                    next = remainder.m_41777_();
                } else if (ItemStack.m_150942_(next, remainder)) {
                    next.m_41769_(remainder.m_41613_());
                } else {
                    throw new ChainCraftingPlanner.Failure("changed", remainder);
                }
            }
            result.add(next);
        }
        return result;
    }

    /**
     * Every slot is checked before any is copied, so a mismatch returns false and leaves grid and
     * remaining untouched.
     */
    boolean reconcile(List<Slot> slots, List<ItemStack> expected) {
        for (int index = 0; index < 9; index++) {
            if (!ChainCraftingPlanner.toolWearCompatible(slots.get(index).m_7993_(), expected.get(index))) {
                return false;
            }
        }
        for (int index = 0; index < 9; index++) {
            this.grid.set(index, slots.get(index).m_7993_().m_41777_());
        }
        this.remaining--;
        return true;
    }
}
