// The host: the stand-in for what Forge and Minecraft do for this mod. It loads the mods on the class path, keeps a
// server side and a client side apart (packets, menus and slot changes cross between them as encoded data, a tick
// later), ticks both, and plays the user's part on the client (use a block, click, drag, scroll, press a key, type, render).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Two queues carry all traffic between the sides: hooks set up in link put client work on
 * toClient, and the user's actions put requests on toServer. Each tick drains toServer inside the
 * server tick events, then toClient inside the client tick events. A drain runs only the entries
 * present when it starts, so work queued during it waits a tick. A new Host boots once per JVM,
 * stops the previous host, builds both sides from one recipe list, installs the hooks and ticks
 * once; stop on a host that is no longer current does nothing.
 */
public final class Host {
    /** The stand-in mods the host can load; the setting host.mods (comma separated) picks some, default all. */
    public static final List<String> STAND_IN_MODS = List.of("jei", "emi", "gtceu", "kubejs", "tconstruct", "storagedrawers");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String JEI_PLUGIN = "Lmezz/jei/api/JeiPlugin;";
    private static final String EMI_ENTRYPOINT = "Ldev/emi/emi/api/EmiEntrypoint;";

    /** Plugin instances found by annotation, for the JEI and EMI stand-ins to call as those mods do. */
    public static final List<Object> JEI_PLUGINS = new ArrayList<>();
    public static final List<Object> EMI_PLUGINS = new ArrayList<>();
    public static final IEventBus MOD_BUS = FMLJavaModLoadingContext.get().getModEventBus();
    public static final IEventBus FORGE_BUS = MinecraftForge.EVENT_BUS;
    private static boolean booted;
    private static Host current;

    public final RecipeManager serverRecipes = new RecipeManager();
    public final RecipeManager clientRecipes = new RecipeManager();
    public final IntegratedServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft minecraft = Minecraft.m_91087_();
    public final ClientLevel clientLevel;
    public final LocalPlayer clientPlayer;
    private final Deque<Runnable> toServer = new ArrayDeque<>();
    private final Deque<Runnable> toClient = new ArrayDeque<>();
    /** The channel messages the client received, decoded, oldest first. */
    public final List<Object> received = new ArrayList<>();

