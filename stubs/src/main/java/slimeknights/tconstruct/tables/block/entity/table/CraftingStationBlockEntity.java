// Stand-in for Tinkers' CraftingStationBlockEntity: a 3x3 crafting inventory that remembers its last recipe.
package slimeknights.tconstruct.tables.block.entity.table;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import slimeknights.tconstruct.common.network.TinkerNetwork;
import slimeknights.tconstruct.tables.TinkerTables;
import slimeknights.tconstruct.tables.block.entity.inventory.CraftingContainerWrapper;
import slimeknights.tconstruct.tables.network.UpdateCraftingRecipePacket;

public class CraftingStationBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);
    private CraftingRecipe lastRecipe;

    public CraftingStationBlockEntity(BlockPos pos, BlockState state) {
        super(TinkerTables.craftingStationTile, pos, state);
    }

    public void updateRecipe(CraftingRecipe recipe) {
        lastRecipe = recipe;
    }

    public void syncRecipe(Player player) {
        if (lastRecipe != null && player instanceof ServerPlayer server)
            TinkerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> server), new UpdateCraftingRecipePacket(f_58858_, lastRecipe.m_6423_()));
    }

    private CraftingRecipe currentRecipe(CraftingContainerWrapper grid) {
        if (f_58857_ == null) return null;
        // A client knows only the recipe its server sent.
        if (f_58857_.f_46443_) return lastRecipe != null && lastRecipe.m_5818_(grid, f_58857_) ? lastRecipe : null;
        if (lastRecipe == null || !lastRecipe.m_5818_(grid, f_58857_))
            lastRecipe = f_58857_.m_7465_().m_44015_(RecipeType.f_44107_, grid, f_58857_).orElse(null);
        return lastRecipe;
    }

    public ItemStack getResultForPlayer(Player player) {
        var grid = new CraftingContainerWrapper(this, 3, 3);
        var recipe = currentRecipe(grid);
        return recipe == null ? ItemStack.f_41583_ : recipe.m_5874_(grid, f_58857_.m_9598_());
    }

    public void takeResult(Player player) {
        var grid = new CraftingContainerWrapper(this, 3, 3);
        var recipe = currentRecipe(grid);
        if (recipe == null) return;
        // Unlike Tinkers' station, this stub fires no player crafting event and sets no crafting
        // player while the remainders are worked out.
        var remaining = recipe.m_7457_(grid);
        for (int slot = 0; slot < 9; slot++) {
            if (!items.get(slot).m_41619_()) m_7407_(slot, 1);
            var remainder = remaining.get(slot);
            if (remainder.m_41619_()) continue;
            var current = items.get(slot);
            if (current.m_41619_()) m_6836_(slot, remainder);
            else if (ItemStack.m_150942_(current, remainder)) current.m_41769_(remainder.m_41613_());
            else if (!player.m_150109_().m_36054_(remainder)) player.m_36176_(remainder, false);
        }
        m_6596_();
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return ContainerHelper.m_18969_(items, slot, amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public boolean m_6542_(Player player) {
        return !m_58901_() && (f_58857_ == null || f_58857_.m_7702_(f_58858_) == this) && player.m_20275_(
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        items.clear();
    }
}
