/*
 * Defines the data exchanged for chain crafting. Options carries route preferences, per-node
 * recipe choices, provided keys and blocked recipes. Analysis carries the planner's result as a
 * flat list of Node entries linked by parent ids, plus Shortage entries that point back at node
 * ids. Each record normalises its inputs in its compact constructor, and the MAX_ constants bound
 * its sizes. Every write has a read counterpart that must consume the same fields in the same
 * order, and each read checks every list length through size() before looping. completeTree and
 * activeTreeProblem judge an analysed tree by its node reason strings.
 */
package org.galrora.chaincrafting.common.crafting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/// Serialized shape of a chain crafting plan: options, analysed nodes and shortages.
public final class ChainCraftingPlan {

    public static final int MAX_NODES = 512;
    public static final int MAX_CHOICES = 512;
    public static final int MAX_PREFERENCES = 128;
    public static final int MAX_BLOCKED = 1024;
    public static final int MAX_AMOUNT = 1024;
    public static final String EXPLICIT = "$explicit";

    /**
     * Builds the key from the item's registry id and the text of the stack's tag, joined by "|"
     * and hashed into a name-based UUID. Stack count plays no part, so two stacks of the same item
     * with identical tag text share a key, and any difference in tag text gives another key.
     */
    public static String itemKey(ItemStack stack) {
        return UUID.nameUUIDFromBytes((BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + "|" + stack.m_41783_())
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The "item/" prefix keeps item-level entries in Options.provided apart from node keys such as
     * "root".
     */
    public static String itemChoice(ItemStack stack) {
        return "item/" + itemKey(stack);
    }

    public record Options(List<ResourceLocation> routes, Map<String, ResourceLocation> choices,
                          Set<String> provided, Set<ResourceLocation> blocked) {

        public Options(List<ResourceLocation> routes,
                       Map<String, ResourceLocation> choices,
                       Set<String> provided) {
            this(routes, choices, provided, Set.of());
        }

        /**
         * Copies every collection so later changes by the caller cannot reach the record, then
         * rejects oversized input: routes may hold at most MAX_PREFERENCES (128) entries, choices
         * and provided at most MAX_CHOICES (512) each, and blocked at most MAX_BLOCKED (1024).
         */
        public Options {
            routes = List.copyOf(routes);
            choices = Map.copyOf(choices);
            provided = Set.copyOf(provided);
            blocked = Set.copyOf(blocked);
            if (routes.size() > MAX_PREFERENCES || choices.size() > MAX_CHOICES ||
                    provided.size() > MAX_CHOICES || blocked.size() > MAX_BLOCKED)
                throw new IllegalArgumentException("Too many chain recipe choices");
        }

        /**
         * A request that sets only routes, with no choices, provisions or blocks.
         */
        public static Options defaults(List<ResourceLocation> routes) {
            return new Options(routes, Map.of(), Set.of());
        }

        /**
         * The EXPLICIT marker is stored as an ordinary provided entry, so it also counts toward
         * the provided limit.
         */
        public boolean explicit() { return provided.contains(EXPLICIT); }
        /// A provision keyed by the node wins; the item-based provision only applies when the node
        /// has no recipe choice of its own.
        public boolean supplied(String key, ItemStack stack) {
            // Example: with choices {"n3" -> r} and provided {itemChoice(stack)}, supplied("n3",
            // stack) is false because n3 has its own choice, while supplied("n4", stack) is true.
            return provided.contains(key) || (!choices.containsKey(key) &&
                    provided.contains(ChainCraftingPlan.itemChoice(stack)));
        }

        /// Returns a copy that retains all unrelated choices while overriding only the requested
        /// root.
        public Options rootRecipe(ResourceLocation recipe) {
            // The LinkedHashMap keeps every existing entry, and put replaces any earlier "root"
            // choice.
            Map<String, ResourceLocation> selected = new LinkedHashMap<>(choices);
            selected.put("root", recipe);
            return new Options(routes, selected, provided, blocked);
        }

        /**
         * Plain form: read() accepts at most MAX_PREFERENCES choices and provisions and has no
         * blocked field, so larger options are refused here rather than producing data the reader
         * would reject or drop. Larger or blocking options need writePolicy and readPolicy.
         */
        public void write(FriendlyByteBuf buf) {
            if (choices.size() > MAX_PREFERENCES || provided.size() > MAX_PREFERENCES || !blocked.isEmpty())
                throw new IllegalArgumentException("Policy options require a policy-aware request");
            writeFields(buf);
        }
        /**
         * Writes routes, then key/recipe pairs, then provided keys, each list preceded by its
         * size; keys are bounded to 64 characters, the same bound the readers use.
         */
        private void writeFields(FriendlyByteBuf buf) {
            buf.m_130130_(routes.size());
            routes.forEach(buf::m_130085_);
            buf.m_130130_(choices.size());
            choices.forEach((key, recipe) -> { buf.m_130072_(key, 64); buf.m_130085_(recipe); });
            buf.m_130130_(provided.size());
            provided.forEach(key -> buf.m_130072_(key, 64));
        }

        public static Options read(FriendlyByteBuf buf) {
            return readFields(buf, MAX_PREFERENCES);
        }
        /**
         * Shared by both readers. choiceLimit bounds choices and provided, while routes stay
         * bounded by MAX_PREFERENCES. The returned options always have an empty blocked set.
         */
        private static Options readFields(FriendlyByteBuf buf, int choiceLimit) {
            List<ResourceLocation> routes = new ArrayList<>();
            for (int size = ChainCraftingPlan.size(buf, MAX_PREFERENCES), i = 0; i < size; i++)
                routes.add(buf.m_130281_());
            Map<String, ResourceLocation> choices = new LinkedHashMap<>();
            for (int size = ChainCraftingPlan.size(buf, choiceLimit), i = 0; i < size; i++)
                choices.put(buf.m_130136_(64), buf.m_130281_());
            Set<String> provided = new LinkedHashSet<>();
            for (int size = ChainCraftingPlan.size(buf, choiceLimit), i = 0; i < size; i++)
                provided.add(buf.m_130136_(64));
            return new Options(routes, choices, provided);
        }

        /**
         * Appends the blocked list after the common fields, so only readPolicy can decode this
         * layout.
         */
        public void writePolicy(FriendlyByteBuf buf) { writeFields(buf); buf.m_130130_(blocked.size());
            blocked.forEach(buf::m_130085_); }
        public static Options readPolicy(FriendlyByteBuf buf) {
            // Reads the common fields with the full MAX_CHOICES limit, then the trailing blocked
            // list, and rebuilds the record so that it includes the blocked recipes.
            var options = readFields(buf, MAX_CHOICES);
            Set<ResourceLocation> blocked = new LinkedHashSet<>();
            for (int size = ChainCraftingPlan.size(buf, MAX_BLOCKED), i = 0; i < size; i++)
                blocked.add(buf.m_130281_());
            return new Options(options.routes, options.choices, options.provided, blocked);
        }
    }

    /**
     * One analysed step. parent refers to another node's id, and slot and parentRecipe say where
     * this node feeds into its parent. parentRecipe and recipe may be null, which the wire format
     * marks with a presence flag.
     */
    public record Node(int id, int parent, int slot, ResourceLocation parentRecipe, String key,
                       ItemStack item, int required, int available, int produced, int missing,
                       int batches, ResourceLocation recipe, String reason, boolean tool) {
        public Node {
            // The stack is passed through m_255036_(1); quantities are kept in the int fields
            // instead.
            item = item.m_255036_(1);
        }
    }

    /**
     * nodes holds the ids of the nodes affected by this shortage.
     */
    public record Shortage(ItemStack item, int amount, String reason, List<Integer> nodes) {
        public Shortage {
            item = item.m_255036_(1);
            nodes = List.copyOf(nodes);
        }
    }

    public record Analysis(ItemStack target, int goal, int have, int batches, boolean ready,
                           String reason, List<Node> nodes,
                           List<Shortage> shortages) {
        public Analysis {
            target = target.m_255036_(1);
            nodes = List.copyOf(nodes);
            shortages = List.copyOf(shortages);
        }

        /**
         * Compares field by field, using m_41728_ for stacks, because the generated record equals
         * would compare ItemStack components by identity. Nodes and shortages are compared by
         * position, so the same entries in another order count as different.
         */
        public boolean sameContent(Analysis other) {
            if (other == null || !ItemStack.m_41728_(target, other.target) || goal != other.goal ||
                    have != other.have || batches != other.batches || ready != other.ready ||
                    !reason.equals(other.reason) || nodes.size() != other.nodes.size() ||
                    shortages.size() != other.shortages.size()) return false;
            for (int i = 0; i < nodes.size(); i++) {
                Node a = nodes.get(i), b = other.nodes.get(i);
                if (a.id != b.id || a.parent != b.parent || a.slot != b.slot ||
                        !Objects.equals(a.parentRecipe, b.parentRecipe) ||
                        !a.key.equals(b.key) || !ItemStack.m_41728_(a.item, b.item) ||
                        a.required != b.required || a.available != b.available ||
                        a.produced != b.produced || a.missing != b.missing ||
                        a.batches != b.batches || !Objects.equals(a.recipe, b.recipe) ||
                        !a.reason.equals(b.reason) || a.tool != b.tool) return false;
            }
            for (int i = 0; i < shortages.size(); i++) {
                Shortage a = shortages.get(i), b = other.shortages.get(i);
                if (!ItemStack.m_41728_(a.item, b.item) || a.amount != b.amount ||
                        !a.reason.equals(b.reason) || !a.nodes.equals(b.nodes)) return false;
            }
            return true;
        }

        /**
         * A result with no tree: zero batches, not ready, and no nodes or shortages. completeTree
         * returns false for it because the node list is empty.
         */
        public static Analysis unavailable(ItemStack target, int goal, int have, String reason) {
            return new Analysis(target, goal, have, 0, false, reason, List.of(), List.of());
        }

        /**
         * The field order here is the wire layout that read() must mirror exactly. Reason strings
         * are bounded to 32 characters and keys to 64, and each nullable recipe is preceded by a
         * boolean flag. No counts are checked on write, so a list longer than MAX_NODES is written
         * but then refused by read.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130055_(target); buf.m_130130_(goal); buf.m_130130_(have);
            buf.m_130130_(batches); buf.writeBoolean(ready); buf.m_130072_(reason, 32);
            buf.m_130130_(nodes.size());
            for (var node : nodes) { buf.m_130130_(node.id); buf.m_130130_(node.parent);
                buf.m_130130_(node.slot); buf.writeBoolean(node.parentRecipe != null);
                if (node.parentRecipe != null) buf.m_130085_(node.parentRecipe);
                buf.m_130072_(node.key, 64); buf.m_130055_(node.item);
                buf.m_130130_(node.required); buf.m_130130_(node.available);
                buf.m_130130_(node.produced); buf.m_130130_(node.missing);
                buf.m_130130_(node.batches); buf.writeBoolean(node.recipe != null);
                if (node.recipe != null) buf.m_130085_(node.recipe);
                buf.m_130072_(node.reason, 32); buf.writeBoolean(node.tool); }
            buf.m_130130_(shortages.size());
            for (var shortage : shortages) { buf.m_130055_(shortage.item); buf.m_130130_(shortage.amount);
                buf.m_130072_(shortage.reason, 32); buf.m_130130_(shortage.nodes.size());
                shortage.nodes.forEach(buf::m_130130_); }
        }

        public static Analysis read(FriendlyByteBuf buf) {
            ItemStack target = buf.m_130267_(); int goal = buf.m_130242_(),
                    have = buf.m_130242_(), batches = buf.m_130242_();
            boolean ready = buf.readBoolean();
            String reason = buf.m_130136_(32);
            List<Node> nodes = new ArrayList<>();
            // Each list size is checked before its loop, so a corrupt length fails at once instead
            // of driving an oversized loop.
            for (int size = ChainCraftingPlan.size(buf, MAX_NODES), i = 0; i < size; i++) {
                int id = buf.m_130242_(), parent = buf.m_130242_(), slot = buf.m_130242_();
                ResourceLocation parentRecipe = buf.readBoolean() ? buf.m_130281_() : null;
                String key = buf.m_130136_(64);
                ItemStack item = buf.m_130267_(); int requiredAmount = buf.m_130242_(),
                        availableAmount = buf.m_130242_(), producedAmount = buf.m_130242_(),
                        missing = buf.m_130242_(), runs = buf.m_130242_();
                ResourceLocation nodeRecipe = buf.readBoolean() ? buf.m_130281_() : null;
                // The node reason and tool flag are read inside the argument list. Java evaluates
                // arguments left to right, so the string is consumed before the boolean, matching
                // the write order.
                nodes.add(new Node(id, parent, slot, parentRecipe, key, item, requiredAmount,
                        availableAmount, producedAmount, missing, runs, nodeRecipe,
                        buf.m_130136_(32), buf.readBoolean()));
            }
            List<Shortage> shortages = new ArrayList<>();
            for (int size = ChainCraftingPlan.size(buf, MAX_NODES), i = 0; i < size; i++) {
                ItemStack item = buf.m_130267_();
                int amount = buf.m_130242_();
                String shortageReason = buf.m_130136_(32);
                List<Integer> affected = new ArrayList<>();
                // Each shortage's node-id list is also bounded by MAX_NODES.
                for (int j = 0, nodeCount = ChainCraftingPlan.size(buf, MAX_NODES); j < nodeCount; j++)
                    affected.add(buf.m_130242_());
                shortages.add(new Shortage(item, amount, shortageReason, affected));
            }
            return new Analysis(target, goal, have, batches, ready, reason, nodes, shortages);
        }
    }

    /**
     * True only for a non-empty tree in which no node carries a disqualifying reason. A "cycle"
     * node disqualifies the tree only when it has a recipe, so a cycle node without a recipe still
     * leaves the tree complete.
     */
    public static boolean completeTree(Analysis analysis) {
        return analysis != null && !analysis.nodes().isEmpty() && analysis.nodes().stream().noneMatch(node ->
                reason(node, "complex", "blocked", "route_missing", "unsupported", "tool_prediction", "incomplete") ||
                        reason(node, "cycle") && node.recipe() != null);
    }

    /// Returns the problem reason of the first predicted node whose key the current plan actually
    /// runs, or an empty string when there is none.
    public static String activeTreeProblem(Analysis current, Analysis tree) {
        if (current == null || tree == null) return "";
        // Indexes the current plan by node key; if a key repeats, the last node with that key
        // wins.
        Map<String, Node> actual = new HashMap<>();
        current.nodes().forEach(node -> actual.put(node.key(), node));
        for (var node : tree.nodes()) {
            var used = actual.get(node.key());
            // Unlike completeTree, a cycle counts here whether or not the node has a recipe. Only
            // nodes the current plan runs with a nonzero batch count are considered.
            if (used != null && used.batches() != 0 && (reason(node,
                    "complex", "blocked",
                    "route_missing", "unsupported", "tool_prediction", "incomplete") ||
                    reason(node, "cycle"))) return node.reason();
        }
        return "";
    }

    private static boolean reason(Node node, String... reasons) {
        for (String reason : reasons) if (node.reason().equals(reason)) return true;
        return false;
    }

    /**
     * Reads a length prefix and refuses negative values or values above max, so every list read is
     * bounded before any element is read.
     */
    private static int size(FriendlyByteBuf buf, int max) {
        int size = buf.m_130242_();
        if (size < 0 || size > max) throw new IllegalArgumentException("Chain crafting list exceeds its limit");
        return size;
    }

    private ChainCraftingPlan() {}
}
