/*
 * Serializes the crafting network messages to and from a FriendlyByteBuf. Each write method has a
 * matching read that takes the same fields in the same order, so changing one side without the
 * other breaks decoding. Every list count is read back through ChainCraftingCosts.number with a
 * limit, such as 32 layouts, the visible recipe cap or 576 availability rows. Nested parts such as
 * policies, layouts, trees and material reports are delegated to their own write and read methods.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class ChainCraftingViewerPackets {

    private ChainCraftingViewerPackets() {}

    public static void writeViewerQuantity(ChainCraftingNetwork.ViewerQuantityRequest message, FriendlyByteBuf buffer) {
        var request = message.request();
        // Field order must match readViewerQuantity: menu, nonce, recipe, policy, then amount.
        buffer.m_130130_(request.menu());
        buffer.m_130130_(request.nonce());
        buffer.m_130085_(request.recipe());
        request.options().writePolicy(buffer);
        buffer.m_130130_(message.amount());
    }

    public static ChainCraftingNetwork.ViewerQuantityRequest readViewerQuantity(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads run in wire order; the
        // false argument is not sent and is always false after decoding.
        var request = new ChainCraftingNetwork.ViewerCraftRequest(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130281_(), false, ChainCraftingPlan.Options.readPolicy(buffer));
        return new ChainCraftingNetwork.ViewerQuantityRequest(request, buffer.m_130242_());
    }

    public static void writeNativeQuantity(ChainCraftingNetwork.NativeQuantityRequest message, FriendlyByteBuf buffer) {
        // A native quantity request is a full native craft encoding followed by the amount.
        writeNativeCraft(message.request(), buffer);
        buffer.m_130130_(message.amount());
    }

    public static ChainCraftingNetwork.NativeQuantityRequest readNativeQuantity(FriendlyByteBuf buffer) {
        // The craft is decoded before the amount, matching the write order.
        return new ChainCraftingNetwork.NativeQuantityRequest(readNativeCraft(buffer), buffer.m_130242_());
    }

    public static void writeNativeLayouts(ChainCraftingNetwork.NativeLayoutsRequest message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.menu());
        buffer.m_130130_(message.layouts().size());
        message.layouts().forEach(layout -> layout.write(buffer));
    }

    public static ChainCraftingNetwork.NativeLayoutsRequest readNativeLayouts(FriendlyByteBuf buffer) {
        var menu = buffer.m_130242_();
        // A count above 32 is handled by ChainCraftingCosts.number before any layout is read.
        var count = ChainCraftingCosts.number(buffer, 32);
        var layouts = new ArrayList<NativeCraftingLayout>();
        for (var index = 0; index < count; index++) layouts.add(NativeCraftingLayout.read(buffer));
        return new ChainCraftingNetwork.NativeLayoutsRequest(menu, layouts);
    }

    public static void writeNativeCraft(ChainCraftingNetwork.NativeCraftRequest message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.menu());
        buffer.m_130130_(message.nonce());
        message.layout().write(buffer);
        buffer.writeBoolean(message.maximum());
        message.options().writePolicy(buffer);
    }

    public static ChainCraftingNetwork.NativeCraftRequest readNativeCraft(FriendlyByteBuf buffer) {
        // Reads menu, nonce, layout, maximum flag and policy in argument order, mirroring
        // writeNativeCraft.
        return new ChainCraftingNetwork.NativeCraftRequest(buffer.m_130242_(), buffer.m_130242_(), NativeCraftingLayout.read(buffer),
                buffer.readBoolean(), ChainCraftingPlan.Options.readPolicy(buffer));
    }

    public static void writeViewerRequest(ChainCraftingNetwork.ViewerRequest message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.menu());
        buffer.m_130130_(message.nonce());
        buffer.m_130055_(message.root());
        message.options().writePolicy(buffer);
        // The recipe count comes first so the reader knows how many ids follow.
        buffer.m_130130_(message.recipes().size());
        message.recipes().forEach(buffer::m_130085_);
    }

    /**
     * A plain viewer request carries at most 32 recipes; the package overload takes other limits.
     */
    public static ChainCraftingNetwork.ViewerRequest readViewerRequest(FriendlyByteBuf buffer) {
        return readViewerRequest(buffer, ChainCraftingViewer.MAX_VISIBLE_RECIPES);
    }

    /**
     * The recipe limit is checked on the count before the loop, so an oversized count does not
     * drive the allocation.
     */
    static ChainCraftingNetwork.ViewerRequest readViewerRequest(FriendlyByteBuf buffer, int recipeLimit) {
        var menu = buffer.m_130242_();
        var nonce = buffer.m_130242_();
        var root = buffer.m_130267_();
        var options = ChainCraftingPlan.Options.readPolicy(buffer);
        var count = ChainCraftingCosts.number(buffer, recipeLimit);
        var recipes = new ArrayList<ResourceLocation>();
        for (var index = 0; index < count; index++) recipes.add(buffer.m_130281_());
        // The recipe list is copied into an immutable list.
        return new ChainCraftingNetwork.ViewerRequest(menu, nonce, root, options, List.copyOf(recipes));
    }

    public static void writeViewerResult(ChainCraftingNetwork.ViewerResult result, FriendlyByteBuf buffer) {
        buffer.m_130130_(result.menu());
        buffer.m_130130_(result.nonce());
        // The flag says whether tree, current and materials follow; without a tree none of them is
        // written.
        buffer.writeBoolean(result.tree() != null);
        if (result.tree() != null) {
            result.tree().write(buffer);
            result.current().write(buffer);
            result.materials().write(buffer);
        }
        buffer.m_130130_(result.available().size());
        for (var state : result.available()) {
            // The string caps of 64 and 32 here must match the caps used when reading.
            buffer.m_130072_(state.key(), 64);
            buffer.writeBoolean(state.ready());
            buffer.m_130072_(state.reason(), 32);
            buffer.m_130055_(state.detail());
            buffer.m_130130_(state.missing());
            buffer.m_130130_(state.available());
            buffer.m_130130_(state.required());
        }
        buffer.writeBoolean(result.finished());
    }

    public static ChainCraftingNetwork.ViewerResult readViewerResult(FriendlyByteBuf buffer) {
        var menu = buffer.m_130242_();
        var nonce = buffer.m_130242_();
        ChainCraftingPlan.Analysis tree = null;
        ChainCraftingPlan.Analysis current = null;
        ChainCraftingMaterials.Report materials = null;
        if (buffer.readBoolean()) {
            tree = ChainCraftingPlan.Analysis.read(buffer);
            current = ChainCraftingPlan.Analysis.read(buffer);
            materials = ChainCraftingMaterials.Report.read(buffer);
        }
        // At most 576 availability rows are accepted.
        var count = ChainCraftingCosts.number(buffer, 576);
        var available = new ArrayList<ChainCraftingViewer.Availability>();
        for (var index = 0; index < count; index++) {
            // Arguments are read left to right: key, ready, reason, detail, then missing,
            // available and required, each with no upper cap.
            available.add(new ChainCraftingViewer.Availability(buffer.m_130136_(64), buffer.readBoolean(), buffer.m_130136_(32),
                    buffer.m_130267_(), ChainCraftingCosts.number(buffer, Integer.MAX_VALUE),
                    ChainCraftingCosts.number(buffer, Integer.MAX_VALUE), ChainCraftingCosts.number(buffer, Integer.MAX_VALUE)));
        }
        // The finished flag is the last field on the wire.
        return new ChainCraftingNetwork.ViewerResult(menu, nonce, tree, current, materials, List.copyOf(available), buffer.readBoolean());
    }
}
