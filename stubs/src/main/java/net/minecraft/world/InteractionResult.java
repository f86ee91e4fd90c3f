// Stand-in for Minecraft 1.20.1's InteractionResult: only the members needed, doing the plain real thing.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS,
    FAIL
}
