// Stand-in for Minecraft 1.20.1's MobEffectInstance: the effect data saved in item tags (effect kept by its numeric id), doing the plain real thing.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;

public class MobEffectInstance {
    private final int f_19502_;
    private final int f_19503_;
    private final int f_19504_;
    private final boolean f_19506_;
    private final boolean f_19508_;
    private final boolean f_19509_;

    public MobEffectInstance(int effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.f_19502_ = effect;
        this.f_19503_ = duration;
        this.f_19504_ = amplifier;
        this.f_19506_ = ambient;
        this.f_19508_ = visible;
        this.f_19509_ = showIcon;
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128344_("Id", (byte) f_19502_);
        tag.m_128344_("Amplifier", (byte) f_19504_);
        tag.m_128405_("Duration", f_19503_);
        tag.m_128379_("Ambient", f_19506_);
        tag.m_128379_("ShowParticles", f_19508_);
        tag.m_128379_("ShowIcon", f_19509_);
        return tag;
    }

    /**
     * Only id 0 gives null here, whereas Minecraft's loader gives null for any id with no
     * registered effect and also reads a HiddenEffect tag, which is ignored here.
     */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        int id = tag.m_128445_("Id") & 255;
        if (id == 0) return null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        return new MobEffectInstance(id, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"), tag.m_128471_("Ambient"), visible, showIcon);
    }
}
