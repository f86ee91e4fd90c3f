/*
 * Keeps the client's per-item crafting plans, per-world blocked recipes and per-world shared
 * subtree policies in static maps. These are read lazily from three JSON files in the config
 * directory and written back through a ChainCraftingPlanWriter. Public entry points load first,
 * either directly or through get, then replace the immutable Saved record for an item in SAVED and
 * call save(), which writes at once or marks an open batch dirty. Worlds are told apart by
 * worldKey(), a UUID built from the save path or server address and cached per ClientLevel.
 * shareTree publishes policies from bookmarked plans, sharedChanged trims them, and viewerOptions
 * merges them into a plan's options, caching the result in INHERITED.
 */
package org.galrora.chaincrafting.client.crafting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.galrora.chaincrafting.common.crafting.ChainCraftingPlan;
import org.galrora.chaincrafting.common.crafting.ChainCraftingRecipeIndex;
import org.galrora.chaincrafting.common.crafting.ChainCraftingSubtrees;
import org.galrora.chaincrafting.common.crafting.NativeCraftingLayout;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and static state; the maps below are plain HashMap and LinkedHashMap
 * with no synchronization.
 */
public final class ChainCraftingPlans {

    /**
     * JSON form of one plan node. Recipe ids and the item are kept as strings, and parent is an
     * index into the same saved list, where -1 marks a node with no parent.
     */
    public record SavedNode(String key, int parent, int slot, String parentRecipe,
                            String item, int required, int batches, String recipe,
                            String reason, boolean tool) {

        /**
         * A null recipe id stays null through id(), and the item is stored as the text that
         * stack() produces.
         */
        static SavedNode of(ChainCraftingPlan.Node node) {
            return new SavedNode(node.key(), node.parent(), node.slot(), id(node.parentRecipe()),
                    stack(node.item()), node.required(), node.batches(), id(node.recipe()),
                    node.reason(), node.tool());
        }

        /**
         * The id comes from the caller, which nodes() sets to the list index. The three numeric
         * fields after required are not saved and come back as 0. A null reason becomes an empty
         * string, and an unreadable item becomes ItemStack.f_41583_.
         */
        ChainCraftingPlan.Node node(int id) {
            return new ChainCraftingPlan.Node(id, parent, slot, parse(parentRecipe), key,
                    ChainCraftingPlans.item(item), required, 0, 0, 0, batches, parse(recipe),
                    reason == null ? "" : reason, tool);
        }
    }

    /**
     * Saved crafting grid: the recipe id, the target stack and nine slot strings, all in the text
     * forms that parse() and item() read back.
     */
    public record SavedLayout(String recipe, String target, List<String> grid) {

        static SavedLayout of(NativeCraftingLayout layout) {
            return new SavedLayout(layout.recipe().toString(), stack(layout.target()),
                    layout.grid().stream().map(ChainCraftingPlans::stack).toList());
        }

        /**
         * Returns null instead of throwing when anything is unusable: a missing or unparsable id,
         * a target for which m_41619_ holds, or a grid that is null or not exactly 9 entries. An
         * IllegalArgumentException from the NativeCraftingLayout constructor also yields null, so
         * rememberLayout and updateTree drop such entries while rebuilding.
         */
        public NativeCraftingLayout layout() {
            ResourceLocation id = parse(recipe);
            ItemStack result = item(target);
            if (id == null || result.m_41619_() || grid == null || grid.size() != 9) return null;
            try {
                return new NativeCraftingLayout(id, result,
                        grid.stream().map(ChainCraftingPlans::item).toList());
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }
    }

    /**
     * Settings of one plan as stored in the main file. The provided set may hold the marker
     * "$explicit", which tells viewer() that the plan already uses per-item choice keys and needs
     * no conversion.
     */
    public record Saved(int amount, boolean add, Map<String, String> choices,
                        Set<String> provided, int fold, String stack, boolean favorite,
                        Set<String> blocked, List<SavedNode> tree, Set<String> bookmarkWorlds,
                        List<SavedLayout> layouts) {

        /**
         * Clamps and copies on every construction, including records read from JSON. Example:
         * amount 0 becomes 1, fold 5 becomes 2, fold -1 becomes 0. Null collections become empty
         * immutable ones and the others become immutable copies. Layouts lose null entries and
         * keep only the first 128.
         */
        public Saved {
            amount = Math.max(1, Math.min(ChainCraftingPlan.MAX_AMOUNT, amount));
            fold = Math.max(0, Math.min(2, fold));
            choices = choices == null ? Map.of() : Map.copyOf(choices);
            provided = provided == null ? Set.of() : Set.copyOf(provided);
            blocked = blocked == null ? Set.of() : Set.copyOf(blocked);
            tree = tree == null ? List.of() : List.copyOf(tree);
            bookmarkWorlds = bookmarkWorlds == null ? Set.of() : Set.copyOf(bookmarkWorlds);
            layouts = layouts == null ? List.of() :
                    layouts.stream().filter(Objects::nonNull).limit(128).toList();
        }

        /**
         * Form without layouts; it delegates with an empty layout list.
         */
        public Saved(int amount, boolean add, Map<String, String> choices,
                     Set<String> provided, int fold, String stack, boolean favorite,
                     Set<String> blocked, List<SavedNode> tree, Set<String> bookmarkWorlds) {
            this(amount, add, choices, provided, fold, stack, favorite, blocked, tree,
                    bookmarkWorlds, List.of());
        }

        /**
         * Choice values that do not parse are skipped. The blocked set starts with this world's
         * global blocks, which may trigger load(), and then adds the plan's own parsable blocks.
         * Insertion order is kept, and manual is passed through unchanged.
         */
        public ChainCraftingPlan.Options options(List<ResourceLocation> manual) {
            Map<String, ResourceLocation> routes = new LinkedHashMap<>();
            choices.forEach((node, value) -> {
                ResourceLocation id = parse(value);
                if (id != null) routes.put(node, id);
            });
            Set<ResourceLocation> blockedIds = new LinkedHashSet<>(globalBlocked());
            blocked.forEach(value -> {
                ResourceLocation id = parse(value);
                if (id != null) blockedIds.add(id);
            });
            return new ChainCraftingPlan.Options(manual, routes, provided, blockedIds);
        }

        public List<ChainCraftingPlan.Node> nodes() {
            List<ChainCraftingPlan.Node> result = new ArrayList<>();
            for (int index = 0; index < tree.size(); index++) {
                SavedNode saved = tree.get(index);
                // Parents must come before their children, so a node whose parent index is not
                // smaller than its own, or below -1, rejects the whole saved tree. Code that walks
                // parent links, such as the cleared array in branchKeys, relies on this. One bad
                // node, an over-long key or a stack for which m_41619_ holds also yields an empty
                // list rather than a partial tree.
                if (saved.parent() >= index || saved.parent() < -1 ||
                        saved.key() == null || saved.key().length() > 64) return List.of();
                ChainCraftingPlan.Node node = saved.node(index);
                if (node.item().m_41619_()) return List.of();
                result.add(node);
            }
            return List.copyOf(result);
        }
    }

