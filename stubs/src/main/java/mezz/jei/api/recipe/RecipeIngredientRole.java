// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeIngredientRole: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
