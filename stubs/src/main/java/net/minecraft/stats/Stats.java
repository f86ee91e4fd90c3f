// Stand-in for Minecraft 1.20.1's Stats: the custom statistic ids this mod awards.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final ResourceLocation f_12967_ = new ResourceLocation("interact_with_crafting_table");
}
