/*
 * Describes GregTech tools to the chain planner: how many crafts a stack is guaranteed to last,
 * what remains after one craft, and the broken stack that replaces it. predict returns the
 * unchanged single stack with unlimited uses for creative players and Unbreakable stacks.
 * Otherwise resources applies one craft's wear, discharging electric tools first, and switches to
 * the broken stack once damage would pass the limit. variant, repaired and acceptsForecast reset
 * damage, charge and the GT.Tool LastCraftingUse stamp, so stacks that differ only in these can be
 * compared.
 */
package org.galrora.chaincrafting.integration.gtceu;

import com.gregtechceu.gtceu.api.capability.GTCapabilityHelper;
import com.gregtechceu.gtceu.api.capability.IElectricItem;
import com.gregtechceu.gtceu.api.data.chemical.ChemicalHelper;
import com.gregtechceu.gtceu.api.data.tag.TagPrefix;
import com.gregtechceu.gtceu.api.item.IGTTool;
import com.gregtechceu.gtceu.api.item.capability.ElectricItem;
import com.gregtechceu.gtceu.config.ConfigHolder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

import org.galrora.chaincrafting.api.CraftingToolAdapter;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlanner;

/** Converts GregTech tool and electric-item crafting remainders into exact predictions. */
public final class GtToolAdapter implements CraftingToolAdapter {
    @Override
    public boolean supports(ItemStack item) {
        return item.m_41720_() instanceof IGTTool;
    }

    @Override
    public int guaranteedUses(ItemStack item) {
        var tool = (IGTTool) item.m_41720_();
        var wear = tool.getToolStats().getToolDamagePerCraft(item);
        // Zero or negative wear per craft, or the Unbreakable flag, means crafting never wears the
        // tool, reported as Integer.MAX_VALUE uses.
        if (wear <= 0 || item.m_41782_() && item.m_41783_().m_128471_("Unbreakable")) {
            return Integer.MAX_VALUE;
        }
        if (item.m_41773_() > item.m_41776_()) return 0;
        // The craft that brings damage exactly to the m_41776_ bound still counts: bound 100,
        // damage 90, wear 4 gives (100 - 90) / 4 + 1 = 3. Long arithmetic and the cap at MAX_VALUE
        // - 1 keep finite counts below the unlimited marker.
        return (int) Math.min(Integer.MAX_VALUE - 1L,
                ((long) item.m_41776_() - item.m_41773_()) / wear + 1L);
    }

    /**
     * Stacks carrying Unbreaking, and electric tools, have their use count flagged as
     * conservative.
     */
    @Override
    public boolean conservative(ItemStack item) {
        return item.getEnchantmentLevel(Enchantments.f_44986_) > 0
                || ((IGTTool) item.m_41720_()).isElectric();
    }

    @Override
    public ItemStack brokenStack(ItemStack item) {
        return ((IGTTool) item.m_41720_()).getToolStats().getBrokenStack();
    }

    @Override
    public Prediction predict(Context context, ItemStack input) {
        // A tool with no crafting remainder is used up and leaves nothing.
        if (!input.hasCraftingRemainingItem())
            return new Prediction(ItemStack.f_41583_, Use.CONSUMED);
        var tool = (IGTTool) input.m_41720_();
        var stack = input.m_255036_(1);
        var creative = context.player() != null && context.player().m_7500_();
        if (!creative
                && !(input.m_41782_() && input.m_41783_().m_128471_("Unbreakable"))) {
            var wear = tool.getToolStats().getToolDamagePerCraft(input);
            // The electric capability is only looked up when the craft actually costs wear;
            // otherwise resources receives null.
            var electric = tool.isElectric() && wear > 0
                    ? GTCapabilityHelper.getElectricItem(stack)
                    : null;
            return resources(input, stack, electric);
        }
        // For creative players or Unbreakable stacks, the single stack comes back unchanged with
        // unlimited, non-conservative uses.
        return new Prediction(stack,
                new Use("gt-default", Integer.MAX_VALUE, false));
    }

