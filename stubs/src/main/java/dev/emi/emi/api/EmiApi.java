// Stand-in for EMI's EmiApi: only the members this mod calls; EMI's screen shows just the favorites panel, 18 px cells down the left edge.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;

public class EmiApi {
    public static boolean isSearchFocused() {
        return false;
    }

    public static EmiStackInteraction getHoveredStack(int mouseX, int mouseY, boolean notClick) {
        int cell = mouseY / 18;
        if (mouseX < 0 || mouseX >= 18 || mouseY < 0 || cell >= EmiFavorites.favorites.size()) return EmiStackInteraction.EMPTY;
        EmiFavorite favorite = EmiFavorites.favorites.get(cell);
        return new EmiStackInteraction(favorite, favorite.getRecipe(), true);
    }
}
