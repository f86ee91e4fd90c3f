// Stand-in for Minecraft 1.20.1's MappedRegistry: an insertion-ordered id<->value registry with host-bound tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    /**
     * The game's registry refuses writes once it is frozen after bootstrap, but this one never
     * freezes and accepts entries at any time.
     */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id) || ids.containsKey(value)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public synchronized ResourceLocation m_7981_(T value) {
        return ids.get(value);
    }

    public synchronized T m_7745_(ResourceLocation id) {
        return byId.get(id);
    }

    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.computeIfAbsent(tag, ignored -> new LinkedHashSet<>()).addAll(values);
    }

    public synchronized Stream<T> tagValues(TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).stream().toList().stream();
    }

    public synchronized Iterator<T> iterator() {
        return byId.values().stream().toList().iterator();
    }
}
