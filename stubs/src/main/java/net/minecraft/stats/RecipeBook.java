// Stand-in for Minecraft 1.20.1's RecipeBook: the ids of the recipes a player has unlocked.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeBook {
    protected final Set<ResourceLocation> f_12680_ = new HashSet<>();

    public void m_12700_(Recipe<?> recipe) {
        f_12680_.add(recipe.m_6423_());
    }

    public boolean m_12709_(Recipe<?> recipe) {
        return recipe != null && f_12680_.contains(recipe.m_6423_());
    }
}
