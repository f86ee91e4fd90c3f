// Stand-in for Minecraft 1.20.1's ResultSlot: only the members needed, doing the plain real thing (taking consumes the grid).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class ResultSlot extends Slot {
    private final CraftingContainer f_40162_;
    private final Player f_40163_;
    private int f_40164_;

    public ResultSlot(Player player, CraftingContainer grid, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.f_40163_ = player;
        this.f_40162_ = grid;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack m_6201_(int amount) {
        if (m_6657_()) f_40164_ += Math.min(amount, m_7993_().m_41613_());
        return super.m_6201_(amount);
    }

    @Override
    protected void m_7169_(ItemStack stack, int amount) {
        f_40164_ += amount;
        m_5845_(stack);
    }

    @Override
    protected void m_6405_(int amount) {
        f_40164_ += amount;
    }

    @Override
    protected void m_5845_(ItemStack stack) {
        // In this stub the count is only reset; the game's ResultSlot first calls onCraftedBy with
        // that count and awards the used recipes.
        f_40164_ = 0;
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        m_5845_(stack);
        NonNullList<ItemStack> remaining = player.m_9236_().m_7465_().m_44069_(RecipeType.f_44107_, f_40162_, player.m_9236_());
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack current = f_40162_.m_8020_(i);
            ItemStack rest = remaining.get(i);
            if (!current.m_41619_()) {
                f_40162_.m_7407_(i, 1);
                current = f_40162_.m_8020_(i);
            }
            if (rest.m_41619_()) continue;
            if (current.m_41619_()) {
                f_40162_.m_6836_(i, rest);
            } else if (ItemStack.m_150942_(current, rest)) {
                rest.m_41769_(current.m_41613_());
                f_40162_.m_6836_(i, rest);
            } else if (!f_40163_.m_150109_().m_36054_(rest)) {
                f_40163_.m_36176_(rest, false);
            }
        }
    }
}
