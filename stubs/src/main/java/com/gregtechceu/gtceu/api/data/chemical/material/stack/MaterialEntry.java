// Stand-in for GTCEu's MaterialEntry: a tag prefix paired with a material.
package com.gregtechceu.gtceu.api.data.chemical.material.stack;

import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import com.gregtechceu.gtceu.api.data.tag.TagPrefix;

public record MaterialEntry(TagPrefix tagPrefix, Material material) {
    public static final MaterialEntry NULL_ENTRY = new MaterialEntry(null, null);

    public boolean isEmpty() {
        return tagPrefix == null || material == null;
    }
}
