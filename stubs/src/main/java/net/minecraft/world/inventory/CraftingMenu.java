// Stand-in for Minecraft 1.20.1's CraftingMenu: 3x3 grid, result slot and shift-click routing, doing the plain real thing.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends RecipeBookMenu<CraftingContainer> {
    private final CraftingContainer f_39348_ = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer f_39349_ = new ResultContainer();
    private final ContainerLevelAccess f_39350_;
    private final Player f_39351_;

    public CraftingMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.f_39287_);
    }

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.f_39968_, id);
        this.f_39350_ = access;
        this.f_39351_ = inventory.f_35978_;
        m_38897_(new ResultSlot(inventory.f_35978_, f_39348_, f_39349_, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) m_38897_(new Slot(f_39348_, col + row * 3, 30 + col * 18, 17 + row * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    protected static void m_150546_(AbstractContainerMenu menu, Level level, Player player, CraftingContainer grid, ResultContainer result) {
        if (level.f_46443_) return;
        ServerPlayer serverPlayer = (ServerPlayer) player;
        ItemStack output = ItemStack.f_41583_;
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level);
        if (recipe.isPresent() && result.m_40135_(level, serverPlayer, recipe.get())) {
            // Unlike the game's CraftingMenu, this stub puts the assembled result in the slot
            // without first checking that the item is enabled by the level's feature flags.
            output = recipe.get().m_5874_(grid, level.m_9598_());
        }
        result.m_6836_(0, output);
        menu.m_150404_(0, output);
        // Vanilla sends a ClientboundContainerSetSlotPacket here; the player's synchronizer carries the same change.
        serverPlayer.f_143379_.m_142074_(menu, 0, output);
    }

    @Override
    public void m_6199_(Container container) {
        f_39350_.m_39292_((level, pos) -> m_150546_(this, level, f_39351_, f_39348_, f_39349_));
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        f_39350_.m_39292_((level, pos) -> m_150411_(player, f_39348_));
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(f_39350_, player, Blocks.f_50091_);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index == 0) {
            // When the result slot is shift-clicked, the game first calls onCraftedBy on the
            // result item through the level access; this stub leaves that call out.
            if (!m_38903_(stack, 10, 46, true)) return ItemStack.f_41583_;
            slot.m_40234_(stack, original);
        } else if (index >= 10 && index < 46) {
            if (!m_38903_(stack, 1, 10, false) && (index < 37 ? !m_38903_(stack, 37, 46, false) : !m_38903_(stack, 10, 37, false))) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 10, 46, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        if (index == 0) player.m_36176_(stack, false);
        return original;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != f_39349_ && super.m_5882_(stack, slot);
    }
}