    /**
     * A plan with the stack used to show it: the SAVED key, the stack from ITEMS and the stored
     * settings.
     */
    public record Target(String key, ItemStack item, Saved settings) {}

    /**
     * A subtree policy for one world. source is the SAVED key of the plan it was captured from,
     * and choices maps choice keys to recipe id strings. Version 1 marks entries whose provided
     * set has already been through upgradeShared.
     */
    public record Shared(String source, Map<String, String> choices,
                         Set<String> provided, int version) {

        public Shared {
            choices = choices == null ? Map.of() : Map.copyOf(choices);
            provided = provided == null ? Set.of() : Set.copyOf(provided);
        }

        /**
         * Choices whose value does not parse are dropped. load() compares the sizes before and
         * after this step and rejects a stored policy that lost any choice.
         */
        ChainCraftingSubtrees.Template template() {
            Map<String, ResourceLocation> routes = new LinkedHashMap<>();
            choices.forEach((node, value) -> {
                ResourceLocation id = parse(value);
                if (id != null) routes.put(node, id);
            });
            return new ChainCraftingSubtrees.Template(routes, provided);
        }

        /**
         * Always stamps version 1, so upgradeShared returns freshly captured policies unchanged.
         */
        static Shared of(String source, ChainCraftingSubtrees.Template template) {
            Map<String, String> routes = new LinkedHashMap<>();
            template.choices().forEach((node, value) -> routes.put(node, value.toString()));
            return new Shared(source, routes, template.provided(), 1);
        }
    }

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("gtl-chain-crafting-plans.json");
    private static final Path BLOCKS_FILE = FMLPaths.CONFIGDIR.get().resolve("gtl-chain-crafting-blocked.json");
    private static final Path SHARED_FILE = FMLPaths.CONFIGDIR.get().resolve("gtl-chain-crafting-subtrees.json");
    /**
     * Insertion order stands for recency: remember() removes and re-adds a key, so the first
     * non-favorite in iteration order is the one trimmed when MAX_RECENT is passed.
     */
    private static final Map<String, Saved> SAVED = new LinkedHashMap<>();
    /**
     * Stack per SAVED key, used when listing favorites and bookmarks. An entry is missing when the
     * saved stack is absent or does not parse, and resolveTargets fills it from recipe outputs
     * when it can.
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();
    /**
     * World key to recipe id strings blocked for every plan in that world; each set is capped at
     * MAX_SCOPE_BLOCKS.
     */
    private static final Map<String, Set<String>> GLOBAL_BLOCKS = new LinkedHashMap<>();
    /**
     * World key to choice key to published policy. sharedChanged caps it at 64 worlds and 512
     * policies in total.
     */
    private static final Map<String, Map<String, Shared>> SHARED = new LinkedHashMap<>();
    /**
     * Worlds that seedShared has already handled in this session; clearContext leaves it intact,
     * so seeding happens at most once per world.
     */
    private static final Set<String> SEEDED_WORLDS = new HashSet<>();

    /**
     * Choice keys changed by viewerRecipe for one target in one world. updateTree hands them to
     * shareTree so existing policies covering those keys may be recaptured.
     */
    private record PendingShared(String world, Set<String> changed) {}

    private static final Map<String, PendingShared> PENDING_SHARED = new HashMap<>();

    /**
     * Cache entry for viewerOptions. The stored result is valid only while every other field still
     * matches; index is compared by identity.
     */
    private record Inherited(ChainCraftingPlan.Options local, String world,
                             ChainCraftingRecipeIndex index, int sharedRevision,
                             int hintRevision, ChainCraftingPlan.Options options) {}

    private static final Map<String, Inherited> INHERITED = new LinkedHashMap<>();
    /**
     * Templates per world built from SHARED. They are cleared on every shared change and by
     * clearContext.
     */
    private static final Map<String, Map<String, ChainCraftingSubtrees.Template>> TEMPLATES = new HashMap<>();
    /**
     * Raised by sharedChanged so that cached INHERITED entries stop matching.
     */
    private static int sharedRevision;
    private static final Gson GSON = new Gson();
    private static final ChainCraftingPlanWriter WRITER = new ChainCraftingPlanWriter(250);
    static {
        // Registers WRITER::close as a JVM shutdown hook, so the writer is closed when the process
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(WRITER::close, "chain-crafting-plan-flush"));
    }
    private static final int MAX_FAVORITES = 128;
    private static final int MAX_RECENT = 128;
    /**
     * Cap for both a plan's own blocks and a world's global blocks; setBlocked refuses larger sets
     * and load() skips them.
     */
    private static final int MAX_SCOPE_BLOCKS = 512;
    /**
     * Set before any reading, so a failed or partial read is not retried later in the session.
     */
    private static boolean loaded;
    private static boolean resolvedTargets;
    /**
     * Raised on every write and on every save inside a batch, so revision() changes whenever
     * stored data changes.
     */
    private static int revision;
    /**
     * Depth of nested batch() calls; only the outermost exit writes.
     */
    private static int batchDepth;
    private static boolean batchDirty;
    /**
     * The last tree passed to updateTree per key, together with the Saved it produced, so an
     * identical repeat call returns early.
     */
    private static final Map<String, TreeInput> TREE_INPUTS = new HashMap<>();
    /**
     * scopeLevel and scopeKey cache the result of worldKey() for the ClientLevel it was computed
     * for.
     */
    private static ClientLevel scopeLevel;
    private static String scopeKey = "";

    private record TreeInput(Saved saved, ChainCraftingPlan.Analysis tree) {}

    private ChainCraftingPlans() {}

    private static String id(ResourceLocation value) {
        return value == null ? null : value.toString();
    }

    /**
     * A null value stays null; otherwise the result of ResourceLocation.m_135820_, and callers
     * skip entries where that is null.
     */
    private static ResourceLocation parse(String value) {
        return value == null ? null : ResourceLocation.m_135820_(value);
    }

    /**
     * Writes m_255036_(1) of the stack through m_41739_ into a new CompoundTag and returns the
     * tag's text; item() reads this text back.
     */
    private static String stack(ItemStack value) {
        return value.m_255036_(1).m_41739_(new CompoundTag()).toString();
    }

    /**
     * A null value and text with a syntax error both give ItemStack.f_41583_. Only the syntax
     * error is logged, as "read target".
     */
    private static ItemStack item(String value) {
        if (value == null) return ItemStack.f_41583_;
        try {
            return ItemStack.m_41712_(TagParser.m_129359_(value));
        } catch (CommandSyntaxException exception) {
            warn("read target", exception);
            return ItemStack.f_41583_;
        }
    }

    /**
     * Every SAVED, ITEMS, INHERITED, TREE_INPUTS and PENDING_SHARED entry is indexed by this key.
     */
    public static String key(ItemStack item) {
        return ChainCraftingPlan.itemKey(item);
    }

    /**
     * Returns null when no plan is stored for the item.
     */
    public static Saved get(ItemStack item) {
        load();
        return SAVED.get(key(item));
    }

