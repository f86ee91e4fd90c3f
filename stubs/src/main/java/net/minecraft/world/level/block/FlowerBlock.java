// Stand-in for Minecraft 1.20.1's FlowerBlock (the mod only checks the class).
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
}
