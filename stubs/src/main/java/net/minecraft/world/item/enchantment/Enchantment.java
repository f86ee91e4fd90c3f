// Stand-in for Minecraft 1.20.1's Enchantment: an enchantment type, identified by its registry id; curses say so.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
    public boolean m_6589_() {
        return false;
    }
}
