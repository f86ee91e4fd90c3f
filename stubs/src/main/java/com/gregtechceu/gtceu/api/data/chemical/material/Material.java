// Stand-in for GTCEu's Material: a named material.
package com.gregtechceu.gtceu.api.data.chemical.material;

public class Material {
    public final String name;

    public Material(String name) {
        this.name = name;
    }
}
