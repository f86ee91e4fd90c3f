// Stand-in for GTCEu's ChemicalHelper: the item-to-material-entry registry and its lookup.
package com.gregtechceu.gtceu.api.data.chemical;

import com.gregtechceu.gtceu.api.data.chemical.material.stack.MaterialEntry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ItemLike;

public class ChemicalHelper {
    public static final Map<ItemLike, MaterialEntry> ITEM_MATERIAL_ENTRY = new HashMap<>();

    public static MaterialEntry getMaterialEntry(ItemLike item) {
        return item == null ? MaterialEntry.NULL_ENTRY : ITEM_MATERIAL_ENTRY.getOrDefault(item.m_5456_(), MaterialEntry.NULL_ENTRY);
    }
}
