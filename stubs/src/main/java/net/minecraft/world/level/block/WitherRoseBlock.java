// Stand-in for Minecraft 1.20.1's WitherRoseBlock (the mod only checks the class).
package net.minecraft.world.level.block;

public class WitherRoseBlock extends FlowerBlock {
}
