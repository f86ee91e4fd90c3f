// Stand-in for Minecraft 1.20.1's DefaultedRegistry: a registry answering a default entry for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation m_122315_();
}
