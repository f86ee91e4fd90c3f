// Stand-in for Minecraft 1.20.1's Entity (with Forge's getPersistentData): only the members this mod calls, doing the plain real thing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private Level f_19853_;
    private UUID f_19820_ = UUID.randomUUID();
    private double x, y, z;
    private boolean removed;
    private CompoundTag persistentData;

    protected Entity(Level level) {
        this.f_19853_ = level;
    }

    public Level m_9236_() {
        return f_19853_;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public boolean m_213877_() {
        return removed;
    }

    /**
     * Only sets a flag here, whereas Minecraft's discard records the DISCARDED removal reason and
     * tells the level callback that the entity is gone.
     */
    public void m_146870_() {
        removed = true;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
}
