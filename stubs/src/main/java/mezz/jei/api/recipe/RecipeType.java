// Stand-in for JEI 15 (Minecraft 1.20.1)'s RecipeType: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public final class RecipeType<T> {
    private final ResourceLocation uid;

    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(nameSpace, path), recipeClass);
    }

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeType<?> type && uid.equals(type.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
