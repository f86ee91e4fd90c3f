// The host's start: boots the mod, builds a small world (a crafting table, a chest beside it, a player with items and
// a few recipes), has the player use the table, prints what opened on each side and what the screen shows, then
// shift-clicks a storage slot, crafts the sticks through the chain with EMI's fill button, clicks JEI's arrow and a
// "+", which fills the grid, and removes the chest.
package host;

import java.nio.file.Path;
import java.util.List;

import dev.emi.emi.api.recipe.EmiRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;

public final class Main {
    public static final BlockPos TABLE = new BlockPos(0, 64, 2);
    public static final BlockPos CHEST = new BlockPos(1, 64, 2);
    public static final Item LOG = item("oak_log"), PLANKS = item("oak_planks"), STICK = item("stick");

    private Main() {}

    private static Item item(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        Item known = BuiltInRegistries.f_257033_.m_7745_(id);
        return known != BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "air")) ? known
                : BuiltInRegistries.f_257033_.register(id, new Item(new Item.Properties()));
    }

    /** Logs to planks (shapeless) and planks to sticks (shaped, one above the other). */
    public static List<CraftingRecipe> recipes() {
        return List.of(
                new ShapelessRecipe(new ResourceLocation("minecraft", "oak_planks"), "planks", CraftingBookCategory.BUILDING,
                        new ItemStack(PLANKS, 4), NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(LOG))),
                new ShapedRecipe(new ResourceLocation("minecraft", "stick"), "sticks", CraftingBookCategory.MISC, 1, 2,
                        NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(PLANKS), Ingredient.m_43929_(PLANKS)),
                        new ItemStack(STICK, 4)));
    }

    /** A world with the table, and the chest beside it when chest is set, holding the given stacks. */
    public static Host world(Path gameDir, boolean chest, ItemStack... stored) {
        Host host = new Host(gameDir, recipes());
        host.level.m_46597_(TABLE, Blocks.f_50091_.m_49966_());
        if (chest) {
            host.level.m_46597_(CHEST, Blocks.f_50087_.m_49966_());
            Container container = (Container) host.level.m_7702_(CHEST);
            for (int i = 0; i < stored.length; i++) container.m_6836_(i, stored[i]);
        }
        return host;
    }

    public static void main(String[] arguments) {
        Host host = world(Path.of("run"), true, new ItemStack(LOG, 3), new ItemStack(PLANKS, 64), new ItemStack(STICK, 5));
        host.player.m_150109_().m_6836_(0, new ItemStack(PLANKS, 2));
        host.player.m_150109_().m_6836_(1, new ItemStack(LOG, 1));
        host.tick(2);
        System.out.println("Player uses the crafting table at " + TABLE + " with a chest at " + CHEST);
        host.use(TABLE);
        print(host);

        Slot first = host.clientPlayer.f_36096_.f_38839_.get(46);
        System.out.println("\nShift-click on the first storage slot (" + first.m_7993_() + ")");
        host.click(host.screenLeft() + first.f_40220_ + 8, host.screenTop() + first.f_40221_ + 8, 0, true);
        host.tick(2);
        System.out.println("chest slot 0 now: " + ((Container) host.level.m_7702_(CHEST)).m_8020_(0));
        System.out.println("player inventory: " + host.player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).toList());

        EmiRecipe sticks = Emi.recipe(new ResourceLocation("minecraft", "stick"));
        if (sticks != null) {
            System.out.println("\nEMI's recipe screen shows sticks; the fill button's tooltip, then a click on it");
            Emi.show(sticks);
            List<String> tooltip = List.of();
            boolean filled = false;
            for (int i = 0; i < 200 && !filled; i++) {
                host.tick();
                tooltip = Emi.tooltip(sticks);
                filled = Emi.fill(sticks, false);
            }
            System.out.println("tooltip: " + tooltip + ", filled: " + filled);
            Emi.show();
            host.tick(40);
            System.out.println("player inventory: " + host.player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).toList()
                    + ", chest slot 2: " + ((Container) host.level.m_7702_(CHEST)).m_8020_(2));
        }

        if (Jei.runtime != null) {
            // JEI's recipe screen on this 427x240 window: planks' layout first, sticks' second; "+" at x 259, y 79 and 143.
            System.out.println("\nJEI: a click on the crafting arrow (126 further right on this screen) opens its crafting recipes");
            host.click(host.screenLeft() + 126 + 100, host.screenTop() + 40, 0, false);
            host.tick(20);
            System.out.println("screen: " + name(host.minecraft.f_91080_) + "; \"+\" tooltips: planks " + tooltip(host, 259, 79)
                    + ", sticks " + tooltip(host, 259, 143));
            System.out.println("A click on planks' \"+\"" + (ModList.get().isLoaded("emi") ? " (EMI has the chain, so JEI fills the grid)" : ""));
            host.click(259, 79, 0, false);
            host.tick(20);
            System.out.println("screen: " + name(host.minecraft.f_91080_) + ", grid: " + host.player.f_36096_.f_38839_.subList(1, 10).stream()
                    .map(Slot::m_7993_).filter(s -> !s.m_41619_()).toList() + ", player inventory: "
                    + host.player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).toList());
        }

        System.out.println("\nThe chest is removed; the menu closes on the next tick");
        host.level.m_46597_(CHEST, Blocks.f_50016_.m_49966_());
        host.tick(2);
        System.out.println("server menu: " + name(host.player.f_36096_) + ", client screen: " + name(host.minecraft.f_91080_));
        host.stop();
    }

    private static void print(Host host) {
        AbstractContainerMenu menu = host.player.f_36096_;
        System.out.println("server menu: " + name(menu) + " with " + menu.f_38839_.size() + " slots");
        System.out.println("client menu: " + name(host.clientPlayer.f_36096_) + ", screen: " + name(host.minecraft.f_91080_));
        System.out.println("screen shows:");
        host.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text") || d.kind().equals("item"))
                .forEach(d -> System.out.println("  " + d));
    }

    private static String tooltip(Host host, int x, int y) {
        return host.render(x, y).drawn.stream().filter(d -> d.kind().equals("tooltip")).map(d -> d.detail()).findFirst().orElse("none");
    }

    private static String name(Object value) {
        return value == null ? "none" : value.getClass().getSimpleName();
    }
}