    private Prediction resources(ItemStack input, ItemStack stack,
            IElectricItem electric) {
        var tool = (IGTTool) input.m_41720_();
        var wear = tool.getToolStats().getToolDamagePerCraft(input);
        if (tool.isElectric() && wear > 0) {
            // Only the exact ElectricItem class is accepted; a missing or different capability
            // aborts planning with a tool_prediction failure.
            if (electric == null || electric.getClass() != ElectricItem.class) {
                throw new ChainCraftingPlanner.Failure("tool_prediction", input);
            }
            // Energy cost is wear times the configured multiplier, computed as a long (wear 2,
            // multiplier 50 gives 100). A negative result or one above int range fails instead of
            // being passed on.
            var cost = (long) wear
                    * ConfigHolder.INSTANCE.machines.energyUsageMultiplier;
            if (cost < 0 || cost > Integer.MAX_VALUE) {
                throw new ChainCraftingPlanner.Failure("tool_prediction", input);
            }
            electric.discharge(cost, tool.getElectricTier(), true, false, false);
        }
        // Negative wear counts as zero. Damage 98, wear 4 and bound 100 give 102, which exceeds
        // the bound, so a copy of the broken stack becomes the remainder.
        var nextDamage = (long) input.m_41773_() + Math.max(0, wear);
        if (nextDamage > input.m_41776_()) {
            stack = tool.getToolStats().getBrokenStack().m_41777_();
        } else {
            stack.m_41721_((int) nextDamage);
        }
        // The use count and conservative flag describe the input before this craft.
        return new Prediction(stack,
                new Use("gt-default", guaranteedUses(input), conservative(input)));
    }

    @Override
    public ItemStack variant(ItemStack input) {
        // Gives a normalised form with zero damage, zero Charge for electric tools that have a
        // tag, and no crafting-use stamp.
        var repaired = input.m_255036_(1);
        repaired.m_41721_(0);
        if (((IGTTool) input.m_41720_()).isElectric() && repaired.m_41782_()) {
            repaired.m_41783_().m_128356_("Charge", 0);
        }
        clearSoundStamp(repaired);
        return repaired;
    }

    @Override
    public ItemStack repaired(ItemStack input) {
        var repaired = input.m_255036_(1);
        repaired.m_41721_(0);
        return repaired;
    }

    @Override
    public boolean acceptsForecast(ItemStack actual, ItemStack forecast) {
        // Rejects the forecast when either stack is empty, m_41656_ fails, counts differ, the
        // actual stack is more worn than forecast, or it has no guaranteed uses left.
        if (actual.m_41619_() || forecast.m_41619_()
                || !ItemStack.m_41656_(actual, forecast)
                || actual.m_41613_() != forecast.m_41613_()
                || actual.m_41773_() > forecast.m_41773_()
                || guaranteedUses(actual) == 0) return false;
        var actualReference = actual.m_41777_();
        // The actual copy takes the forecast's damage, so a less worn actual stack still matches;
        // all other data must agree under m_41728_.
        actualReference.m_41721_(forecast.m_41773_());
        var forecastReference = forecast.m_41777_();
        // The last-crafting-use stamp is left out of the comparison.
        clearSoundStamp(actualReference);
        clearSoundStamp(forecastReference);
        return ItemStack.m_41728_(actualReference, forecastReference);
    }

    private static void clearSoundStamp(ItemStack stack) {
        // Acts only when GT.Tool is a compound (tag type 10). An emptied GT.Tool is removed, so a
        // stack that held only the stamp equals one with no GT.Tool at all.
        if (!stack.m_41782_() || !stack.m_41783_().m_128425_("GT.Tool", 10)) return;
        var toolTag = stack.m_41783_().m_128469_("GT.Tool");
        toolTag.m_128473_("LastCraftingUse");
        if (toolTag.m_128456_()) stack.m_41783_().m_128473_("GT.Tool");
    }

    public static boolean basicMaterial(ItemStack item) {
        var entry = ChemicalHelper.getMaterialEntry(item.m_41720_());
        // Items with no material entry, or an empty one, are not basic; otherwise only the seven
        // listed prefixes count.
        if (entry == null || entry.isEmpty()) return false;
        var prefix = entry.tagPrefix();
        return prefix == TagPrefix.ingot || prefix == TagPrefix.nugget
                || prefix == TagPrefix.block || prefix == TagPrefix.gem
                || prefix == TagPrefix.dust || prefix == TagPrefix.dustSmall
                || prefix == TagPrefix.dustTiny;
    }
}
