/*
 * Applies the steps at the front of a queue in batches that share one recipe, up to 64 steps per
 * call, and stops early at the deadline or at the first step that does not return CONTINUE.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.Deque;
import java.util.function.LongSupplier;

import net.minecraft.resources.ResourceLocation;

final class ChainCraftingBatch {

    static final int MAX_BATCHES = 64;

    enum Progress {
        CONTINUE,
        DEFER,
        REPLAN,
        COMPLETE
    }

    @FunctionalInterface
    interface Application {
        Progress apply(ChainCraftingPlanner.Step step);
    }

    private ChainCraftingBatch() {
    }

    /**
     * An empty queue gives CONTINUE. A DEFER step is put back at the front so it is retried first
     * next time. For example, 100 steps of one recipe apply 64 and return CONTINUE with 36 left.
     */
    static Progress execute(Deque<ChainCraftingPlanner.Step> steps, long deadline, LongSupplier clock, Application application) {
        if (steps.isEmpty()) return Progress.CONTINUE;
        ResourceLocation recipe = steps.peekFirst().recipe();
        for (int count = 0; count < MAX_BATCHES && !steps.isEmpty() &&
            recipe.equals(steps.peekFirst().recipe()) && clock.getAsLong() < deadline; count++) {
            ChainCraftingPlanner.Step step = steps.removeFirst();
            Progress progress = application.apply(step);
            if (progress == Progress.DEFER) steps.addFirst(step);
            if (progress != Progress.CONTINUE) return progress;
        }
        return Progress.CONTINUE;
    }
}
