/*
 * Stores, caches and enforces a per-player policy on which crafting inputs the planner may
 * consume. The policy lives as a compound tag in the player's persistent data. policy() parses
 * that tag and caches the result per player, update() writes a new tag and fills the cache, and
 * the clone handler copies the policy to the new player entity. The two check methods apply the
 * policy to a concrete craft and throw a "protected" Failure that names the offending stack.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galrora.chaincrafting.api.CraftingToolAdapter;

/// Player policy for material the internal planner must not consume. Excluded materials are
/// identified by item id. Missing data means the default policy, which protects named and
/// enchanted items.
@Mod.EventBusSubscriber(modid = "chaincrafting")
public final class ChainCraftingProtection {

    private static final String KEY = "chaincrafting_material_protection";
    public static final int MAX_EXCLUDED = 128;
    public static final Policy DEFAULT = new Policy(true, true, Set.of());
    /**
     * Records which tag instance a policy was parsed from, so a replaced tag is detected by
     * identity and parsed again.
     */
    private record Cached(CompoundTag source, Policy policy) {}
    /**
     * Weak keys let an entry go away with its player object, and the synchronized wrapper
     * serialises access to the map.
     */
    private static final Map<Player, Cached> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    public record Policy(boolean named, boolean enchanted, Set<ResourceLocation> excluded) {
        public Policy { excluded = Set.copyOf(excluded);
            if (excluded.size() > MAX_EXCLUDED) throw new IllegalArgumentException("Too many protected materials"); }
        /**
         * An empty stack is never protected. Otherwise the named flag checks m_41788_ and the
         * enchanted flag checks m_41793_.
         */
        public boolean protectedItem(ItemStack stack) { return !stack.m_41619_() &&
                ((named && stack.m_41788_()) || (enchanted && stack.m_41793_())); }
        /**
         * An empty stack is always allowed. Excluded item ids are refused outright, and protected
         * stacks pass only when CraftingCompatibility.verifiedTool accepts them.
         */
        public boolean allowsSource(ItemStack stack) {
            return stack.m_41619_() || (!excluded.contains(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())) &&
                    (!protectedItem(stack) || CraftingCompatibility.verifiedTool(stack)));
        }
        public void write(FriendlyByteBuf buf) { buf.writeBoolean(named); buf.writeBoolean(enchanted);
            // Ids are sorted so that the same policy always writes the same bytes.
            buf.m_130130_(excluded.size()); excluded.stream().sorted().forEach(buf::m_130085_); }
        public static Policy read(FriendlyByteBuf buf) { boolean named = buf.readBoolean(), enchanted = buf.readBoolean();
            // The count is bounded by MAX_EXCLUDED before any id is read.
            int size = ChainCraftingCosts.number(buf, MAX_EXCLUDED); var excluded = new LinkedHashSet<ResourceLocation>();
            for (int i = 0; i < size; i++) excluded.add(buf.m_130281_());
            return new Policy(named, enchanted, excluded); }
    }

    private ChainCraftingProtection() {}

    public static Policy policy(Player player) {
        // 10 is the compound tag type
        if (player == null || !player.getPersistentData().m_128425_(KEY, 10))
            return DEFAULT;
        var tag = player.getPersistentData().m_128469_(KEY);
        var cached = CACHE.get(player);
        // A cache hit requires the very same tag object; equal contents are not enough.
        if (cached != null && cached.source() == tag) return cached.policy();
        var excluded = new LinkedHashSet<ResourceLocation>();
        // 8 is the string tag type
        for (var value : tag.m_128437_("excluded", 8)) {
            var id = ResourceLocation.m_135820_(value.m_7916_());
            // Entries that parse to null are dropped, and entries past MAX_EXCLUDED are ignored. A
            // bad stored list therefore yields a smaller policy instead of an exception from the
            // Policy constructor.
            if (id != null && excluded.size() < MAX_EXCLUDED) excluded.add(id);
        }
        var policy = new Policy(tag.m_128471_("named"), tag.m_128471_("enchanted"), excluded);
        CACHE.put(player, new Cached(tag, policy));
        return policy;
    }

    public static void update(Player player, Policy policy) {
        var tag = new CompoundTag();
        tag.m_128379_("named", policy.named());
        tag.m_128379_("enchanted", policy.enchanted());
        var excluded = new ListTag();
        policy.excluded().stream().sorted().forEach(id -> excluded.add(
                StringTag.m_129297_(id.toString())));
        tag.m_128365_("excluded", excluded);
        player.getPersistentData().m_128365_(KEY, tag);
        // Caching with the new tag instance lets the next policy() call reuse this policy without
        // parsing.
        CACHE.put(player, new Cached(tag, policy));
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Without this copy the new player entity would have no stored tag and would fall back to
        // DEFAULT.
        update(event.getEntity(), policy(event.getOriginal()));
    }

    /// Refuses inputs the policy forbids as sources, and protected inputs that the predicted craft
    /// would not keep.
    static void check(Player player, List<ItemStack> inputs,
                      List<CraftingToolAdapter.Prediction> predictions) {
        if (player == null) return;
        var policy = policy(player);
        for (int slot = 0; slot < inputs.size(); slot++) {
            var item = inputs.get(slot);
            if (item.m_41619_()) continue;
            // predictions is indexed by input slot, so it needs at least as many entries as
            // inputs. A protected item passes only when its predicted use is reusable and its rule
            // is not "native-pending".
            if (!policy.allowsSource(item) ||
                    (policy.protectedItem(item) && (!predictions.get(slot).use().reusable() ||
                            predictions.get(slot).use().rule().equals("native-pending"))))
                throw new ChainCraftingPlanner.Failure("protected", item);
        }
    }

    static void check(Player player, CraftingRecipe recipe, List<ItemStack> inputs) {
        if (player == null) return;
        var policy = policy(player);
        // When no input is refused or protected, the method returns early without computing a
        // prediction.
        if (inputs.stream().noneMatch(item -> !policy.allowsSource(item) ||
                policy.protectedItem(item))) return;
        for (var item : inputs) if (!policy.allowsSource(item))
            throw new ChainCraftingPlanner.Failure("protected", item);
        // Any Failure from the prediction or from the slot check is reported as "protected". It
        // names the first protected input, or the failure's missing stack when no input is
        // protected.
        try { check(player, inputs, CraftingCompatibility.predict(player.m_9236_(), player, recipe,
                ChainCraftingPlanner.grid(inputs))); }
        catch (ChainCraftingPlanner.Failure refusal) {
            var protectedItem = inputs.stream().filter(policy::protectedItem)
                    .findFirst().orElse(refusal.missing);
            throw new ChainCraftingPlanner.Failure("protected", protectedItem);
        }
    }
}
