// Stand-in for GTCEu's TagPrefix: named material forms, only the ones this mod compares against.
package com.gregtechceu.gtceu.api.data.tag;

public class TagPrefix {
    public static final TagPrefix ingot = new TagPrefix("ingot"), nugget = new TagPrefix("nugget"),
            block = new TagPrefix("block"), gem = new TagPrefix("gem"), dust = new TagPrefix("dust"),
            dustSmall = new TagPrefix("dustSmall"), dustTiny = new TagPrefix("dustTiny");
    public final String name;

    public TagPrefix(String name) {
        this.name = name;
    }
}