    /**
     * Lists favorites that are bound to no world. setGrouped never creates these, because it sets
     * favorite to whether any bookmark world remains. Entries need a stack in ITEMS for which
     * m_41619_ does not hold, and resolveTargets runs first to fill missing stacks.
     */
    public static List<Target> legacyFavorites() {
        load();
        resolveTargets();
        List<Target> result = new ArrayList<>();
        for (Map.Entry<String, Saved> entry : SAVED.entrySet()) {
            ItemStack target = ITEMS.get(entry.getKey());
            if (target != null && !target.m_41619_() && entry.getValue().favorite() &&
                    entry.getValue().bookmarkWorlds().isEmpty()) {
                result.add(new Target(entry.getKey(), target, entry.getValue()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * True only when the current world key is among the plan's bookmark worlds.
     */
    public static boolean grouped(ItemStack item) {
        Saved saved = get(item);
        return saved != null && saved.bookmarkWorlds().contains(worldKey());
    }

    /**
     * Results follow SAVED order, and plans with no stack in ITEMS are left out.
     */
    public static List<Target> groupedTargets() {
        load();
        resolveTargets();
        String world = worldKey();
        List<Target> result = new ArrayList<>();
        for (Map.Entry<String, Saved> entry : SAVED.entrySet()) {
            if (entry.getValue().bookmarkWorlds().contains(world) &&
                    ITEMS.containsKey(entry.getKey())) {
                result.add(new Target(entry.getKey(), ITEMS.get(entry.getKey()), entry.getValue()));
            }
        }
        return List.copyOf(result);
    }

    public static int revision() {
        load();
        return revision;
    }

    /**
     * Gives 1 when no plan exists, matching the amount that viewer() stores for a new plan.
     */
    public static int viewerQuantity(ItemStack item) {
        Saved saved = get(item);
        return saved == null ? 1 : saved.amount();
    }

    /**
     * Goes through viewer() first, so a missing plan is created and an older plan converted before
     * the amount changes. add is forced to true. Setting the amount a plan already has writes
     * nothing.
     */
    public static void viewerQuantity(ItemStack item, int amount) {
        if (amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT) throw new IllegalArgumentException("Invalid crafting quantity");
        Saved saved = viewer(item);
        if (saved.amount() == amount) return;
        SAVED.put(key(item), new Saved(amount, true, saved.choices(),
                saved.provided(), saved.fold(), saved.stack(), saved.favorite(),
                saved.blocked(), saved.tree(), saved.bookmarkWorlds(), saved.layouts()));
        save();
    }

    /**
     * Returns the plan in per-item choice format. A missing plan is created by remember() with
     * amount 1 and only the "$explicit" marker. If remember() stores nothing because m_41619_
     * holds for the item, this returns null.
     */
    public static Saved viewer(ItemStack item) {
        Saved saved = get(item);
        if (saved == null) {
            remember(item, 1, true, Map.of(), Set.of("$explicit"), 0);
            return get(item);
        }
        if (saved.provided().contains("$explicit")) return saved;
        // Convert an older plan into explicit per-item choices and supplied items
        Map<String, String> choices = new LinkedHashMap<>();
        Set<String> provided = new LinkedHashSet<>(Set.of("$explicit"));
        // Tree nodes whose node key or item key was supplied become supplied item keys. Other
        // nodes with a recipe become item-key choices, and putIfAbsent keeps the first recipe seen
        // for an item.
        for (ChainCraftingPlan.Node node : saved.nodes()) {
            if (saved.provided().contains(node.key()) ||
                    saved.provided().contains(ChainCraftingPlan.itemChoice(node.item()))) {
                provided.add(ChainCraftingPlan.itemChoice(node.item()));
            } else if (node.recipe() != null) {
                choices.putIfAbsent(ChainCraftingPlan.itemChoice(node.item()), node.recipe().toString());
            }
        }
        // In the older format, "root" in provided stands for the target itself.
        if (saved.provided().contains("root")) provided.add(ChainCraftingPlan.itemChoice(item));
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Other keys are re-keyed through the loaded world's recipes, so with no world loaded the
        // older plan is returned unconverted and converted once a world is loaded.
        if (level == null) return saved;
        for (Map.Entry<String, String> entry : saved.choices().entrySet()) {
            ResourceLocation id = parse(entry.getValue());
            CraftingRecipe resolved = ChainCraftingRecipeIndex.find(level.m_7465_(), id);
            // Keys starting with "item/" are kept as they are. Other keys are re-keyed by the
            // output of the recipe they name, and they are dropped when the recipe cannot be found.
            if (entry.getKey().startsWith("item/") && !saved.provided().contains(entry.getKey())) {
                choices.put(entry.getKey(), entry.getValue());
            } else if (resolved != null && !saved.provided().contains(entry.getKey())) {
                choices.put(ChainCraftingPlan.itemChoice(resolved.m_8043_(level.m_9598_())), id.toString());
            }
        }
        // The converted plan gets fold 0 and a freshly serialized stack, and keeps favorite,
        // blocks, tree, bookmark worlds and layouts.
        SAVED.put(key(item), new Saved(saved.amount(), true, choices, provided, 0, stack(item),
                saved.favorite(), saved.blocked(), saved.tree(), saved.bookmarkWorlds(), saved.layouts()));
        save();
        return get(item);
    }

    /**
     * Sets how item is obtained inside target's plan. A null recipe marks it supplied and drops
     * its choice; a recipe becomes its choice and drops the supplied mark. Returns false for a
     * recipe blocked for the target, for a new supplied entry past MAX_CHOICES, or for a new
     * choice past 511.
     */
    public static boolean viewerRecipe(ItemStack target, ItemStack item, ResourceLocation recipe) {
        if (recipe != null && blocked(target).contains(recipe)) return false;
        Saved saved = viewer(target);
        Map<String, String> choices = new LinkedHashMap<>(saved.choices());
        Set<String> provided = new LinkedHashSet<>(saved.provided());
        String node = ChainCraftingPlan.itemChoice(item);
        if (recipe == null) {
            if (!provided.contains(node) && provided.size() >= ChainCraftingPlan.MAX_CHOICES) return false;
            choices.remove(node);
            provided.add(node);
        } else {
            if (!choices.containsKey(node) && choices.size() >= 511) return false;
            choices.put(node, recipe.toString());
            provided.remove(node);
        }
        // Nothing changed: success, with no save and no pending entry.
        if (choices.equals(saved.choices()) && provided.equals(saved.provided())) return true;
        // A real change clears the saved tree and resets fold to 0, so updateTree records a fresh
        // tree afterwards.
        SAVED.put(key(target), new Saved(saved.amount(), true, choices, provided, 0,
                saved.stack(), saved.favorite(), saved.blocked(), List.of(), saved.bookmarkWorlds(),
                saved.layouts()));
        String world = worldKey();
        PendingShared pending = PENDING_SHARED.get(key(target));
        // Pending keys recorded in another world are discarded rather than merged, so pending
        // entries only ever hold one world's changes.
        Set<String> changed = pending != null && pending.world().equals(world)
                ? new LinkedHashSet<>(pending.changed()) : new LinkedHashSet<>();
        changed.add(node);
        PENDING_SHARED.put(key(target), new PendingShared(world, Set.copyOf(changed)));
        save();
        return true;
    }

    /**
     * Drops the target plan's own choices and supplied marks for a branch, so shared policies
     * apply there again. Returns false without a world or with either stack for which m_41619_
     * holds. Shared policies are seeded first so branchKeys sees them.
     */
    public static boolean restoreShared(ItemStack target, ItemStack item) {
        if (target.m_41619_() || item.m_41619_() || Minecraft.m_91087_().f_91073_ == null) return false;
        Saved saved = viewer(target);
        String world = worldKey();
        if (!world.isEmpty()) seedShared(world);
        Set<String> branch = branchKeys(target, item, saved);
        Map<String, String> choices = new LinkedHashMap<>(saved.choices());
        choices.keySet().removeAll(branch);
        Set<String> provided = new LinkedHashSet<>(saved.provided());
        provided.removeAll(branch);
        // Nothing to remove still counts as success.
        if (choices.equals(saved.choices()) && provided.equals(saved.provided())) return true;
        String itemKey = key(target);
        SAVED.put(itemKey, new Saved(saved.amount(), saved.add(), choices, provided,
                saved.fold(), saved.stack(), saved.favorite(), saved.blocked(), List.of(),
                saved.bookmarkWorlds(), saved.layouts()));
        // Pending changes for the restored keys are forgotten, and the entry is removed once it is
        // empty.
        PendingShared pending = PENDING_SHARED.get(itemKey);
        if (pending != null) {
            Set<String> changes = new LinkedHashSet<>(pending.changed());
            changes.removeAll(branch);
            if (changes.isEmpty()) PENDING_SHARED.remove(itemKey);
            else PENDING_SHARED.put(itemKey, new PendingShared(pending.world(), Set.copyOf(changes)));
        }
        // Both caches for the target are dropped, so the next viewerOptions and updateTree calls
        // recompute instead of returning stale results.
        INHERITED.remove(itemKey);
        TREE_INPUTS.remove(itemKey);
        save();
        return true;
    }

    /**
     * Collects the choice keys belonging to the branch rooted at item inside target's plan. When
     * item matches target under m_150942_, every local key except the marker is returned.
     * Otherwise keys come from saved tree nodes under a node for item, from recipes reachable from
     * item, and from shared policies met on the way. Items on a path from target to item, found by
     * branchAncestors, are always left out.
     */
    private static Set<String> branchKeys(ItemStack target, ItemStack item, Saved saved) {
        Set<String> result = new LinkedHashSet<>();
        result.add(ChainCraftingPlan.itemChoice(item));
        if (ItemStack.m_150942_(target, item)) {
            result.addAll(saved.choices().keySet());
            result.addAll(saved.provided());
            result.remove("$explicit");
            return result;
        }
        ChainCraftingPlan.Options options = viewerOptions(target);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ChainCraftingRecipeIndex index = ChainCraftingClient.recipeIndex();
        Map<String, Shared> shared = SHARED.getOrDefault(worldKey(), Map.of());
        Set<String> protectedItems = branchAncestors(target, item, options, index);
        Map<String, ResourceLocation> routes = new LinkedHashMap<>();
        List<ChainCraftingPlan.Node> nodes = saved.nodes();
        // A node is cleared when it matches item, or when its parent was cleared and the node is
        // not protected. The check reads cleared[parent], which is only filled because nodes()
        // puts parents first.
        boolean[] cleared = new boolean[nodes.size()];
        for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
            ChainCraftingPlan.Node node = nodes.get(nodeIndex);
            boolean isBranch = ItemStack.m_150942_(item, node.item());
            cleared[nodeIndex] = !protectedItems.contains(ChainCraftingPlan.itemChoice(node.item())) &&
                    (isBranch || (node.parent() >= 0 && cleared[node.parent()]));
            if (cleared[nodeIndex]) {
                result.add(node.key());
                result.add(ChainCraftingPlan.itemChoice(node.item()));
            }
            // For each branch node, the policies of its tree ancestors supply routes. putIfAbsent
            // lets the nearest ancestor, and then the earliest branch node, win.
            if (isBranch) for (int parent = node.parent(); parent >= 0; parent = nodes.get(parent).parent()) {
                Shared policy = shared.get(ChainCraftingPlan.itemChoice(nodes.get(parent).item()));
                if (policy != null) policy.template().choices().forEach(routes::putIfAbsent);
            }
        }
        Shared policy = shared.get(ChainCraftingPlan.itemChoice(item));
        // The branch item's own policy overrides every ancestor route with putAll.
        if (policy != null) routes.putAll(policy.template().choices());
        // Walk the branch's recipe graph to collect every key it can reach
        Deque<ItemStack> queue = new ArrayDeque<>();
        queue.add(item);
        Set<String> expanded = new HashSet<>();
        Set<String> queued = new HashSet<>();
        queued.add(ChainCraftingPlan.itemChoice(item));
        // Expansion stops after 512 distinct keys, and queued also caps additions at 512, so large
        // or cyclic recipe graphs end; expanded skips duplicates.
        while (!queue.isEmpty() && expanded.size() < 512) {
            ItemStack current = queue.removeFirst();
            String key = ChainCraftingPlan.itemChoice(current);
            if (!expanded.add(key)) continue;
            result.add(key);
            Shared nested = shared.get(key);
            if (nested != null) {
                ChainCraftingSubtrees.Template template = nested.template();
                result.addAll(template.choices().keySet());
                result.addAll(template.provided());
                template.choices().forEach(routes::putIfAbsent);
            }
            // A local choice and a shared route are both followed when both exist. The unique
            // recipe from the index is used only when neither exists.
            Set<ResourceLocation> childRoutes = new LinkedHashSet<>();
            if (options.choices().containsKey(key)) childRoutes.add(options.choices().get(key));
            if (routes.containsKey(key)) childRoutes.add(routes.get(key));
            if (childRoutes.isEmpty()) {
                CraftingRecipe unique = index.unique(level, current, options.blocked());
                if (unique != null) childRoutes.add(unique.m_6423_());
            }
            for (ResourceLocation recipeId : childRoutes) {
                CraftingRecipe recipe = index.recipe(recipeId, current);
                // Routes whose recipe is unknown, or whose output does not match current under
                // m_150942_, are ignored.
                if (recipe == null || !ItemStack.m_150942_(current, recipe.m_8043_(level.m_9598_()))) continue;
                for (Ingredient ingredient : index.grid(recipe)) for (ItemStack child : ingredient.m_43908_()) {
                    String childKey = ChainCraftingPlan.itemChoice(child);
                    if (!protectedItems.contains(childKey) && queued.size() < 512 && queued.add(childKey)) {
                        queue.addLast(child);
                    }
                }
            }
        }
        // Shared templates can name protected items, so those keys are removed again at the end.
        result.removeAll(protectedItems);
        return result;
    }

    /**
     * Finds the items on some recipe path from target down to branch. A breadth-first walk from
     * target records which items use each ingredient, without expanding branch. Walking those
     * links upward from branch then gathers its ancestors, and target is always added. Example: A
     * uses B and C, and B uses C; with branch C the result is {A, B}.
     */
    private static Set<String> branchAncestors(
            ItemStack target, ItemStack branch, ChainCraftingPlan.Options options,
            ChainCraftingRecipeIndex index) {
        String branchKey = ChainCraftingPlan.itemChoice(branch);
        String targetKey = ChainCraftingPlan.itemChoice(target);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Map<String, Set<String>> parents = new HashMap<>();
        Set<String> visited = new HashSet<>();
        visited.add(targetKey);
        Deque<ItemStack> queue = new ArrayDeque<>();
        queue.add(target);
        while (!queue.isEmpty()) {
            ItemStack current = queue.removeFirst();
            String key = ChainCraftingPlan.itemChoice(current);
            if (key.equals(branchKey)) continue;
            ResourceLocation route = options.choices().get(key);
            CraftingRecipe recipe = route == null
                    ? index.unique(level, current, options.blocked())
                    : index.recipe(route, current);
            if (recipe == null || !ItemStack.m_150942_(current, recipe.m_8043_(level.m_9598_()))) continue;
            for (Ingredient ingredient : index.grid(recipe)) for (ItemStack child : ingredient.m_43908_()) {
                String childKey = ChainCraftingPlan.itemChoice(child);
                // Once 512 keys are visited, new children are ignored, but links to children
                // already seen are still recorded.
                if (visited.size() >= 512 && !visited.contains(childKey)) continue;
                parents.computeIfAbsent(childKey, ignored -> new HashSet<>()).add(key);
                if (visited.add(childKey)) queue.addLast(child);
            }
        }
        Set<String> result = new HashSet<>();
        Deque<String> parentQueue = new ArrayDeque<>();
        parentQueue.add(branchKey);
        while (!parentQueue.isEmpty()) {
            for (String parent : parents.getOrDefault(parentQueue.removeFirst(), Set.of())) {
                // branch itself is excluded, so a cycle back through it does not make it its own
                // ancestor.
                if (!parent.equals(branchKey) && result.add(parent)) parentQueue.addLast(parent);
            }
        }
        result.add(targetKey);
        return result;
    }

    /**
     * Returns the local options merged with the current world's shared templates by
     * ChainCraftingSubtrees.inherit. With no level or an empty world key, the local options are
     * returned unchanged and nothing is cached.
     */
    public static ChainCraftingPlan.Options viewerOptions(ItemStack item) {
        ChainCraftingPlan.Options local = viewer(item).options(List.of());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        String world = worldKey();
        if (level == null || world.isEmpty()) return local;
        seedShared(world);
        ChainCraftingRecipeIndex index = ChainCraftingRecipeIndex.live(level);
        String target = key(item);
        Inherited cached = INHERITED.get(target);
        // A cached result is reused only when the local options are equal, the world matches, the
        // index is the same object, and neither revision has moved.
        if (cached != null && cached.local().equals(local) && cached.world().equals(world) &&
                cached.index() == index && cached.sharedRevision() == sharedRevision &&
                cached.hintRevision() == index.hintRevision()) return cached.options();
        // Templates are built once per world and reused until sharedChanged or clearContext clears
        // TEMPLATES.
        Map<String, ChainCraftingSubtrees.Template> templates = TEMPLATES.computeIfAbsent(world, ignored -> {
            Map<String, ChainCraftingSubtrees.Template> result = new LinkedHashMap<>();
            SHARED.getOrDefault(world, Map.of()).forEach((key, shared) -> result.put(key, shared.template()));
            return Map.copyOf(result);
        });
        ChainCraftingPlan.Options options = ChainCraftingSubtrees.inherit(
                level, index, item, local, templates);
        // At 256 entries the earliest inserted entry is dropped before adding. Re-putting an
        // existing key does not move it forward.
        if (INHERITED.size() >= 256) INHERITED.remove(INHERITED.keySet().iterator().next());
        INHERITED.put(target, new Inherited(local, world, index, sharedRevision,
                index.hintRevision(), options));
        return options;
    }

    /**
     * Stores a plan for item as the most recent entry. Amount, add, choices, supplied set and fold
     * are replaced, while favorite, blocks, tree, bookmark worlds and layouts carry over from any
     * previous plan. Stacks for which m_41619_ holds are ignored.
     */
    public static void remember(ItemStack item, int amount, boolean add,
                                Map<String, ResourceLocation> choices, Set<String> provided, int fold) {
        if (item.m_41619_()) return;
        load();
        String target = key(item);
        Saved previous = SAVED.get(target);
        Map<String, String> stored = new LinkedHashMap<>();
        choices.forEach((key, value) -> stored.put(key, value.toString()));
        Saved saved = new Saved(amount, add, stored, provided, fold, stack(item),
                previous != null && previous.favorite(),
                previous == null ? Set.of() : previous.blocked(),
                previous == null ? List.of() : previous.tree(),
                previous == null ? Set.of() : previous.bookmarkWorlds(),
                previous == null ? List.of() : previous.layouts());
        // The write is skipped only when the plan is unchanged and its key is already last in
        // SAVED; otherwise it is re-added at the end.
        if (saved.equals(previous) && target.equals(SAVED.keySet().stream().reduce((first, second) -> second).orElse(""))) return;
        SAVED.remove(target);
        SAVED.put(target, saved);
        ITEMS.put(target, item.m_255036_(1));
        // Non-favorites beyond MAX_RECENT are evicted oldest first, and favorites are never
        // evicted here. Example: with 128 non-favorites stored, adding a new one removes the first
        // non-favorite in SAVED order.
        while (SAVED.values().stream().filter(entry -> !entry.favorite()).count() > MAX_RECENT) {
            String removed = SAVED.entrySet().stream()
                    .filter(entry -> !entry.getValue().favorite())
                    .findFirst().orElseThrow().getKey();
            SAVED.remove(removed);
            ITEMS.remove(removed);
        }
        save();
    }

    /**
     * Adds the current world to a plan's bookmark worlds or removes it, and favorite then records
     * whether any world remains. Returns false with no plan or no world, when a new favorite would
     * pass MAX_FAVORITES, or when more than 64 worlds would result. A non-null tree is passed to
     * updateTree in both the changed and unchanged cases.
     */
    public static boolean setGrouped(ItemStack item, boolean grouped, ChainCraftingPlan.Analysis tree) {
        load();
        String target = key(item);
        String world = worldKey();
        Saved previous = SAVED.get(target);
        if (previous == null || world.isEmpty() ||
                grouped && !previous.favorite() &&
                        SAVED.values().stream().filter(Saved::favorite).count() >= MAX_FAVORITES) return false;
        Set<String> worlds = new LinkedHashSet<>(previous.bookmarkWorlds());
        if (grouped) worlds.add(world); else worlds.remove(world);
        if (worlds.size() > 64) return false;
        if (worlds.equals(previous.bookmarkWorlds()) && previous.favorite() == !worlds.isEmpty()) {
            if (tree != null) updateTree(item, tree);
            return true;
        }
        SAVED.put(target, new Saved(previous.amount(), previous.add(), previous.choices(),
                previous.provided(), previous.fold(), previous.stack(), !worlds.isEmpty(),
                previous.blocked(), previous.tree(), worlds, previous.layouts()));
        // SAVED is updated before updateTree runs, so updateTree sees the new bookmark worlds and
        // may publish the tree for this world.
        if (tree != null) updateTree(item, tree);
        save();
        return true;
    }

    /**
     * Adds a layout unless one with the same signature is already stored. Stored entries that no
     * longer parse are dropped while rebuilding. When 128 remain, the oldest is removed to make
     * room.
     */
    public static void rememberLayout(ItemStack item, NativeCraftingLayout layout) {
        Saved saved = viewer(item);
        LinkedHashMap<String, SavedLayout> retained = new LinkedHashMap<>();
        for (SavedLayout value : saved.layouts()) {
            NativeCraftingLayout stored = value.layout();
            if (stored != null) retained.put(stored.signature(), value);
        }
        if (retained.containsKey(layout.signature())) return;
        if (retained.size() >= 128) retained.remove(retained.keySet().iterator().next());
        retained.put(layout.signature(), SavedLayout.of(layout));
        SAVED.put(key(item), new Saved(saved.amount(), saved.add(), saved.choices(), saved.provided(),
                saved.fold(), saved.stack(), saved.favorite(), saved.blocked(), saved.tree(),
                saved.bookmarkWorlds(), retained.values().stream().limit(128).toList()));
        save();
    }

    /**
     * Records the analysed tree for an existing plan and, for plans bookmarked in this world,
     * publishes shared policies. It does nothing when there is no plan, or when the same Saved
     * object was last paired with a tree of the same content.
     */
    public static void updateTree(ItemStack item, ChainCraftingPlan.Analysis tree) {
        load();
        String key = key(item);
        Saved previous = SAVED.get(key);
        if (previous == null) return;
        TreeInput cached = TREE_INPUTS.get(key);
        if (cached != null && cached.saved() == previous && cached.tree().sameContent(tree)) return;
        Map<String, String> choices = new LinkedHashMap<>(previous.choices());
        // Favorites without "$explicit" still key choices by node key, so the tree's recipes are
        // copied in. If that passes MAX_CHOICES, the whole update is abandoned.
        if (previous.favorite() && !previous.provided().contains("$explicit")) {
            for (ChainCraftingPlan.Node node : tree.nodes()) {
                if (node.recipe() != null) choices.put(node.key(), node.recipe().toString());
            }
        }
        if (choices.size() > ChainCraftingPlan.MAX_CHOICES) return;
        // Valid stored layouts are kept, and index hints for each node's recipe are added or
        // replace entries with the same signature. A replaced entry keeps its position, and only
        // the first 128 in order are stored.
        LinkedHashMap<String, SavedLayout> layouts = new LinkedHashMap<>();
        previous.layouts().forEach(value -> {
            NativeCraftingLayout layout = value.layout();
            if (layout != null) layouts.put(layout.signature(), value);
        });
        if (Minecraft.m_91087_().f_91073_ != null) {
            ChainCraftingRecipeIndex index = ChainCraftingClient.recipeIndex();
            for (ChainCraftingPlan.Node node : tree.nodes()) {
                if (node.recipe() == null) continue;
                for (NativeCraftingLayout layout : index.layoutHints(node.recipe(), node.item())) {
                    layouts.put(layout.signature(), SavedLayout.of(layout));
                }
            }
        }
        Saved saved = new Saved(previous.amount(), previous.add(), choices,
                previous.provided(), previous.fold(), previous.stack(), previous.favorite(),
                previous.blocked(), tree.nodes().stream().map(SavedNode::of).toList(),
                previous.bookmarkWorlds(), layouts.values().stream().limit(128).toList());
        if (!saved.equals(previous)) {
            SAVED.put(key, saved);
            save();
        }
        // Pending keys go to shareTree only when they were recorded for this world; otherwise an
        // empty set is passed.
        PendingShared pending = PENDING_SHARED.get(key);
        String world = worldKey();
        if (!world.isEmpty() && saved.bookmarkWorlds().contains(world) &&
                shareTree(key, saved, tree, world, pending != null && pending.world().equals(world)
                        ? pending.changed() : Set.of())) sharedChanged();
        // Pending keys are kept only while they belong to this world and
        // ChainCraftingSubtrees.contains still reports the root subtree against the excluded
        // policies; otherwise they are discarded.
        if (pending != null && (!pending.world().equals(world) ||
                !ChainCraftingSubtrees.contains(tree, 0, excludedShared(saved, world))))
            PENDING_SHARED.remove(key);
        // Keeps previous when nothing changed, because SAVED then still holds previous, and the
        // identity check at the top compares against that object.
        TREE_INPUTS.put(key, new TreeInput(saved.equals(previous) ? previous : saved, tree));
        // Beyond 256 entries, only keys no longer in SAVED are removed, so the map may stay above
        // 256.
        if (TREE_INPUTS.size() > 256) TREE_INPUTS.keySet().retainAll(SAVED.keySet());
    }

    /**
     * Once per world per session, republishes policies from every plan bookmarked for this world
     * and no other, rebuilding an Analysis from the saved nodes with the first node as root. It
     * passes null for changed, so existing policies are never overwritten here.
     */
    private static void seedShared(String world) {
        if (!SEEDED_WORLDS.add(world)) return;
        boolean changed = false;
        for (Map.Entry<String, Saved> entry : SAVED.entrySet()) {
            Saved saved = entry.getValue();
            List<ChainCraftingPlan.Node> nodes = saved.nodes();
            if (saved.bookmarkWorlds().equals(Set.of(world)) && !nodes.isEmpty()) {
                ChainCraftingPlan.Analysis tree = new ChainCraftingPlan.Analysis(
                        nodes.get(0).item(), nodes.get(0).required(), 0, 0, false,
                        "tree", nodes, List.of());
                changed |= shareTree(entry.getKey(), saved, tree, world, null);
            }
        }
        if (changed) sharedChanged();
    }

    // Publishes the recorded subtree choices of a plan as shared policies for the world
    private static boolean shareTree(String source, Saved saved, ChainCraftingPlan.Analysis tree,
                                     String world, Set<String> changed) {
        boolean changedAny = false;
        Map<String, Shared> shared = SHARED.computeIfAbsent(world, ignored -> new LinkedHashMap<>());
        Set<String> excluded = excludedShared(saved, world);
        // A node is skipped when it has no recipe, when its node key is supplied, or when it lies
        // in a subtree that uses an excluded policy.
        for (ChainCraftingPlan.Node node : tree.nodes()) {
            if (node.recipe() == null || saved.provided().contains(node.key()) ||
                    !excluded.isEmpty() && ChainCraftingSubtrees.contains(tree, node.id(), excluded)) continue;
            String key = ChainCraftingPlan.itemChoice(node.item());
            Shared previous = shared.get(key);
            // A recipe is published only when the plan chose it, either under the item key or
            // under the older node key.
            boolean selected = node.recipe().toString().equals(saved.choices().get(key)) ||
                    node.recipe().toString().equals(saved.choices().get(node.key()));
            // An existing policy is kept when changed is null, when it came from another plan and
            // this node is not the root, or when contains reports none of the changed keys under
            // this node. So a plan may always replace the policy of its own root item.
            if (!selected || previous != null && (changed == null ||
                    !source.equals(previous.source()) && node.parent() >= 0) ||
                    previous != null && changed != null &&
                            !ChainCraftingSubtrees.contains(tree, node.id(), changed)) continue;
            ChainCraftingSubtrees.Template captured =
                    ChainCraftingSubtrees.capture(tree, node.id());
            if (captured == null) continue;
            Shared policy = Shared.of(source, captured);
            // An equal policy does not count as a change, so sharedChanged and a write follow only
            // real differences.
            if (policy.equals(previous)) continue;
            shared.put(key, policy);
            changedAny = true;
        }
        return changedAny;
    }

    /**
     * Returns the items of shared policies that this plan would inherit through a recipe blocked
     * by the plan or the world. A policy is ignored when the plan supplies its item or chooses
     * another recipe for it. Example: the policy for X routes Y to recipe r, r is blocked, and the
     * plan has no choice for Y: X is excluded.
     */
    private static Set<String> excludedShared(Saved saved, String world) {
        Set<String> blockedIds = new HashSet<>(saved.blocked());
        blockedIds.addAll(GLOBAL_BLOCKS.getOrDefault(world, Set.of()));
        if (blockedIds.isEmpty()) return Set.of();
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, Shared> policy :
                SHARED.getOrDefault(world, Map.of()).entrySet()) {
            String ownNode = policy.getKey();
            Shared shared = policy.getValue();
            String override = saved.choices().get(ownNode);
            if (saved.provided().contains(ownNode) ||
                    override != null && !override.equals(shared.choices().get(ownNode))) continue;
            for (Map.Entry<String, String> route : shared.choices().entrySet()) {
                String targetOverride = saved.choices().get(route.getKey());
                if (blockedIds.contains(route.getValue()) &&
                        !saved.provided().contains(route.getKey()) &&
                        (targetOverride == null || targetOverride.equals(route.getValue()))) {
                    result.add(ownNode);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Trims SHARED to 64 worlds, dropping the oldest first, then to 512 policies in total.
     */
    private static void sharedChanged() {
        while (SHARED.size() > 64) SHARED.remove(SHARED.keySet().iterator().next());
        // Policies are removed from the first world one at a time; a world left empty is removed
        // on a later pass.
        while (SHARED.values().stream().mapToInt(Map::size).sum() > 512) {
            Map.Entry<String, Map<String, Shared>> first = SHARED.entrySet().iterator().next();
            if (first.getValue().isEmpty()) SHARED.remove(first.getKey());
            else first.getValue().remove(first.getValue().keySet().iterator().next());
        }
        // Bumping the revision and clearing both caches makes every later viewerOptions call
        // rebuild from SHARED.
        sharedRevision++;
        TEMPLATES.clear();
        INHERITED.clear();
        write(SHARED_FILE, SHARED);
    }

    /**
     * A version 0 policy keeps only those supplied keys that its source plan still supplies,
     * either listed directly or as nodes with reason "provided" or with a supplied node key.
     * Without a source plan it is returned unchanged as version 0.
     */
    private static Shared upgradeShared(Shared stored) {
        if (stored.version() >= 1) return stored;
        Saved source = SAVED.get(stored.source());
        if (source == null) return stored;
        Set<String> provided = new LinkedHashSet<>(source.provided());
        for (ChainCraftingPlan.Node node : source.nodes()) {
            if (node.reason().equals("provided") || source.provided().contains(node.key()))
                provided.add(ChainCraftingPlan.itemChoice(node.item()));
        }
        Set<String> filtered = new LinkedHashSet<>(stored.provided());
        filtered.retainAll(provided);
        return new Shared(stored.source(), stored.choices(), filtered, 1);
    }

    /**
     * Returns "" with no level, or when neither an integrated server nor server data is present.
     * Otherwise the key is computed once per ClientLevel object.
     */
    public static String worldKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            scopeLevel = null;
            return scopeKey = "";
        }
        if (scopeLevel == mc.f_91073_) return scopeKey;
        IntegratedServer local = mc.m_91092_();
        ServerData remote = mc.m_91089_();
        // The world is identified by a name-based UUID of its save path or server address
        String identity = local != null ? "local|" + local.m_129843_(LevelResource.f_78182_)
                .toAbsolutePath().normalize() :
                remote != null ? "server|" + remote.f_105363_.toLowerCase(Locale.ROOT) : "";
        // An empty identity is not cached, so the next call computes it again.
        scopeLevel = identity.isEmpty() ? null : mc.f_91073_;
        scopeKey = identity.isEmpty() ? "" :
                UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
        return scopeKey;
    }

    /**
     * Unparsable ids are skipped, and the result is immutable; it is empty when no world is loaded
     * unless blocks are stored under an empty key.
     */
    public static Set<ResourceLocation> globalBlocked() {
        load();
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (String value : GLOBAL_BLOCKS.getOrDefault(worldKey(), Set.of())) {
            ResourceLocation id = parse(value);
            if (id != null) result.add(id);
        }
        return Set.copyOf(result);
    }

    /**
     * Union of the world's global blocks and the plan's own, without duplicates.
     */
    public static Set<ResourceLocation> blocked(ItemStack item) {
        Set<ResourceLocation> result = new LinkedHashSet<>(globalBlocked());
        Saved saved = get(item);
        if (saved != null) for (String value : saved.blocked()) {
            ResourceLocation id = parse(value);
            if (id != null) result.add(id);
        }
        return Set.copyOf(result);
    }

    /**
     * Checks only the plan's own blocks, not the world's global ones.
     */
    public static boolean blockedHere(ItemStack item, ResourceLocation recipe) {
        Saved saved = get(item);
        return saved != null && saved.blocked().contains(recipe.toString());
    }

    /**
     * Adds or removes recipes in the plan's own blocks or, with global, in the current world's
     * blocks. Returns false with no plan, with global and no world, or when the result passes
     * MAX_SCOPE_BLOCKS. Returns true when nothing changes.
     */
    public static boolean setBlocked(ItemStack item, Collection<ResourceLocation> recipes, boolean global, boolean block) {
        load();
        Saved saved = get(item);
        String world = worldKey();
        if (saved == null || global && world.isEmpty()) return false;
        Set<String> scope = new LinkedHashSet<>(global ? GLOBAL_BLOCKS.getOrDefault(world, Set.of())
                : saved.blocked());
        for (ResourceLocation recipe : recipes) if (block) scope.add(recipe.toString());
        else scope.remove(recipe.toString());
        if (scope.size() > MAX_SCOPE_BLOCKS) return false;
        if (scope.equals(global ? GLOBAL_BLOCKS.getOrDefault(world, Set.of()) : saved.blocked())) return true;
        // Global blocks are written straight to their own file, while plan blocks go through
        // save(), so only plan blocks wait for an open batch.
        if (global) {
            GLOBAL_BLOCKS.put(world, Set.copyOf(scope));
            write(BLOCKS_FILE, GLOBAL_BLOCKS);
        } else {
            SAVED.put(key(item), new Saved(saved.amount(), saved.add(), saved.choices(), saved.provided(),
                    saved.fold(), saved.stack(), saved.favorite(), scope, saved.tree(),
                    saved.bookmarkWorlds(), saved.layouts()));
            save();
        }
        return true;
    }

    /**
     * Fills stacks for plans saved without one by scanning the level's crafting recipes and
     * matching output keys. The flag is set before scanning, so unmatched plans are not scanned
     * again until clearContext.
     */
    private static void resolveTargets() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (resolvedTargets || level == null) return;
        resolvedTargets = true;
        Set<String> missing = new HashSet<>();
        SAVED.forEach((key, value) -> { if (value.stack() == null) missing.add(key); });
        if (missing.isEmpty()) return;
        boolean changed = false;
        for (CraftingRecipe recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            ItemStack item = recipe.m_8043_(level.m_9598_());
            if (item.m_41619_()) continue;
            String key = key(item);
            if (!missing.remove(key)) continue;
            Saved saved = SAVED.get(key);
            SAVED.put(key, new Saved(saved.amount(), saved.add(), saved.choices(),
                    saved.provided(), saved.fold(), stack(item), saved.favorite(),
                    saved.blocked(), saved.tree(), saved.bookmarkWorlds(), saved.layouts()));
            ITEMS.put(key, item.m_255036_(1));
            changed = true;
            // The scan stops as soon as every missing plan has a stack.
            if (missing.isEmpty()) break;
        }
        if (changed) save();
    }

    /**
     * Runs writes with plan saves deferred, though revision still rises on each save. Because the
     * check sits in finally, the outermost call writes SAVED once even if writes throws. Block and
     * shared writes are not deferred.
     */
    public static void batch(Runnable writes) {
        batchDepth++;
        try {
            writes.run();
        } finally {
            if (--batchDepth == 0 && batchDirty) {
                batchDirty = false;
                write(FILE, SAVED);
            }
        }
    }

    /**
     * Inside a batch only the dirty flag and revision change, and batch() writes later.
     */
    private static void save() {
        if (batchDepth > 0) {
            batchDirty = true;
            revision++;
        } else write(FILE, SAVED);
    }

    /**
     * Every call raises revision; when the file is written is left to WRITER.
     */
    private static void write(Path file, Object value) {
        revision++;
        WRITER.write(file, value);
    }

    public static void flush() {
        WRITER.flush();
    }

    /**
     * Resets only per-context caches. SAVED, SHARED, global blocks, PENDING_SHARED and
     * SEEDED_WORLDS are kept.
     */
    public static void clearContext() {
        scopeLevel = null;
        scopeKey = "";
        resolvedTargets = false;
        INHERITED.clear();
        TREE_INPUTS.clear();
        TEMPLATES.clear();
    }

    /**
     * Reads the files once. The plan file may be at most 32 MiB and the block file at most 1 MiB.
     * An exception stops reading plans and blocks, but the shared file is still tried in its own
     * try block.
     */
    private static void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (Files.isRegularFile(FILE) && Files.size(FILE) <= 32 * 1024 * 1024) {
                Map<String, Saved> saved = GSON.fromJson(Files.readString(FILE),
                        new TypeToken<Map<String, Saved>>() {}.getType());
                // Only the first 256 plans are read. A plan past any limit, or with a choice or
                // supplied key longer than 64 characters, is skipped whole rather than truncated.
                if (saved != null) saved.entrySet().stream().limit(256).forEach(entry -> {
                    Saved value = entry.getValue();
                    if (value == null || value.choices().size() > ChainCraftingPlan.MAX_CHOICES ||
                            value.provided().size() > ChainCraftingPlan.MAX_CHOICES || value.blocked().size() > MAX_SCOPE_BLOCKS ||
                            value.tree().size() > ChainCraftingPlan.MAX_NODES || value.bookmarkWorlds().size() > 64 ||
                            value.choices().keySet().stream().anyMatch(key -> key.length() > 64) ||
                            value.provided().stream().anyMatch(key -> key.length() > 64)) return;
                    SAVED.put(entry.getKey(), value);
                    ItemStack item = item(value.stack());
                    // A plan whose stack does not parse is kept in SAVED without an ITEMS entry
                    // until resolveTargets fills it.
                    if (!item.m_41619_()) ITEMS.put(entry.getKey(), item);
                });
            }
            if (Files.isRegularFile(BLOCKS_FILE) && Files.size(BLOCKS_FILE) <= 1024 * 1024) {
                Map<String, Set<String>> saved = GSON.fromJson(Files.readString(BLOCKS_FILE),
                        new TypeToken<Map<String, Set<String>>>() {}.getType());
                if (saved != null) saved.forEach((world, blocked) -> {
                    if (blocked != null && blocked.size() <= MAX_SCOPE_BLOCKS)
                        GLOBAL_BLOCKS.put(world, Set.copyOf(blocked));
                });
            }
        } catch (IOException | RuntimeException exception) {
            warn("read", exception);
        }
        try {
            // The shared file may be at most 64 MiB. World keys and policy sources must be exactly
            // 36 characters, and at most 64 worlds and 512 policies are accepted overall.
            if (Files.isRegularFile(SHARED_FILE) && Files.size(SHARED_FILE) <= 64 * 1024 * 1024) {
                Map<String, Map<String, Shared>> saved = GSON.fromJson(Files.readString(SHARED_FILE),
                        new TypeToken<Map<String, Map<String, Shared>>>() {}.getType());
                int accepted = 0;
                boolean upgraded = false;
                if (saved != null) for (Map.Entry<String, Map<String, Shared>> entry : saved.entrySet()) {
                    if (SHARED.size() < 64 && entry.getKey() != null &&
                            entry.getKey().length() == 36 && entry.getValue() != null) {
                        Map<String, Shared> policies = new LinkedHashMap<>();
                        for (Map.Entry<String, Shared> value : entry.getValue().entrySet()) {
                            if (accepted >= 512) break;
                            Shared stored = value.getValue();
                            if (value.getKey() == null || stored == null ||
                                    stored.source() == null || stored.source().length() != 36) continue;
                            try {
                                Shared next = upgradeShared(stored);
                                upgraded |= next != stored;
                                stored = next;
                                ChainCraftingSubtrees.Template template = stored.template();
                                // A policy must hold a choice for its own key and keep every
                                // choice after parsing. An IllegalArgumentException during upgrade
                                // or conversion also skips it.
                                if (!template.choices().containsKey(value.getKey()) ||
                                        template.choices().size() != stored.choices().size()) continue;
                            } catch (IllegalArgumentException invalid) {
                                continue;
                            }
                            policies.put(value.getKey(), stored);
                            accepted++;
                        }
                        if (!policies.isEmpty()) SHARED.put(entry.getKey(), policies);
                    }
                }
                // Upgraded policies are written back once through sharedChanged, which also
                // applies the size caps.
                if (upgraded) sharedChanged();
            }
        } catch (IOException | RuntimeException exception) {
            warn("read shared", exception);
        }
    }

    /**
     * Logs through SLF4J with the action word filled in, and passes the exception as the last
     * argument.
     */
    private static void warn(String action, Exception exception) {
        LoggerFactory.getLogger(ChainCraftingPlans.class)
                .warn("Unable to {} chain crafting plans", action, exception);
    }
}
