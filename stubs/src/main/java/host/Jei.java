// The host's JEI: what JEI does for the mod at run time. It calls the JEI plugins (JEI's own vanilla plugin and the ones
// found by @JeiPlugin) to register gui and transfer handlers, starts a runtime when the client has its recipes and stops
// it on logout, shows the recipe screen (crafting layouts with "+" and bookmark buttons), lays out and draws the bookmark
// overlay, and takes the user's clicks and keys through Forge's screen events as JEI does. Its basic transfer handler
// moves the recipe's items from the handler's inventory slots into its grid on the server, through JEI's own channel.
// It keeps the bookmarks in the config folder (jei/bookmarks.ini), as JEI does across runtimes and starts.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiKeyMapping;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;
import mezz.jei.common.gui.JeiTooltip;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.MouseUtil;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.transfer.RecipeTransferService;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.bookmarks.IBookmark;
import mezz.jei.gui.bookmarks.IngredientBookmark;
import mezz.jei.gui.bookmarks.RecipeBookmark;
import mezz.jei.gui.elements.IconButton;
import mezz.jei.gui.input.handlers.BookmarkInputHandler;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.gui.overlay.ingredients.IngredientGrid;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;
import mezz.jei.gui.overlay.ingredients.IngredientListSlot;
import mezz.jei.gui.recipes.RecipeBookmarkButtonController;
import mezz.jei.gui.recipes.RecipeGuiLayouts;
import mezz.jei.gui.recipes.RecipeLayoutWithButtons;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.lwjgl.glfw.GLFW;

/**
 * Only part of JEI is imitated here: a single crafting category, item ingredients only, a bookmark
 * panel with no ingredient list beside it, and a bookmark key fixed to A. JEI itself covers every
 * registered category and ingredient type, shows its ingredient list next to the bookmarks, and
 * lets the user rebind its keys.
 */
