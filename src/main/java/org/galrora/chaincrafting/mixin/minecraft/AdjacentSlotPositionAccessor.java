/*
 * Exposes a setter for Slot's final x field, with @Mutable lifting the final, so a slot can be
 * moved horizontally after construction.
 */
package org.galrora.chaincrafting.mixin.minecraft;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface AdjacentSlotPositionAccessor {

    @Mutable
    @Accessor("x")
    void galrora$setX(int x);
}
