// Stand-in for Minecraft 1.20.1's Potion: a potion type, identified here by its registry name.
package net.minecraft.world.item.alchemy;

import net.minecraft.resources.ResourceLocation;

public class Potion {
    final String name;

    public Potion(String name) {
        this.name = name;
    }

    public static Potion m_43489_(String name) {
        ResourceLocation id = name == null ? null : ResourceLocation.m_135820_(name);
        return new Potion(id == null ? "minecraft:empty" : id.toString());
    }

    public boolean equals(Object o) {
        return o instanceof Potion p && p.name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
