// Stand-in for Minecraft 1.20.1's Registry: ids to values and back, plus item-style tags bound by the host (bindTag).
package net.minecraft.core;

import java.util.Collection;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    T register(ResourceLocation id, T value);

    void bindTag(TagKey<T> tag, Collection<? extends T> values);

    Stream<T> tagValues(TagKey<T> tag);

    default boolean isInTag(TagKey<T> tag, T value) {
        return tagValues(tag).anyMatch(entry -> entry == value);
    }

    default Stream<T> m_123024_() {
        return StreamSupport.stream(spliterator(), false);
    }

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }
}
