// Stand-in for GTCEu's FluidContainerIngredient: accepts containers holding enough of one fluid (Forge's "Fluid" item tag).
package com.gregtechceu.gtceu.api.recipe.ingredient;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class FluidContainerIngredient extends Ingredient {
    private final String fluidName;
    private final int amount;

    public FluidContainerIngredient(String fluidName, int amount) {
        super(Stream.empty());
        this.fluidName = fluidName;
        this.amount = amount;
    }

    @Override
    public boolean test(ItemStack stack) {
        // This stub decides only from the stack's "Fluid" NBT tag, while GTCEu reads the
        // container's contents through its Forge fluid-handler capability.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128425_("Fluid", 10)) return false;
        var fluid = stack.m_41783_().m_128469_("Fluid");
        return fluid.m_128461_("FluidName").equals(fluidName) && fluid.m_128451_("Amount") >= amount;
    }

    @Override
    public boolean m_43947_() {
        return false;
    }

    public ItemStack getExtractedStack(ItemStack input) {
        var output = input.m_255036_(1);
        if (!test(output)) return output;
        var fluid = output.m_41783_().m_128469_("Fluid");
        int left = fluid.m_128451_("Amount") - amount;
        if (left > 0) fluid.m_128405_("Amount", left);
        else output.m_41783_().m_128473_("Fluid");
        return output;
    }
}
