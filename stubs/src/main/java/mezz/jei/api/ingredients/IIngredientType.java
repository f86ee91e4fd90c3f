// Stand-in for JEI 15 (Minecraft 1.20.1)'s IIngredientType: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
