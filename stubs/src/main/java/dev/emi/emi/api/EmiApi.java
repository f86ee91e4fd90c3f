// Stand-in for EMI's EmiApi: only the members this mod calls; there is no EMI screen, so nothing is focused or hovered.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStackInteraction;

public class EmiApi {
    public static boolean isSearchFocused() {
        return false;
    }

    public static EmiStackInteraction getHoveredStack(int mouseX, int mouseY, boolean notClick) {
        return EmiStackInteraction.EMPTY;
    }
}
