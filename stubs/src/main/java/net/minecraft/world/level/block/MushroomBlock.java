// Stand-in for Minecraft 1.20.1's MushroomBlock (only its class matters here).
package net.minecraft.world.level.block;

public class MushroomBlock extends Block {
}
