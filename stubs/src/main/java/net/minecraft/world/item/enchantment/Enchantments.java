// Stand-in for Minecraft 1.20.1's Enchantments: the vanilla enchantments this mod and the stand-ins name, registered under their ids.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Enchantments {
    public static final Enchantment f_44975_ = register("binding_curse", true);
    public static final Enchantment f_44986_ = register("unbreaking", false);
    public static final Enchantment f_44963_ = register("vanishing_curse", true);

    private Enchantments() {
    }

    private static Enchantment register(String id, boolean curse) {
        return Registry.m_122961_(BuiltInRegistries.f_256876_, id, new Enchantment() {
            public boolean m_6589_() {
                return curse;
            }
        });
    }
}
