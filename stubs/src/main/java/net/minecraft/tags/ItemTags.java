// Stand-in for Minecraft 1.20.1's ItemTags: the item tag keys this mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> f_13145_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("small_flowers"));

    private ItemTags() {
    }
}
