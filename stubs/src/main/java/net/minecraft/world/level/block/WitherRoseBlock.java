// Stand-in for Minecraft 1.20.1's WitherRoseBlock: the wither rose flower.
package net.minecraft.world.level.block;

public class WitherRoseBlock extends FlowerBlock {
    public WitherRoseBlock(int effectId, String effect, int effectDuration) {
        super(effectId, effect, effectDuration);
    }
}
