/*
 * Wraps one Storage Drawers drawer group found at a block position, reaching it only through
 * reflection. The reflected handles live in a static Api that is built on the first successful
 * find. Each instance maps every accessible drawer object to its 1-based position in the group's
 * current slot order. refresh rebuilds that map whenever the group hands back a different order
 * array. index and valid refresh first, while key reads the order from the last refresh.
 */
package org.galrora.chaincrafting.integration.storagedrawers;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

public final class DrawerCraftingSources {

    /**
     * Holds the capability object, then methods for getCapability, accessible slot order, drawer
     * by slot, item acceptance and group validity.
     */
    private record Api(Object capability, Method group, Method order, Method drawer, Method accepts, Method valid) {}

    private static Api api;
    private final Object group;
    private final Map<Object, Integer> indices = new IdentityHashMap<>();
    private int[] order;

    private DrawerCraftingSources(Object group) {
        this.group = group;
        refresh();
    }

    public static DrawerCraftingSources find(Level level, BlockPos pos) {
        if (!ModList.get().isLoaded("storagedrawers")) {
            return null;
        }
        try {
            if (api == null) {
                var capabilities = Class.forName("com.jaquadro.minecraft.storagedrawers.capabilities.Capabilities");
                var drawerGroup = Class.forName("com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup");
                var drawer = Class.forName("com.jaquadro.minecraft.storagedrawers.api.storage.IDrawer");
                var capability = capabilities.getField("DRAWER_GROUP").get(null);
                var getter = capabilities.getField("DRAWER_GROUP").getType().getMethod("getCapability", Level.class, BlockPos.class);
                api = new Api(capability, getter, drawerGroup.getMethod("getAccessibleDrawerSlots"),
                        drawerGroup.getMethod("getDrawer", int.class), drawer.getMethod("canItemBeStored", ItemStack.class),
                        drawerGroup.getMethod("isGroupValid"));
            }
            var group = api.group().invoke(api.capability(), level, pos);
            return group == null ? null : new DrawerCraftingSources(group);
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException ignored) {
            return null;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot read Storage Drawers public drawer-group API", error);
        }
    }

    private static Object call(Method method, Object receiver, Object... arguments) {
        try {
            return method.invoke(receiver, arguments);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot read Storage Drawers public drawer-group API", error);
        }
    }

    private void refresh() {
        var current = (int[]) call(api.order(), group);
        // The check compares array identity, not contents: the same instance means there is
        // nothing to rebuild.
        if (current == order) return;
        order = current;
        indices.clear();
        // The identity map keeps drawers distinct even if they compare equal. For example, order
        // [4, 0] maps getDrawer(4) to 1 and getDrawer(0) to 2.
        for (int i = 0; i < order.length; i++) indices.put(call(api.drawer(), group, order[i]), i + 1);
    }

    public Object key(int handlerIndex) {
        // handlerIndex is 1-based like index, and callers must pass at least 1; values above the
        // order length give null.
        return handlerIndex <= order.length ? call(api.drawer(), group, order[handlerIndex - 1]) : null;
    }

    public int index(Object key) {
        refresh();
        // Returns -1 for any drawer that is not in the current order.
        return indices.getOrDefault(key, -1);
    }

    public boolean accepts(Object key, ItemStack stack) {
        return (boolean) call(api.accepts(), key, stack);
    }

    public boolean valid() {
        refresh();
        return (boolean) call(api.valid(), group);
    }
}
