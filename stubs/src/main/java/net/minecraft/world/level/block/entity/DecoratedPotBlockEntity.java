// Stand-in for Minecraft 1.20.1's DecoratedPotBlockEntity: only its Decorations record, which this mod reads.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class DecoratedPotBlockEntity {
    public record Decorations(Item f_283886_, Item f_283809_, Item f_283873_, Item f_283810_) {
        public static final Decorations f_283770_ = new Decorations(Items.f_42460_, Items.f_42460_, Items.f_42460_, Items.f_42460_);

        public static Decorations m_284207_(CompoundTag tag) {
            if (tag == null || !tag.m_128425_("sherds", 9)) return f_283770_;
            ListTag sherds = tag.m_128437_("sherds", 8);
            return new Decorations(item(sherds, 0), item(sherds, 1), item(sherds, 2), item(sherds, 3));
        }

        private static Item item(ListTag sherds, int index) {
            return index < sherds.size() ? BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(sherds.m_128778_(index))) : Items.f_42460_;
        }
    }
}
