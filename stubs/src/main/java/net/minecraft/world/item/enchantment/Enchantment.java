// Stand-in for Minecraft 1.20.1's Enchantment: an enchantment type, identified by its registry id.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
}
