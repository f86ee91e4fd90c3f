// Stand-in for Minecraft 1.20.1's Player: inventory, open menu and the members this mod calls, doing the plain real thing.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory f_36093_ = new Inventory(this);
    protected final Abilities f_36077_ = new Abilities();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, UUID uuid) {
        super(level);
        m_20084_(uuid);
        this.f_36095_ = new InventoryMenu(f_36093_, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() {
        return f_36093_;
    }

    public Abilities m_150110_() {
        return f_36077_;
    }

    public boolean m_7500_() {
        return f_36077_.f_35937_;
    }

    /**
     * Spawns at y plus 1.3 with no pickup delay or motion, whereas Minecraft's Player drops from
     * eye height minus 0.3 with a 40-tick delay, and only ServerPlayer adds the entity to the
     * level.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean thrown) {
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.3, m_20189_(), stack);
        m_9236_().m_7967_(entity);
        return entity;
    }

    public void m_36220_(ResourceLocation stat) {
        m_36222_(stat, 1);
    }

    public void m_36222_(ResourceLocation stat, int amount) {
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }
}
