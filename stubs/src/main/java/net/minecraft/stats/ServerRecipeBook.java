// Stand-in for Minecraft 1.20.1's ServerRecipeBook: a server player's recipe book (unlock syncing not modelled).
package net.minecraft.stats;

public class ServerRecipeBook extends RecipeBook {
}
