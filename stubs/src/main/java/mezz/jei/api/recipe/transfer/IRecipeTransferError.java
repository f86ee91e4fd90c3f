// Stand-in for JEI 15 (Minecraft 1.20.1)'s IRecipeTransferError: only the members this mod calls, doing the plain real thing.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.builder.ITooltipBuilder;

public interface IRecipeTransferError {
    enum Type {
        INTERNAL, USER_FACING, COSMETIC;

        public boolean allowsTransfer() {
            return this == COSMETIC;
        }
    }

    Type getType();

    default int getButtonHighlightColor() {
        return 0x80FFA500;
    }

    default int getMissingCountHint() {
        return 0;
    }

    default void getTooltip(ITooltipBuilder tooltip) {
    }
}
