// Stand-in for EMI's FillRecipeC2SPacket: the server clears the crafting slots and fills them from the source slots.
package dev.emi.emi.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Runs only when the sync id matches. Crafting-slot items the player may take form a pool that is
 * used before the other source slots. A short or refused stack goes to the inventory, and a short
 * one ends the fill. Leftovers in the pool go there too.
 */
public record FillRecipeC2SPacket(int syncId, List<Integer> slots, List<Integer> crafting, List<ItemStack> stacks) {
    public void apply(Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != syncId || crafting.size() < stacks.size()) return;
        List<ItemStack> rubble = new ArrayList<>();
        for (int index : crafting) {
            Slot slot = menu.m_38853_(index);
            if (slot.m_6657_() && slot.m_8010_(player)) rubble.add(slot.m_6201_(slot.m_7993_().m_41613_()));
        }
        try {
            for (int i = 0; i < stacks.size(); i++) {
                ItemStack wanted = stacks.get(i);
                if (wanted.m_41619_()) continue;
                int got = 0;
                for (ItemStack left : rubble) {
                    if (!ItemStack.m_150942_(left, wanted)) continue;
                    int take = Math.min(wanted.m_41613_() - got, left.m_41613_());
                    left.m_41774_(take);
                    got += take;
                }
                for (int index : slots) {
                    Slot slot = menu.m_38853_(index);
                    if (got < wanted.m_41613_() && !crafting.contains(index) && slot.m_8010_(player) && ItemStack.m_150942_(slot.m_7993_(), wanted))
                        got += slot.m_6201_(wanted.m_41613_() - got).m_41613_();
                }
                ItemStack stack = wanted.m_255036_(got);
                Slot target = menu.m_38853_(crafting.get(i));
                if (got < wanted.m_41613_() || !target.m_5857_(stack)) {
                    if (got > 0) player.m_150109_().m_150079_(stack);
                    if (got < wanted.m_41613_()) return;
                } else target.m_5852_(stack);
            }
        } finally {
            for (ItemStack left : rubble) if (!left.m_41619_()) player.m_150109_().m_150079_(left);
        }
    }
}
