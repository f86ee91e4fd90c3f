// Stand-in for Minecraft 1.20.1's BuiltInRegistries: the item and enchantment registries, filled with the vanilla entries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedMappedRegistry<>("air", Registries.f_256913_);
    public static final Registry<Enchantment> f_256876_ = new MappedRegistry<>(Registries.f_256762_);

    static {
        // Loads the vanilla entries, as the game's bootstrap does.
        Item air = Items.f_41852_;
        Enchantment unbreaking = Enchantments.f_44986_;
    }

    private BuiltInRegistries() {
    }
}
