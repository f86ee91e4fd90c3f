// Stand-in for Minecraft 1.20.1's ResultContainer: only the members this mod calls, doing the plain real thing.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

public class ResultContainer implements Container, RecipeHolder {
    private final NonNullList<ItemStack> f_40141_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private Recipe<?> f_40142_;

    @Override
    public int m_6643_() {
        return 1;
    }

    @Override
    public boolean m_7983_() {
        return f_40141_.get(0).m_41619_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return f_40141_.get(0);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return ContainerHelper.m_18966_(f_40141_, 0);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(f_40141_, 0);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        f_40141_.set(0, stack);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        f_40141_.set(0, ItemStack.f_41583_);
    }

    @Override
    public void m_6029_(Recipe<?> recipe) {
        f_40142_ = recipe;
    }

    @Override
    public Recipe<?> m_7928_() {
        return f_40142_;
    }
}
