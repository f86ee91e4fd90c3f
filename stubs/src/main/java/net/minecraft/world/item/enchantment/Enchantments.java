// Stand-in for Minecraft 1.20.1's Enchantments: the vanilla enchantments this mod names, registered under their ids.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Enchantments {
    public static final Enchantment f_44986_ = Registry.m_122961_(BuiltInRegistries.f_256876_, "unbreaking", new Enchantment() {
    });

    private Enchantments() {
    }
}
