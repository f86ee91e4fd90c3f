// Stand-in for Minecraft 1.20.1's PotionUtils: reads and writes a stack's Potion and CustomPotionEffects tags.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Any parseable id gives a Potion here, registered or not. Vanilla's registry lookup gives
        // the empty potion for an unknown id.
        return Potion.m_43489_(tag == null ? null : tag.m_128461_("Potion"));
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        if (potion.name.equals("minecraft:empty")) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", potion.name);
        return stack;
    }

    public static List<MobEffectInstance> m_43571_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>();
        if (stack.m_41783_() != null)
            for (Tag entry : stack.m_41783_().m_128437_("CustomPotionEffects", Tag.TAG_COMPOUND)) {
                MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) entry);
                if (effect != null) effects.add(effect);
            }
        return effects;
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : effects) list.add(effect.m_19555_(new CompoundTag()));
            stack.m_41784_().m_128365_("CustomPotionEffects", list);
        }
        return stack;
    }
}
