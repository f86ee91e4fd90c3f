// Stand-in for Minecraft 1.20.1's CompoundContainer (a double chest): only the members needed, doing the plain real thing.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * m_7013_ is not overridden here, so every slot of the pair accepts any stack, whereas Minecraft's
 * CompoundContainer asks the half that holds the slot.
 */
public class CompoundContainer implements Container {
    private final Container f_18910_;
    private final Container f_18911_;

    public CompoundContainer(Container first, Container second) {
        this.f_18910_ = first;
        this.f_18911_ = second;
    }

    private Container part(int slot) {
        return slot >= f_18910_.m_6643_() ? f_18911_ : f_18910_;
    }

    private int local(int slot) {
        return slot >= f_18910_.m_6643_() ? slot - f_18910_.m_6643_() : slot;
    }

    @Override
    public int m_6643_() {
        return f_18910_.m_6643_() + f_18911_.m_6643_();
    }

    @Override
    public boolean m_7983_() {
        return f_18910_.m_7983_() && f_18911_.m_7983_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return part(slot).m_8020_(local(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return part(slot).m_7407_(local(slot), amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return part(slot).m_8016_(local(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        part(slot).m_6836_(local(slot), stack);
    }

    @Override
    public int m_6893_() {
        return f_18910_.m_6893_();
    }

    @Override
    public void m_6596_() {
        f_18910_.m_6596_();
        f_18911_.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_18910_.m_6542_(player) && f_18911_.m_6542_(player);
    }

    @Override
    public void m_6211_() {
        f_18910_.m_6211_();
        f_18911_.m_6211_();
    }
}