    /** Loads the mods once per JVM, as Forge does at start-up. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        try {
            List<Path> roots = new ArrayList<>();
            Set<String> ids = new LinkedHashSet<>(List.of("minecraft", "forge"));
            Pattern modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
            // Only the first modId in each mods.toml is read, while Forge reads every mod entry in
            // the file, so a file listing several mods marks just its first as loaded.
            for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
                String toml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher first = modId.matcher(toml);
                if (first.find()) ids.add(first.group(1));
                roots.add(root(url));
            }
            String chosen = System.getProperty("host.mods", String.join(",", STAND_IN_MODS));
            for (String id : chosen.split(",")) if (STAND_IN_MODS.contains(id.trim())) ids.add(id.trim());
            ModList.get().setLoaded(ids);
            List<ClassNode> classes = new ArrayList<>();
            for (Path root : roots) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        ClassNode node = new ClassNode();
                        new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                        classes.add(node);
                    }
                }
            }
            for (ClassNode node : classes) if (annotation(node, MOD) != null) instance(node);
            for (ClassNode node : classes) {
                AnnotationNode subscriber = annotation(node, SUBSCRIBER);
                if (subscriber == null) continue;
                Object side = value(subscriber, "value");
                if (side != null && ((List<?>) side).stream().noneMatch(d -> Arrays.asList((String[]) d).contains(Dist.CLIENT.name()))) continue;
                Object bus = value(subscriber, "bus");
                boolean mod = bus != null && ((String[]) bus)[1].equals("MOD");
                (mod ? MOD_BUS : FORGE_BUS).register(Class.forName(Type.getObjectType(node.name).getClassName()));
            }
            // Only the menu-type registry gets a RegisterEvent, and client setup follows at once.
            // Forge fires RegisterEvent for every registry and common setup before client setup,
            // so listeners for those never run here.
            MOD_BUS.post(new RegisterEvent(ForgeRegistries.MENU_TYPES));
            MOD_BUS.post(new FMLClientSetupEvent());
            MenuScreens.m_96206_(MenuType.f_39968_, CraftingScreen::new);
            for (ClassNode node : classes) {
                if (ModList.get().isLoaded("jei") && annotation(node, JEI_PLUGIN) != null) JEI_PLUGINS.add(instance(node));
                if (ModList.get().isLoaded("emi") && annotation(node, EMI_ENTRYPOINT) != null) EMI_PLUGINS.add(instance(node));
            }
            if (ModList.get().isLoaded("jei")) Jei.load();
            if (ModList.get().isLoaded("emi")) Emi.load();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("The host could not load the mods", exception);
        }
    }

    private static Path root(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
                FileSystem zip = FileSystems.newFileSystem(Paths.get(new URL(jar).toURI()), Map.of());
                return zip.getPath("/");
            }
            return Paths.get(url.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        List<AnnotationNode> all = new ArrayList<>();
        if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
        return all.stream().filter(a -> a.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        return null;
    }

    private static Object instance(ClassNode node) throws ReflectiveOperationException {
        return Class.forName(Type.getObjectType(node.name).getClassName()).getConstructor().newInstance();
    }

    /** A new world with one player joined, on both sides, saved under gameDir (the first one also holds the config). */
    public Host(Path gameDir, List<? extends Recipe<?>> recipes) {
        // As Forge fixes FMLPaths at start-up, the first world's game folder holds the config for the whole run, unless set.
        if (!booted && System.getProperty("fml.configDir") == null) System.setProperty("fml.configDir", gameDir.resolve("config").toString());
        boot();
        if (current != null) current.stop();
        current = this;
        serverRecipes.m_44024_(List.copyOf(recipes));
        // Both managers get the very same recipe objects, since List.copyOf copies only the list;
        // in the game the client's recipes are decoded from a packet and are separate objects.
        clientRecipes.m_44024_(List.copyOf(recipes));
        server = new IntegratedServer(gameDir.resolve("saves/world"), serverRecipes, RegistryAccess.f_243945_);
        level = new ServerLevel(server);
        UUID uuid = UUID.nameUUIDFromBytes("host-player".getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, level, uuid);
        player.m_6034_(0.5, 64, 0.5);
        level.m_8834_(player);
        ClientPacketListener connection = new ClientPacketListener(RegistryAccess.f_243945_, clientRecipes);
        clientLevel = new ClientLevel(connection);
        clientPlayer = new LocalPlayer(clientLevel, connection, uuid);
        clientPlayer.m_6034_(0.5, 64, 0.5);
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = clientPlayer;
        minecraft.singleplayerServer = server;
        minecraft.m_91152_(null);
        link();
        player.f_143379_ = new Synchronizer();
        player.m_143429_();
        FORGE_BUS.post(new TagsUpdatedEvent(RegistryAccess.f_243945_, false, false));
        toClient.add(() -> {
            FORGE_BUS.post(new RecipesUpdatedEvent(clientRecipes));
            FORGE_BUS.post(new TagsUpdatedEvent(RegistryAccess.f_243945_, true, true));
        });
        tick();
    }

