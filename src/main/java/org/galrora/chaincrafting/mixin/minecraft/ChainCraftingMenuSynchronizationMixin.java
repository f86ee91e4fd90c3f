/*
 * For each slot, broadcastChanges is wrapped in stages that share per-menu fields.
 * galrora$observeSlot arms observation before the listener call. galrora$observeComparison records
 * both stacks when that call's match succeeds. galrora$synchronizeSlot then either skips the
 * remote sync, when the recorded instances are still in place, or runs it, during which
 * galrora$observeRemoteComparison may store the snapshot instance as the remote entry. The
 * listener call must come before the remote sync for the same slot, and each stage drops the
 * record when the slot ends or fails.
 */
package org.galrora.chaincrafting.mixin.minecraft;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.galrora.chaincrafting.common.crafting.ChainCraftingContext;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a menu skip resending slots that vanilla found unchanged, but only after
 * galrora$enableSynchronization. All state is per menu and lasts for one slot of broadcastChanges.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class ChainCraftingMenuSynchronizationMixin implements ChainCraftingContext.Synchronization {

    @Shadow
    @Final
    private NonNullList<ItemStack> f_38841_;

    @Shadow
    @Final
    private NonNullList<ItemStack> f_150394_;

    /**
     * Set only by galrora$enableSynchronization; nothing here resets it, so observation stays
     * armed for this menu from then on.
     */
    @Unique
    private boolean galrora$chainSynchronization;

    @Unique
    private boolean galrora$observingSlot;

    /**
     * Bumped by every observation step; if a wrapped call leaves it unchanged, no nested
     * observation ran on this menu in between.
     */
    @Unique
    private long galrora$observationSerial;

    /**
     * Instance passed as the first argument to the listener-side match that succeeded; it is
     * compared later by identity, not by content.
     */
    @Unique
    private ItemStack galrora$unchangedSnapshot;

    @Unique
    private ItemStack galrora$unchangedActual;

    @Override
    public void galrora$enableSynchronization() {
        this.galrora$chainSynchronization = true;
    }

    @WrapOperation(method = "broadcastChanges", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;triggerSlotListeners(ILnet/minecraft/world/item/ItemStack;Ljava/util/function/Supplier;)V"))
    private void galrora$observeSlot(AbstractContainerMenu menu, int index, ItemStack actual, Supplier<ItemStack> copy,
                                     Operation<Void> original) {
        // Clearing before each slot keeps a previous slot's record from being reused for this
        // index.
        this.galrora$unchangedSnapshot = null;
        this.galrora$unchangedActual = null;
        this.galrora$observingSlot = this.galrora$chainSynchronization;
        this.galrora$observationSerial += 1L;

        try {
            original.call(menu, index, actual, copy);
        } catch (RuntimeException | Error failure) {
            // On failure the record is dropped before rethrowing, so the next broadcast starts
            // clean.
            this.galrora$observingSlot = false;
            this.galrora$unchangedSnapshot = null;
            this.galrora$unchangedActual = null;
            throw failure;
        }
    }

    @WrapOperation(method = "triggerSlotListeners", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;matches(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean galrora$observeComparison(ItemStack before, ItemStack actual, Operation<Boolean> original) {
        boolean observing = this.galrora$observingSlot;
        // Cleared before the call, so a mismatch or a nested comparison leaves observation off.
        this.galrora$observingSlot = false;

        long serial = ++this.galrora$observationSerial;
        boolean unchanged = original.call(before, actual);
        // Example: the serial becomes 5 here; a nested comparison would push the field to 6,
        // failing this check so nothing is recorded.
        if (observing && unchanged && serial == this.galrora$observationSerial) {
            this.galrora$observingSlot = true;
            this.galrora$unchangedSnapshot = before;
            this.galrora$unchangedActual = actual;
        }
        return unchanged;
    }

    @WrapOperation(method = "synchronizeSlotToRemote", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;matches(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean galrora$observeRemoteComparison(ItemStack before, ItemStack actual, Operation<Boolean> original,
                                                    @Local(argsOnly = true) int index) {
        ItemStack local = this.galrora$unchangedSnapshot;
        ItemStack observed = this.galrora$unchangedActual;
        boolean observing = this.galrora$observingSlot;
        long serial = ++this.galrora$observationSerial;
        // Unlike the listener-side hook, this leaves galrora$observingSlot alone; the finally in
        // galrora$synchronizeSlot clears it.
        boolean unchanged = original.call(before, actual);

        // When every recorded instance still lines up, f_150394_ is made to share the snapshot
        // instance, so later broadcasts of an unchanged slot pass the identity check in
        // galrora$synchronizeSlot.
        if (observing && unchanged
                && serial == this.galrora$observationSerial
                && local != null
                && local == this.f_38841_.get(index)
                && before == this.f_150394_.get(index)
                && observed == actual) {
            this.f_150394_.set(index, local);
        }
        return unchanged;
    }

    @WrapOperation(method = "broadcastChanges", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;synchronizeSlotToRemote(ILnet/minecraft/world/item/ItemStack;Ljava/util/function/Supplier;)V"))
    private void galrora$synchronizeSlot(AbstractContainerMenu menu, int index, ItemStack actual,
                                         Supplier<ItemStack> copy, Operation<Void> original) {
        try {
            // The skip happens only when the remote entry is the very snapshot instance and the
            // slot stack is the same object that matched, so both are the instances already
            // compared as equal.
            if (this.galrora$observingSlot && this.galrora$unchangedSnapshot != null
                    && this.galrora$unchangedSnapshot == this.f_150394_.get(index)
                    && this.galrora$unchangedActual == actual) {
                return;
            }
            original.call(menu, index, actual, copy);
        } finally {
            this.galrora$observingSlot = false;
            this.galrora$unchangedSnapshot = null;
            this.galrora$unchangedActual = null;
        }
    }
}