public final class Jei {
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final List<Map.Entry<Class<?>, IGuiContainerHandler<?>>> GUI_HANDLERS = new ArrayList<>();
    private static final List<IRecipeTransferInfo<?, ?>> TRANSFERS = new ArrayList<>();
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("jei", "channel"), () -> "1", v -> true, v -> true);
    private static final IRecipeTransferError NO_HANDLER = () -> IRecipeTransferError.Type.INTERNAL;
    private static final Keys KEYS = new Keys();
    /** The runtime while a world is joined (from the client's recipes to logout), else null. */
    public static Runtime runtime;

    private Jei() {
    }

    /** JEI's start-up: the plugins register their handlers, and JEI listens to the game's screen events. */
    static void load() {
        PLUGINS.add(new VanillaPlugin());
        for (Object plugin : Host.JEI_PLUGINS) PLUGINS.add((IModPlugin) plugin);
        IGuiHandlerRegistration guis = new IGuiHandlerRegistration() {
            @Override
            public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> screen, int x, int y, int width, int height, RecipeType<?>... types) {
                addGuiContainerHandler(screen, new IGuiContainerHandler<T>() {
                    @Override
                    public List<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double mouseX, double mouseY) {
                        return List.of(IGuiClickableArea.createBasic(x, y, width, height, types));
                    }
                });
            }

            @Override
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screen, IGuiContainerHandler<T> handler) {
                GUI_HANDLERS.add(Map.entry(screen, handler));
            }
        };
        IRecipeTransferRegistration transfers = new IRecipeTransferRegistration() {
            @Override
            public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
                TRANSFERS.add(info);
            }
        };
        for (IModPlugin plugin : PLUGINS) {
            plugin.registerGuiHandlers(guis);
            plugin.registerRecipeTransferHandlers(transfers);
        }
        Internal.setKeyMappings(KEYS);
        CHANNEL.messageBuilder(Move.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder(Move::write).decoder(Move::read)
                .consumerMainThread((move, context) -> move.apply(context.get().getSender())).add();
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, RecipesUpdatedEvent.class, event -> start());
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class, event -> stop());
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            if (runtime != null && event.phase == TickEvent.Phase.START) runtime.tick();
        });
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Render.Post.class, event -> {
            if (runtime != null) runtime.render(event.getScreen(), event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        });
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.MouseButtonPressed.Pre.class, event -> {
            if (runtime != null && runtime.click(event.getScreen(), event.getMouseX(), event.getMouseY(), event.getButton())) event.setCanceled(true);
        });
        Host.FORGE_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.KeyPressed.Pre.class, event -> {
            if (runtime != null && runtime.key(event.getScreen(), event.getKeyCode())) event.setCanceled(true);
        });
    }

    /** JEI (re)starts once the client has received the recipes, and tells the plugins. */
    private static void start() {
        stop();
        runtime = new Runtime();
        runtime.bookmarks.setFromConfigFile(loadBookmarks(runtime));
        for (IModPlugin plugin : PLUGINS) plugin.onRuntimeAvailable(runtime);
    }

    private static Path bookmarksFile() {
        return FMLPaths.CONFIGDIR.get().resolve("jei/bookmarks.ini");
    }

    /** One bookmark a line: a recipe ("R:" and its id) or an item ("T:" and its tags). */
    private static void saveBookmarks(List<IBookmark> bookmarks) {
        List<String> lines = new ArrayList<>();
        // Only crafting-recipe bookmarks and item bookmarks are written, so any other bookmark is
        // lost on save. JEI also saves bookmarks of other recipe categories and of other
        // ingredient types, such as fluids.
        for (IBookmark bookmark : bookmarks) {
            if (bookmark instanceof RecipeBookmark<?, ?> recipe && recipe.getRecipe() instanceof CraftingRecipe crafting) lines.add("R:" + crafting.m_6423_());
            else bookmark.getElement().getTypedIngredient().getItemStack().ifPresent(stack -> lines.add("T:" + stack.m_41739_(new CompoundTag())));
        }
        try {
            Files.createDirectories(bookmarksFile().getParent());
            Files.write(bookmarksFile(), lines);
        } catch (IOException exception) {
            // A failed write throws here, while JEI logs the failure and keeps running.
            throw new UncheckedIOException(exception);
        }
    }

    private static List<IBookmark> loadBookmarks(Runtime runtime) {
        List<IBookmark> bookmarks = new ArrayList<>();
        try {
            if (!Files.isRegularFile(bookmarksFile())) return bookmarks;
            for (String line : Files.readAllLines(bookmarksFile())) {
                if (line.startsWith("R:")) Minecraft.m_91087_().f_91073_.m_7465_().m_44043_(new ResourceLocation(line.substring(2)))
                        .filter(recipe -> recipe instanceof CraftingRecipe).map(recipe -> (CraftingRecipe) recipe)
                        .ifPresent(recipe -> bookmarks.add(new RecipeBookmark<>(recipe, item(Recipes.result(recipe)))));
                else if (line.startsWith("T:")) bookmarks.add(IngredientBookmark.create(item(ItemStack.m_41712_(TagParser.m_129359_(line.substring(2)))), runtime));
            }
        } catch (IOException | CommandSyntaxException exception) {
            // A file that can't be read, or a line that can't be parsed, throws and stops the
            // runtime start. JEI logs such failures and keeps the bookmarks it could read.
            throw new IllegalStateException("JEI could not read its bookmarks", exception);
        }
        return bookmarks;
    }

    private static void stop() {
        if (runtime == null) return;
        runtime = null;
        for (IModPlugin plugin : PLUGINS) plugin.onRuntimeUnavailable();
    }

    /** The bookmark key (A); the JEI mappings the mod reads through Internal. */
    private static final class Keys implements IInternalKeyMappings, IJeiKeyMapping {
        @Override
        public IJeiKeyMapping getBookmark() {
            return this;
        }

        @Override
        public boolean isActiveAndMatches(InputConstants.Key key) {
            // Only the A key matches, with no check of whether the mapping is active in the
            // current context. JEI's bookmark key is a real key mapping that the user can rebind.
            return key == InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_A);
        }

        @Override
        public Component getTranslatedKeyMessage() {
            return Component.m_237113_("A");
        }
    }

    private record Typed<T>(IIngredientType<T> getType, T getIngredient) implements ITypedIngredient<T> {
    }

    private record Focus<V>(ITypedIngredient<V> getTypedValue, RecipeIngredientRole getRole) implements IFocus<V> {
    }

    private static ITypedIngredient<?> item(ItemStack stack) {
        return new Typed<>(VanillaTypes.ITEM_STACK, stack);
    }

    /** A text icon for a button. */
    private record Label(String text) implements IDrawable {
        @Override
        public int getWidth() {
            return Minecraft.m_91087_().f_91062_.m_92895_(text);
        }

        @Override
        public int getHeight() {
            return 8;
        }

        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, 0xFFFFFFFF, false);
        }
    }

    /** JEI's runtime: the bookmark list and overlay, the recipe screen, ingredients, focuses and transfer handlers. */
    public static final class Runtime implements IJeiRuntime, IIngredientManager, IJeiHelpers, IFocusFactory, IIngredientListOverlay,
            IRecipeTransferManager {
        public final BookmarkList bookmarks = new BookmarkList(this, Jei::saveBookmarks);
        private final IngredientGridWithNavigation contents = new IngredientGridWithNavigation(new IngredientGrid(), bookmarks::getElements);
        public final BookmarkOverlay overlay = new BookmarkOverlay(bookmarks, contents);
        private final BookmarkInputHandler bookmarkInput = new BookmarkInputHandler(overlay, bookmarks);
        public final Recipes recipes = new Recipes(this);
        private final RecipeTransferService transfer = new RecipeTransferService(this);
        private ImmutableRect2i placed;

        @Override
        public IRecipesGui getRecipesGui() {
            return recipes;
        }

        @Override
        public IIngredientListOverlay getIngredientListOverlay() {
            return this;
        }

        @Override
        public IBookmarkOverlay getBookmarkOverlay() {
            return overlay;
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            return this;
        }

        @Override
        public IIngredientManager getIngredientManager() {
            return this;
        }

        @Override
        public IFocusFactory getFocusFactory() {
            return this;
        }

        @Override
        public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
            return new Focus<>(new Typed<>(type, ingredient), role);
        }

        @Override
        public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> type) {
            return ingredient -> ingredient instanceof ItemStack stack ? stack.m_41786_().getString() : String.valueOf(ingredient);
        }

        @Override
        public <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> type) {
            return (graphics, ingredient) -> {
                if (ingredient instanceof ItemStack stack) graphics.m_280480_(stack, 0, 0);
            };
        }

        @Override
        public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> type, V ingredient) {
            return ingredient == null || ingredient instanceof ItemStack stack && stack.m_41619_() ? Optional.empty() : Optional.of(new Typed<>(type, ingredient));
        }

        // The host shows no ingredient list panel, only bookmarks.
        @Override
        public boolean hasKeyboardFocus() {
            // JEI answers true while its search field is being typed in, but here the answer is
            // always false.
            return false;
        }

        @Override
        public <T> T getIngredientUnderMouse(IIngredientType<T> type) {
            // JEI returns the ingredient hovered in its list, whereas here every type gives null.
            return null;
        }

        /** A registered transfer for exactly this menu class, menu type and recipe type, run by JEI's basic handler. */
        @Override
        @SuppressWarnings("unchecked")
        public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(C menu, IRecipeCategory<R> category) {
            for (IRecipeTransferInfo<?, ?> info : TRANSFERS) {
                if (info.getContainerClass() == menu.getClass() && info.getRecipeType().equals(category.getRecipeType())
                        && info.getMenuType().map(type -> type == menu.m_6772_()).orElse(true))
                    return Optional.of(new Basic<>((IRecipeTransferInfo<C, R>) info));
            }
            return Optional.empty();
        }

        /** JEI's overlays show beside container screens and its own recipe screen. */
        private boolean shows(Screen screen) {
            return screen instanceof AbstractContainerScreen<?> || screen == recipes;
        }

        /** Lays the bookmarks out in the room left of the screen's panel, when that room changes or the overlay was hidden. */
        private void place(Screen screen) {
            int left = screen instanceof AbstractContainerScreen<?> container ? container.getGuiLeft() : recipes.left();
            ImmutableRect2i area = new ImmutableRect2i(2, 2, Math.max(0, left - 4), Math.max(0, screen.f_96544_ - 4));
            if (area.equals(placed)) return;
            placed = area;
            contents.updateBounds(area, Set.of());
        }

        private void tick() {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (shows(screen)) place(screen);
            else placed = null;
            if (screen == recipes) recipes.tick();
        }

        private void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
            if (!shows(screen)) return;
            place(screen);
            contents.draw(graphics);
            overlay.getIngredientUnderMouse(mouseX, mouseY).findFirst().ifPresent(slot -> {
                JeiTooltip tooltip = new JeiTooltip();
                slot.getElement().getTooltip(tooltip);
                tooltip.draw(graphics, mouseX, mouseY);
            });
        }

        /** A click on a bookmark goes to its element (a plain one shows its recipes); on a container, to the recipe areas. */
        private boolean click(Screen screen, double x, double y, int button) {
            if (!shows(screen)) return false;
            place(screen);
            Optional<IngredientListSlot> slot = overlay.getIngredientUnderMouse(x, y).findFirst();
            if (slot.isPresent()) {
                if (!slot.get().getElement().handleClick(new UserInput(InputConstants.Type.MOUSE.m_84895_(button), x, y, false), KEYS)
                        && button == 0) slot.get().getElement().getTypedIngredient().getItemStack()
                        .ifPresent(stack -> recipes.show(List.of(createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack))));
                return true;
            }
            if (!(screen instanceof AbstractContainerScreen<?> container) || button != 0) return false;
            double guiX = x - container.getGuiLeft(), guiY = y - container.getGuiTop();
            for (Map.Entry<Class<?>, IGuiContainerHandler<?>> entry : GUI_HANDLERS) {
                if (!entry.getKey().isInstance(screen)) continue;
                for (IGuiClickableArea area : areas(entry.getValue(), container, guiX, guiY)) {
                    if (inside(area.getArea(), guiX, guiY)) {
                        area.onClick(this, recipes);
                        return true;
                    }
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private static <T extends AbstractContainerScreen<?>> Iterable<IGuiClickableArea> areas(IGuiContainerHandler<T> handler, AbstractContainerScreen<?> screen, double x, double y) {
            return handler.getGuiClickableAreas((T) screen, x, y);
        }

        /** A key goes to JEI's bookmark handler, at the mouse position; the overlay follows a change of the list. */
        private boolean key(Screen screen, int keyCode) {
            if (!shows(screen)) return false;
            place(screen);
            UserInput input = new UserInput(InputConstants.Type.KEYSYM.m_84895_(keyCode), MouseUtil.getX(), MouseUtil.getY(), false);
            if (bookmarkInput.handleUserInput(screen, input, KEYS).isEmpty()) return false;
            contents.updateLayout(false);
            return true;
        }
    }

    private static boolean inside(Rect2i area, double x, double y) {
        return x >= area.m_110085_() && y >= area.m_110086_() && x < area.m_110085_() + area.m_110090_() && y < area.m_110086_() + area.m_110091_();
    }

    /** JEI's recipe screen for the crafting category: one layout per recipe, each with its "+" and bookmark buttons. */
    public static final class Recipes extends Screen implements IRecipesGui {
        private static final int WIDTH = 176;
        private final Runtime runtime;
        private final RecipeGuiLayouts layouts = new RecipeGuiLayouts();
        private final List<Layout> shown = new ArrayList<>();
        private Screen parent;

        private Recipes(Runtime runtime) {
            super(Component.m_237113_("Recipes"));
            this.runtime = runtime;
        }

        private int left() {
            return (f_96543_ - WIDTH) / 2;
        }

        /** The recipes that make the focused items, from the client's crafting recipes. */
        @Override
        public void show(List<IFocus<?>> focuses) {
            // Only crafting recipes whose result matches an output focus are listed. JEI also
            // searches its other categories, and for an input focus it lists the recipes that use
            // the item.
            open(crafting().filter(recipe -> focuses.stream().anyMatch(focus -> focus.getRole() == RecipeIngredientRole.OUTPUT
                    && focus.getTypedValue().getItemStack().filter(item -> item.m_150930_(result(recipe).m_41720_())).isPresent())).toList());
        }

        @Override
        public void showTypes(List<RecipeType<?>> types) {
            // Any requested type other than crafting is ignored, so no screen opens for it. JEI
            // opens the recipes of each requested category.
            if (types.contains(RecipeTypes.CRAFTING)) open(crafting().toList());
        }

        private static Stream<CraftingRecipe> crafting() {
            return Minecraft.m_91087_().f_91073_.m_7465_().m_44013_(net.minecraft.world.item.crafting.RecipeType.f_44107_).stream();
        }

        private static ItemStack result(CraftingRecipe recipe) {
            return recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_());
        }

        private void open(List<CraftingRecipe> recipes) {
            if (recipes.isEmpty()) return;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ != this) parent = minecraft.f_91080_;
            shown.clear();
            List<RecipeLayoutWithButtons<?>> entries = new ArrayList<>();
            for (CraftingRecipe recipe : recipes) {
                Layout layout = new Layout(recipe);
                shown.add(layout);
                entries.add(new RecipeLayoutWithButtons<>(layout, List.of(layout.transfer, layout.bookmark)));
            }
            layouts.setRecipeLayoutsWithButtons(entries);
            minecraft.m_91152_(this);
        }

        @Override
        protected void m_7856_() {
            // Every recipe gets its own row 64 pixels below the previous one, all on a single
            // page, so rows beyond the screen height land off screen. JEI splits a category's
            // recipes into pages that fit the screen.
            for (int i = 0; i < shown.size(); i++) shown.get(i).rect = new Rect2i(left() + 10, 32 + i * 64, 116, 54);
        }

        /** Screen tick: JEI ticks its layouts, whose buttons check the transfer for the parent's menu. */
        private void tick() {
            layouts.tick(Minecraft.m_91087_().f_91074_.f_36096_);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(left(), 10, left() + WIDTH, f_96544_ - 10, 0xFFC6C6C6);
            graphics.m_280056_(f_96547_, "Crafting", left() + 8, 16, 0xFF404040, false);
            layouts.draw(graphics, mouseX, mouseY);
            for (Layout layout : shown) {
                layout.transfer.draw(graphics);
                layout.bookmark.draw(graphics);
            }
            layouts.drawTooltips(graphics, mouseX, mouseY);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            UserInput input = new UserInput(InputConstants.Type.MOUSE.m_84895_(button), mouseX, mouseY, false);
            for (Layout layout : List.copyOf(shown)) {
                for (IconButton control : List.of(layout.transfer, layout.bookmark)) {
                    if (control.isMouseOver(mouseX, mouseY) && control.onPress(input)) return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        /** Closing returns to the screen JEI was opened from. */
        @Override
        public void m_7379_() {
            f_96541_.m_91152_(parent);
        }

        // Only the mod's unused hover() asks; the host's recipe screen reports no ingredient under the mouse.
        @Override
        public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type) {
            return Optional.empty();
        }

        /** The transfer for a layout into the parent screen's menu, through JEI's transfer service. */
        private Optional<IRecipeTransferError> transfer(Layout layout, boolean maximum, boolean execute) {
            Player player = Minecraft.m_91087_().f_91074_;
            return parent instanceof AbstractContainerScreen<?> screen
                    ? runtime.transfer.transferRecipe(screen, layout, player, maximum, execute) : Optional.of(NO_HANDLER);
        }

        /** A crafting recipe as JEI lays it out: a 3x3 grid of 18-pixel slots and the output at (95, 19). */
        private final class Layout implements IRecipeLayoutDrawable<CraftingRecipe>, IRecipeSlotsView, IRecipeCategory<CraftingRecipe> {
            private final CraftingRecipe recipe;
            private final List<IRecipeSlotView> inputs = new ArrayList<>();
            private final List<IRecipeSlotView> outputs;
            private final IconButton transfer = new IconButton(new Label("+"), new TransferButton(this));
            private final IconButton bookmark;
            private Rect2i rect = new Rect2i(0, 0, 116, 54);

            private Layout(CraftingRecipe recipe) {
                this.recipe = recipe;
                List<Ingredient> ingredients = recipe.m_7527_();
                int width = recipe instanceof ShapedRecipe shaped ? shaped.m_44220_() : 3;
                List<ItemStack>[] cells = new List[9];
                for (int i = 0; i < 9; i++) cells[i] = List.of();
                for (int i = 0; i < ingredients.size() && i / width < 3; i++)
                    cells[i / width * 3 + i % width] = List.of(ingredients.get(i).m_43908_());
                for (int i = 0; i < 9; i++) inputs.add(new SlotView(new Rect2i(i % 3 * 18 + 1, i / 3 * 18 + 1, 16, 16), cells[i]));
                ItemStack output = result(recipe);
                outputs = List.of(new SlotView(new Rect2i(95, 19, 16, 16), List.of(output)));
                bookmark = new IconButton(new Label("B"), new RecipeBookmarkButtonController(runtime.bookmarks,
                        output.m_41619_() ? null : new RecipeBookmark<>(recipe, item(output))));
            }

            @Override
            public void drawRecipe(GuiGraphics graphics, int mouseX, int mouseY) {
                Stream.concat(inputs.stream(), outputs.stream()).forEach(view -> view.getDisplayedItemStack().ifPresent(stack -> graphics.m_280480_(
                        stack, rect.m_110085_() + ((SlotView) view).getRect().m_110085_(), rect.m_110086_() + ((SlotView) view).getRect().m_110086_())));
                graphics.m_280056_(f_96547_, "->", rect.m_110085_() + 66, rect.m_110086_() + 23, 0xFF404040, false);
            }

            @Override
            public boolean isMouseOver(double mouseX, double mouseY) {
                return inside(rect, mouseX, mouseY);
            }

            @Override
            public IRecipeSlotsView getRecipeSlotsView() {
                return this;
            }

            @Override
            public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
                return role == RecipeIngredientRole.INPUT ? inputs : role == RecipeIngredientRole.OUTPUT ? outputs : List.of();
            }

            @Override
            public Rect2i getRecipeBookmarkButtonArea() {
                return getSideButtonArea(1);
            }

            /** Side buttons stack upward from the layout's bottom right corner: 0 is "+", 1 the bookmark. */
            @Override
            public Rect2i getSideButtonArea(int index) {
                return new Rect2i(118, 41 - index * 15, 13, 13);
            }

            @Override
            public Rect2i getRect() {
                return new Rect2i(rect.m_110085_(), rect.m_110086_(), rect.m_110090_(), rect.m_110091_());
            }

            @Override
            public IRecipeCategory<CraftingRecipe> getRecipeCategory() {
                return this;
            }

            @Override
            public RecipeType<CraftingRecipe> getRecipeType() {
                return RecipeTypes.CRAFTING;
            }

            @Override
            public CraftingRecipe getRecipe() {
                return recipe;
            }
        }

        /** The "+" button: each tick it checks the transfer; pressed, it transfers (shift: maximum) and returns to the parent. */
        private final class TransferButton implements IIconButtonController {
            private final Layout layout;
            private IRecipeTransferError error;

            private TransferButton(Layout layout) {
                this.layout = layout;
            }

            @Override
            public void updateState(IButtonState state) {
                error = transfer(layout, false, false).orElse(null);
                state.setVisible(error == null || error.getType() != IRecipeTransferError.Type.INTERNAL);
            }

            @Override
            public boolean onPress(UserInput input) {
                if (input.isSimulate() || error != null && !error.getType().allowsTransfer()) return true;
                if (transfer(layout, Screen.m_96638_(), true).map(result -> result.getType().allowsTransfer()).orElse(true)) m_7379_();
                return true;
            }

            @Override
            public void getTooltips(ITooltipBuilder tooltip) {
                if (error == null) tooltip.add(Component.m_237113_("Move items"));
                else error.getTooltip(tooltip);
            }
        }
    }

    private record SlotView(Rect2i getRect, List<ItemStack> stacks) implements IRecipeSlotDrawable {
        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            return stacks.stream().map(Jei::item);
        }

        @Override
        public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
            return stacks.stream().findFirst().map(Jei::item);
        }
    }

    /** JEI's basic transfer: finds each input among the grid and inventory slots, then has the server move them. */
    private record Basic<C extends AbstractContainerMenu, R>(IRecipeTransferInfo<C, R> info) implements IRecipeTransferHandler<C, R> {
        private static final IRecipeTransferError MISSING = new IRecipeTransferError() {
            @Override
            public Type getType() {
                return Type.USER_FACING;
            }

            @Override
            public void getTooltip(ITooltipBuilder tooltip) {
                tooltip.add(Component.m_237113_("Missing items"));
            }
        };

        @Override
        public Class<? extends C> getContainerClass() {
            return info.getContainerClass();
        }

        @Override
        public RecipeType<R> getRecipeType() {
            return info.getRecipeType();
        }

        @Override
        public IRecipeTransferError transferRecipe(C menu, R recipe, IRecipeSlotsView view, Player player, boolean maximum, boolean execute) {
            if (!info.canHandle(menu, recipe)) return NO_HANDLER;
            List<Slot> grid = info.getRecipeSlots(menu, recipe), sources = info.getInventorySlots(menu, recipe);
            List<IRecipeSlotView> inputs = view.getSlotViews(RecipeIngredientRole.INPUT);
            if (inputs.size() > grid.size()) return NO_HANDLER;
            List<ItemStack> stock = Stream.concat(grid.stream(), sources.stream()).map(slot -> slot.m_7993_().m_41777_()).toList();
            List<ItemStack> wanted = new ArrayList<>();
            for (IRecipeSlotView input : inputs) {
                List<ItemStack> choices = input.getItemStacks().toList();
                if (choices.isEmpty()) {
                    wanted.add(ItemStack.f_41583_);
                    continue;
                }
                ItemStack found = stock.stream().filter(stack -> !stack.m_41619_() && choices.stream()
                        .anyMatch(choice -> ItemStack.m_150942_(stack, choice))).findFirst().orElse(null);
                if (found == null) return MISSING;
                wanted.add(found.m_255036_(1));
                found.m_41774_(1);
            }
            if (execute) CHANNEL.sendToServer(new Move(menu.f_38840_, ids(grid.subList(0, wanted.size())), ids(sources), wanted, maximum));
            return null;
        }

        private static int[] ids(List<Slot> slots) {
            return slots.stream().mapToInt(slot -> slot.f_40219_).toArray();
        }
    }

    /** JEI's transfer packet: grid slots with the item each needs, the inventory slots to take from, and maximum. */
    private record Move(int menu, int[] grid, int[] sources, List<ItemStack> items, boolean maximum) {
        private void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(menu).m_130130_(maximum ? 1 : 0).m_130130_(grid.length);
            for (int i = 0; i < grid.length; i++) buffer.m_130130_(grid[i]).m_130055_(items.get(i));
            buffer.m_130130_(sources.length);
            for (int source : sources) buffer.m_130130_(source);
        }

        private static Move read(FriendlyByteBuf buffer) {
            int menu = buffer.m_130242_();
            boolean maximum = buffer.m_130242_() == 1;
            int[] grid = new int[buffer.m_130242_()];
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < grid.length; i++) {
                grid[i] = buffer.m_130242_();
                items.add(buffer.m_130267_());
            }
            int[] sources = new int[buffer.m_130242_()];
            for (int i = 0; i < sources.length; i++) sources[i] = buffer.m_130242_();
            return new Move(menu, grid, sources, items, maximum);
        }

        /** On the server: the grid goes back to the inventory slots, then each grid slot takes its item (maximum: as many full sets as there are). */
        private void apply(ServerPlayer player) {
            AbstractContainerMenu open = player.f_36096_;
            if (open.f_38840_ != menu) return;
            List<Slot> from = Arrays.stream(sources).mapToObj(open::m_38853_).toList();
            for (int id : grid) {
                Slot slot = open.m_38853_(id);
                ItemStack back = slot.m_6201_(slot.m_7993_().m_41613_());
                for (Slot source : from) back = source.m_150659_(back);
                slot.m_5852_(back);
            }
            int sets = 1;
            if (maximum) {
                sets = 64;
                for (ItemStack item : items) {
                    if (item.m_41619_()) continue;
                    long need = items.stream().filter(other -> ItemStack.m_150942_(item, other)).count();
                    int have = from.stream().map(Slot::m_7993_).filter(stack -> ItemStack.m_150942_(item, stack)).mapToInt(ItemStack::m_41613_).sum();
                    sets = (int) Math.min(sets, Math.min(have / need, item.m_41741_()));
                }
            }
            for (int i = 0; i < grid.length; i++) {
                Slot slot = open.m_38853_(grid[i]);
                if (items.get(i).m_41619_() || !slot.m_7993_().m_41619_()) continue;
                ItemStack taken = ItemStack.f_41583_;
                for (Slot source : from) {
                    if (taken.m_41613_() >= sets || !ItemStack.m_150942_(items.get(i), source.m_7993_())) continue;
                    ItemStack part = source.m_6201_(sets - taken.m_41613_());
                    if (taken.m_41619_()) taken = part;
                    else taken.m_41769_(part.m_41613_());
                }
                slot.m_5852_(taken);
            }
            open.m_38946_();
        }
    }
}
