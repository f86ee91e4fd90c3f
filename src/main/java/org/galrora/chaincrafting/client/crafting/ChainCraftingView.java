/*
 * Merges a material allocation report into a plan analysis and tests plan nodes for completion.
 * allocated rebuilds each node with the report's required and allocated counts and copies the
 * analysis fields unchanged. satisfied then decides whether a node needs no more crafting.
 */
package org.galrora.chaincrafting.client.crafting;

import java.util.ArrayList;
import java.util.List;

import org.galrora.chaincrafting.common.crafting.ChainCraftingMaterials;
import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;

public final class ChainCraftingView {

    private ChainCraftingView() {
    }

    /**
     * Nodes without an allocation are kept as they are. When stock covers a positive requirement,
     * missing and batches become 0. For example, required 4 and stock 5 clears both, while stock 3
     * keeps the node's own values.
     */
    public static ChainCraftingPlan.Analysis allocated(
            ChainCraftingPlan.Analysis current,
            ChainCraftingMaterials.Report materials
    ) {
        List<ChainCraftingPlan.Node> nodes = new ArrayList<>();
        for (ChainCraftingPlan.Node node : current.nodes()) {
            ChainCraftingMaterials.Allocation use = materials.allocation(node.key());
            boolean stocked = use != null
                    && use.required() > 0
                    && use.stock() >= use.required();
            nodes.add(use == null
                    ? node
                    : new ChainCraftingPlan.Node(
                    node.id(),
                    node.parent(),
                    node.slot(),
                    node.parentRecipe(),
                    node.key(),
                    node.item(),
                    use.required(),
                    use.allocated(),
                    node.produced(),
                    stocked ? 0 : node.missing(),
                    stocked ? 0 : node.batches(),
                    node.recipe(),
                    node.reason(),
                    node.tool()));
        }
        return new ChainCraftingPlan.Analysis(
                current.target(),
                current.goal(),
                current.have(),
                current.batches(),
                current.ready(),
                current.reason(),
                nodes,
                current.shortages());
    }

    /**
     * Tool nodes need just one available item, others the full required count. For example, a tool
     * with required 4 passes with available 1.
     */
    public static boolean satisfied(ChainCraftingPlan.Node node) {
        return node.required() > 0
                && node.batches() == 0
                && node.missing() == 0
                && node.available() >= (node.tool() ? 1 : node.required());
    }
}
