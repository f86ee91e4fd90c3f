// Stand-in for Minecraft 1.20.1's FlowerBlock: a flower with the effect it gives suspicious stew (MobEffect kept by numeric id and name).
package net.minecraft.world.level.block;

import net.minecraft.nbt.CompoundTag;

public class FlowerBlock extends Block {
    private final int effectId;
    private final String effect;
    private final int effectDuration;

    public FlowerBlock(int effectId, String effect, int effectDuration) {
        this.effectId = effectId;
        this.effect = effect;
        this.effectDuration = effectDuration;
    }

    // The stew's Effects entry as (Forge's) SuspiciousStewItem.saveMobEffect writes it.
    public CompoundTag suspiciousEffect() {
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("EffectId", effectId);
        entry.m_128359_("forge:effect_id", "minecraft:" + effect);
        entry.m_128405_("EffectDuration", effectDuration);
        return entry;
    }
}
