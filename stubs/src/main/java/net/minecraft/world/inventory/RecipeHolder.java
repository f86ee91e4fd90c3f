// Stand-in for Minecraft 1.20.1's RecipeHolder: only the members needed, doing the plain real thing.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public interface RecipeHolder {
    void m_6029_(Recipe<?> recipe);

    Recipe<?> m_7928_();

    default boolean m_40135_(Level level, ServerPlayer player, Recipe<?> recipe) {
        if (recipe.m_5598_() || !level.m_46469_().m_46207_(GameRules.f_46151_) || player.m_8952_().m_12709_(recipe)) {
            m_6029_(recipe);
            return true;
        }
        return false;
    }
}
