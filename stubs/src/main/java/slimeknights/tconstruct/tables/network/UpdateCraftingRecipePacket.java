// Stand-in for Tinkers' UpdateCraftingRecipePacket: tells a client which recipe the crafting station at a position uses.
package slimeknights.tconstruct.tables.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;

import slimeknights.tconstruct.tables.block.entity.table.CraftingStationBlockEntity;
import slimeknights.tconstruct.tables.menu.CraftingStationContainerMenu;

public record UpdateCraftingRecipePacket(BlockPos pos, ResourceLocation recipe) {
    public void encode(FriendlyByteBuf buffer) {
        CraftingStationContainerMenu.writePos(buffer, pos);
        buffer.m_130085_(recipe);
    }

    public static UpdateCraftingRecipePacket decode(FriendlyByteBuf buffer) {
        return new UpdateCraftingRecipePacket(CraftingStationContainerMenu.readPos(buffer), buffer.m_130281_());
    }

    public void handle() {
        var level = Minecraft.m_91087_().f_91073_;
        if (level != null && level.m_7702_(pos) instanceof CraftingStationBlockEntity tile)
            level.m_7465_().m_44043_(recipe).filter(CraftingRecipe.class::isInstance).ifPresent(found -> tile.updateRecipe((CraftingRecipe) found));
    }
}