    private void link() {
        Emi.link(this, toServer::add);
        SimpleChannel.transport = (channel, target, data) -> {
            if (target.direction() == NetworkDirection.PLAY_TO_SERVER)
                toServer.add(() -> channel.receive(data, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player)));
            else if (target.target() == null || target.target() == player)
                toClient.add(() -> received.add(channel.receive(data, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null))));
        };
        ServerPlayer.clientMessenger = (serverPlayer, message, actionBar) -> {
            if (serverPlayer == player) toClient.add(() -> clientPlayer.m_5661_(message, actionBar));
        };
        NetworkHooks.clientOpener = (serverPlayer, menu, title, extra) -> {
            MenuType<?> type = menu.m_6772_();
            int id = menu.f_38840_;
            toClient.add(() -> openOnClient(type, id, title, extra));
        };
        ServerPlayer.clientCloser = serverPlayer -> toClient.add(() -> {
            clientPlayer.f_36096_ = clientPlayer.f_36095_;
            minecraft.m_91152_(null);
        });
        clientPlayer.closer = () -> {
            int id = clientPlayer.f_36096_.f_38840_;
            toServer.add(() -> {
                if (player.f_36096_.f_38840_ == id && player.f_36096_ != player.f_36095_) player.m_9230_();
            });
        };
        minecraft.f_91072_.link = new MultiPlayerGameMode.ServerLink() {
            @Override
            public void buttonClick(int containerId, int buttonId) {
                toServer.add(() -> {
                    AbstractContainerMenu menu = player.f_36096_;
                    if (menu.f_38840_ == containerId && menu.m_6875_(player) && menu.m_6366_(player, buttonId)) menu.m_38946_();
                });
            }

            @Override
            public void slotClick(int containerId, int slotId, int button, ClickType type) {
                toServer.add(() -> {
                    AbstractContainerMenu menu = player.f_36096_;
                    // The game's click handler also rejects an out-of-range slot index and
                    // compares the client's state id, resending the whole menu on a mismatch; here
                    // neither happens.
                    if (menu.f_38840_ != containerId || !menu.m_6875_(player)) return;
                    menu.m_150399_(slotId, button, type, player);
                    menu.m_38946_();
                });
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openOnClient(MenuType type, int id, Component title, FriendlyByteBuf extra) {
        AbstractContainerMenu menu = type.create(id, clientPlayer.m_150109_(), extra);
        clientPlayer.f_36096_ = menu;
        MenuScreens.ScreenConstructor constructor = MenuScreens.m_96199_(type);
        minecraft.m_91152_(constructor == null ? null : (Screen) constructor.m_96214_(menu, clientPlayer.m_150109_(), title));
    }

    /** The client menu with this id, as the game finds the target of a container packet. */
    private AbstractContainerMenu clientMenu(int id) {
        if (id == 0) return clientPlayer.f_36095_;
        return clientPlayer.f_36096_.f_38840_ == id ? clientPlayer.f_36096_ : null;
    }

    /** Sends slot, carried and data changes to the client as vanilla's container packets do, items encoded. */
    private final class Synchronizer implements ContainerSynchronizer {
        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            int id = menu.f_38840_, state = menu.m_182425_();
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            buffer.m_130130_(items.size());
            for (ItemStack item : items) buffer.m_130055_(item);
            buffer.m_130055_(carried);
            int[] values = data.clone();
            toClient.add(() -> {
                AbstractContainerMenu target = clientMenu(id);
                if (target == null) return;
                List<ItemStack> read = new ArrayList<>();
                for (int i = buffer.m_130242_(); i > 0; i--) read.add(buffer.m_130267_());
                target.m_182410_(state, read, buffer.m_130267_());
                for (int i = 0; i < values.length; i++) target.m_7511_(i, values[i]);
            });
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            int id = menu.f_38840_, state = menu.m_182425_();
            FriendlyByteBuf buffer = new FriendlyByteBuf().m_130055_(stack);
            toClient.add(() -> {
                AbstractContainerMenu target = clientMenu(id);
                if (target != null) target.m_182406_(slot, state, buffer.m_130267_());
            });
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
            int id = menu.f_38840_;
            FriendlyByteBuf buffer = new FriendlyByteBuf().m_130055_(carried);
            toClient.add(() -> {
                AbstractContainerMenu target = clientMenu(id);
                if (target != null) target.m_142503_(buffer.m_130267_());
            });
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int index, int value) {
            int id = menu.f_38840_;
            toClient.add(() -> {
                AbstractContainerMenu target = clientMenu(id);
                if (target != null) target.m_7511_(index, value);
            });
        }
    }

    /** One game tick: the server handles what the client sent and ticks, then the client does the same. */
    public void tick() {
        FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        drain(toServer);
        level.m_8809_();
        player.m_8119_();
        FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        drain(toClient);
        FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    private static void drain(Deque<Runnable> queue) {
        for (int i = queue.size(); i > 0; i--) queue.poll().run();
    }

    /** The player uses (right-clicks) the block at pos, as the client's use packet makes the server do. */
    public void use(BlockPos pos) {
        toServer.add(() -> {
            BlockState state = level.m_8055_(pos);
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
            // The game's handler checks reach, posts Forge's RightClickBlock event, lets a
            // sneaking player holding an item skip the block and falls back to the held item's
            // use. Here the block's use is called directly with the main hand, hitting the centre
            // of the top face.
            state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        });
        tick(2);
    }

    public int screenLeft() {
        return minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen ? screen.getGuiLeft() : 0;
    }

    public int screenTop() {
        return minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen ? screen.getGuiTop() : 0;
    }

    /** A mouse click on the open screen at (x, y): a press, then a release, through Forge's screen events as the game routes them. */
    public boolean click(double x, double y, int button, boolean shift) {
        Screen.shiftDown = shift;
        try {
            boolean pressed = press(x, y, button);
            release(x, y, button);
            return pressed;
        } finally {
            Screen.shiftDown = false;
        }
    }

    /** A press at the first point of path (x, y pairs), the cursor dragged through all of them with the button held, a release at the last. */
    public void drag(int button, double... path) {
        press(path[0], path[1], button);
        for (int i = 0; i < path.length; i += 2) {
            move(path[i], path[i + 1]);
            Screen screen = minecraft.f_91080_;
            if (screen != null) screen.m_7979_(path[i], path[i + 1], button, path[i] - path[Math.max(0, i - 2)], path[i + 1] - path[Math.max(1, i - 1)]);
        }
        release(path[path.length - 2], path[path.length - 1], button);
    }

    private boolean press(double x, double y, int button) {
        move(x, y);
        Screen screen = minecraft.f_91080_;
        return screen != null && !FORGE_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)) && screen.m_6375_(x, y, button);
    }

    private boolean release(double x, double y, int button) {
        move(x, y);
        Screen screen = minecraft.f_91080_;
        return screen != null && !FORGE_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)) && screen.m_6348_(x, y, button);
    }

    /** The mouse wheel turned by delta (up is positive) with the cursor at (x, y). */
    public boolean scroll(double x, double y, double delta) {
        move(x, y);
        Screen screen = minecraft.f_91080_;
        return screen != null && !FORGE_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, delta)) && screen.m_6050_(x, y, delta);
    }

    /** Moves the cursor to GUI position (x, y); the game's mouse handler keeps it in window pixels. */
    private void move(double x, double y) {
        minecraft.f_91067_.xpos = x * minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
        minecraft.f_91067_.ypos = y * minecraft.m_91268_().m_85444_() / minecraft.m_91268_().m_85446_();
    }

    public boolean key(int keyCode) {
        Screen screen = minecraft.f_91080_;
        // Scan code and modifiers are always 0, while the game passes the real ones, so a handler
        // reading the modifiers sees no key held.
        if (screen == null || FORGE_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, 0))) return false;
        return screen.m_7933_(keyCode, 0, 0);
    }

    public boolean type(char character) {
        Screen screen = minecraft.f_91080_;
        if (screen == null || FORGE_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, character, 0))) return false;
        return screen.m_5534_(character, 0);
    }

    /** Draws the open screen into a GuiGraphics that keeps what was drawn. */
    public GuiGraphics render(int mouseX, int mouseY) {
        move(mouseX, mouseY);
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.f_91080_;
        if (screen == null) return graphics;
        // Forge posts ScreenEvent.Render.Pre before drawing and skips the draw if it is cancelled;
        // here only Post is posted.
        screen.m_88315_(graphics, mouseX, mouseY, 0);
        FORGE_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0));
        return graphics;
    }

    /** The player leaves: both sides post their logout events, the level unloads and the client holds no world. */
    public void stop() {
        if (current != this) return;
        FORGE_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        FORGE_BUS.post(new LevelEvent.Unload(clientLevel));
        FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        FORGE_BUS.post(new ServerStoppedEvent());
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        current = null;
    }

    /** The player dies and respawns: the server removes the old player, makes a new one and Forge posts Clone. */
    public ServerPlayer respawn() {
        player.m_146870_();
        // The game's respawn also adds the new player to the level and hands it the connection;
        // here reborn is only created, and this host's player field keeps the removed player.
        ServerPlayer reborn = new ServerPlayer(server, level, player.m_20148_());
        FORGE_BUS.post(new PlayerEvent.Clone(reborn, player, true));
        return reborn;
    }
}
