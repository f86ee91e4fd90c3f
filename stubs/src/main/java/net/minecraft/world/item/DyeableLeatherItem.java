// Stand-in for Minecraft 1.20.1's DyeableLeatherItem: items whose color lives in display.color, and vanilla's dye mixing.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
    default boolean m_41113_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return display != null && display.m_128425_("color", 99);
    }

    default int m_41121_(ItemStack stack) {
        return m_41113_(stack) ? stack.m_41737_("display").m_128451_("color") : 10511680;
    }

    default void m_41123_(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        if (display != null && display.m_128441_("color")) display.m_128473_("color");
    }

    default void m_41115_(ItemStack stack, int color) {
        stack.m_41698_("display").m_128405_("color", color);
    }

    static ItemStack m_41118_(ItemStack stack, List<DyeItem> dyes) {
        if (!(stack.m_41720_() instanceof DyeableLeatherItem dyeable)) return ItemStack.f_41583_;
        ItemStack result = stack.m_255036_(1);
        int[] sum = new int[3];
        int brightness = 0, count = 0;
        if (dyeable.m_41113_(stack)) {
            int color = dyeable.m_41121_(result);
            float r = (color >> 16 & 255) / 255.0F, g = (color >> 8 & 255) / 255.0F, b = (color & 255) / 255.0F;
            brightness = (int) (brightness + Math.max(r, Math.max(g, b)) * 255.0F);
            sum[0] = (int) (sum[0] + r * 255.0F);
            sum[1] = (int) (sum[1] + g * 255.0F);
            sum[2] = (int) (sum[2] + b * 255.0F);
            count++;
        }
        for (DyeItem dye : dyes) {
            float[] diffuse = dye.m_41089_().m_41068_();
            int r = (int) (diffuse[0] * 255.0F), g = (int) (diffuse[1] * 255.0F), b = (int) (diffuse[2] * 255.0F);
            brightness += Math.max(r, Math.max(g, b));
            sum[0] += r;
            sum[1] += g;
            sum[2] += b;
            count++;
        }
        int r = sum[0] / count, g = sum[1] / count, b = sum[2] / count;
        float average = (float) brightness / (float) count;
        float max = Math.max(r, Math.max(g, b));
        r = (int) (r * average / max);
        g = (int) (g * average / max);
        b = (int) (b * average / max);
        dyeable.m_41115_(result, (r << 16) + (g << 8) + b);
        return result;
    }
}
