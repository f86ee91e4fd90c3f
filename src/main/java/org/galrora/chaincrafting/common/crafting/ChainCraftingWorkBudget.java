/*
 * Shares one time budget across the work in a server tick: the first call for each new tick event
 * sets a deadline four milliseconds ahead, and slice caps each step at one millisecond.
 */
package org.galrora.chaincrafting.common.crafting;

import net.minecraftforge.event.TickEvent;

final class ChainCraftingWorkBudget {

    private static TickEvent.ServerTickEvent tick;
    private static long deadline;

    private ChainCraftingWorkBudget() {}

    static long deadline(TickEvent.ServerTickEvent event) {
        if (tick != event) {
            tick = event;
            deadline = System.nanoTime() + 4_000_000L;
        }
        return deadline;
    }

    static long slice(long deadline) {
        return Math.min(deadline, System.nanoTime() + 1_000_000L);
    }

    /**
     * Forgets the tick so the next deadline call starts a fresh budget.
     */
    static void clear() {
        tick = null;
    }
}
