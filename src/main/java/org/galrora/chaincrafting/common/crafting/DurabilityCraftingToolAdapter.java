/*
 * Models crafting wear as a fixed durability loss: each craft adds wear points of damage, and the
 * tool breaks once damage reaches m_41776_. Stacks whose tag has Unbreakable set stay undamaged
 * and report unlimited uses. The supports predicate chooses which stacks this applies to, and
 * forecasts are accepted through CraftingCompatibility.lessWear.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.galrora.chaincrafting.api.CraftingToolAdapter;

/** Vanilla/API durability adapter, including multi-point wear and unbreakable tools. */
public final class DurabilityCraftingToolAdapter implements CraftingToolAdapter {

    private final Predicate<ItemStack> supports;
    private final int wear;

    public DurabilityCraftingToolAdapter(Predicate<ItemStack> supports, int wear) {
        // A wear of 0 would divide by zero in guaranteedUses.
        if (wear < 1) throw new IllegalArgumentException("Crafting wear must be positive");
        this.supports = Objects.requireNonNull(supports);
        this.wear = wear;
    }

    @Override
    public boolean supports(ItemStack stack) {
        return supports.test(stack);
    }

    @Override
    public int guaranteedUses(ItemStack stack) {
        // Example: m_41776_ 250, damage 240, wear 3 gives (10 + 2) / 3 = 4 uses, matching
        // predict's damage steps 243, 246, 249 and then breaking at 252. Finite results are capped
        // at Integer.MAX_VALUE - 1, one below the unbreakable value.
        if (stack.m_41782_() && stack.m_41783_().m_128471_("Unbreakable")) return Integer.MAX_VALUE;
        // Remaining durability divided by wear, rounded up, and at least one use.
        return (int) Math.min(Integer.MAX_VALUE - 1L, Math.max(1L,
                ((long) stack.m_41776_() - stack.m_41773_() + wear - 1L) / wear));
    }

    @Override
    public Prediction predict(Context context, ItemStack input) {
        if (!input.hasCraftingRemainingItem())
            return new Prediction(ItemStack.f_41583_, Use.CONSUMED);
        var remainder = input.m_255036_(1);
        if (!input.m_41782_() || !input.m_41783_().m_128471_("Unbreakable")) {
            // The damage is computed as a long to avoid int overflow. Reaching m_41776_ exactly
            // breaks the tool: damage 247 plus wear 3 equals 250 of 250, which leaves an empty
            // remainder.
            long damage = (long) input.m_41773_() + wear;
            if (damage >= input.m_41776_()) remainder = ItemStack.f_41583_;
            else remainder.m_41721_((int) damage);
        }
        return new Prediction(remainder, new Use("vanilla-wear/" + wear, guaranteedUses(input), conservative(input)));
    }

    @Override
    public ItemStack variant(ItemStack stack) {
        var variant = stack.m_255036_(1);
        // The variant is a single item with damage reset to 0, and repaired returns the same
        // thing.
        variant.m_41721_(0);
        return variant;
    }

    @Override
    public ItemStack repaired(ItemStack stack) {
        return variant(stack);
    }

    @Override
    public boolean acceptsForecast(ItemStack actual, ItemStack forecast) {
        return CraftingCompatibility.lessWear(actual, forecast);
    }
}
