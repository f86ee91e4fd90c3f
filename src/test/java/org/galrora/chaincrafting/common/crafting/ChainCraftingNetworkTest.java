package org.galrora.chaincrafting.common.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import blusunrize.immersiveengineering.common.items.HammerItem;
import host.Host;
import host.Main;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.FireworkRocketRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChainCraftingNetworkTest {
    private static final ResourceLocation STICKS = new ResourceLocation("minecraft", "stick"), PLANKS = new ResourceLocation("minecraft", "oak_planks");
    private static final ResourceLocation ROCKETS = new ResourceLocation("minecraft", "firework_rocket");
    private static final Item HAMMER = BuiltInRegistries.f_257033_.register(new ResourceLocation("test", "hammer"), new HammerItem(new Item.Properties().m_41503_(10)));
    private static final NativeCraftingLayout STICK_LAYOUT = new NativeCraftingLayout(STICKS, new ItemStack(Main.STICK), Arrays.asList(new ItemStack(Main.PLANKS), ItemStack.f_41583_,
            ItemStack.f_41583_, new ItemStack(Main.PLANKS), ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_));
    /** The client's plan for sticks, planks from logs, as a viewer sends it (explicit choices). */
    private static final ChainCraftingPlan.Options OPTIONS = plan(new ItemStack(Main.PLANKS), PLANKS, new ItemStack(Main.STICK), STICKS);

    private static final Predicate<Object> VIEW_DONE = m -> m instanceof ChainCraftingNetwork.ViewerResult r && r.finished();

    @TempDir
    Path dir;

    /** Explicit options choosing the recipe for each item (item, recipe, item, recipe ...), as a viewer's saved plan does. */
    private static ChainCraftingPlan.Options plan(Object... choices) {
        Map<String, ResourceLocation> chosen = new HashMap<>();
        for (int i = 0; i < choices.length; i += 2) chosen.put(ChainCraftingPlan.itemChoice((ItemStack) choices[i]), (ResourceLocation) choices[i + 1]);
        return new ChainCraftingPlan.Options(List.of(), chosen, Set.of(ChainCraftingPlan.EXPLICIT));
    }

    private static int count(Host host, Item item) {
        return host.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    private static List<String> reasons(Host host) {
        return host.received.stream().filter(m -> m instanceof ChainCraftingNetwork.Progress)
                .map(m -> ((ChainCraftingNetwork.Progress) m).status().reason()).toList();
    }

    private static int menu(Host host) {
        return host.clientPlayer.f_36096_.f_38840_;
    }

    /** Sends a message as the client does, then ticks both sides until the client has received an answer that ends it. */
    private static void send(Host host, Object message, Predicate<Object> end) {
        int before = host.received.size();
        ChainCraftingNetwork.CHANNEL.sendToServer(message);
        await(host, before, end);
    }

    /** Ticks until a message received from index from on matches end (the server's work runs in ~1 ms slices a tick). */
    private static void await(Host host, int from, Predicate<Object> end) {
        for (int i = 0; i < 2000 && host.received.subList(from, host.received.size()).stream().noneMatch(end); i++) host.tick();
        host.tick(5);
    }

    /** A craft's final status (any reason), sent with this nonce. */
    private static Predicate<Object> done(int nonce) {
        return m -> m instanceof ChainCraftingNetwork.Progress p && p.nonce() == nonce && !p.status().active();
    }

    private static Container chest(Host host) {
        return (Container) host.level.m_7702_(Main.CHEST);
    }

    /** The user clicks a slot of the open screen (picking its stack up onto the cursor). */
    private static void click(Host host, int slot) {
        Slot target = host.clientPlayer.f_36096_.m_38853_(slot);
        host.click(host.screenLeft() + target.f_40220_ + 8, host.screenTop() + target.f_40221_ + 8, 0, false);
        host.tick(2);
    }

    @Test
    void viewerCraftPlansPlanksFromChestLogsCraftsSticksAndRefusesHarmlessMistakes() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.player.m_150109_().m_6836_(0, new ItemStack(Main.STICK, 1));
        host.use(Main.TABLE);
        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 1, STICKS, false, OPTIONS), done(1));

        assertEquals(5, count(host, Main.STICK));
        assertEquals(2, count(host, Main.PLANKS));
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
        assertEquals("complete", last(reasons(host)));
        assertEquals(Component.m_237110_("galrora.chain.complete", 4, 4, 2, Component.m_237119_()), last(host.clientPlayer.shownMessages));

        send(host, new ChainCraftingNetwork.ViewerQuantityRequest(new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 2, STICKS, false, OPTIONS), 64), done(2));
        assertEquals("materials", last(reasons(host)));
        click(host, 37); // the sticks in the first hotbar slot go onto the cursor
        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 3, STICKS, false, OPTIONS), done(3));
        assertEquals("cursor", last(reasons(host)));
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
        assertEquals(2, count(host, Main.PLANKS));
    }

    @Test
    void vanillaTableCraftsExactQuantityFromInventoryOnlyWithUnlockedRecipesUnderLimitedCrafting() {
        Host host = Main.world(dir, false);
        host.player.m_150109_().m_6836_(5, new ItemStack(Main.LOG, 3));
        host.level.m_46469_().m_46170_(GameRules.f_46151_).m_46246_(true, host.server);
        host.use(Main.TABLE);
        ChainCraftingNetwork.ViewerQuantityRequest eight = new ChainCraftingNetwork.ViewerQuantityRequest(new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 1, STICKS, false, OPTIONS), 8);
        send(host, eight, done(1));
        assertEquals("unsupported", last(reasons(host)));
        assertEquals(3, count(host, Main.LOG));

        Main.recipes().forEach(host.player.m_8952_()::m_12700_);
        send(host, eight, done(1));
        assertEquals("complete", last(reasons(host)));
        assertEquals(8, count(host, Main.STICK));
        assertEquals(2, count(host, Main.LOG));
    }

    @Test
    void viewerRequestsAnswerTreePlanMaterialsAndAvailabilityOfVisibleRecipes() {
        Host host = Main.world(dir, true);
        host.use(Main.TABLE);
        ChainCraftingNetwork.ViewerRequest request = new ChainCraftingNetwork.ViewerRequest(menu(host), 1, new ItemStack(Main.STICK), OPTIONS, List.of(STICKS));
        send(host, request, VIEW_DONE);
        assertEquals("materials", row(host, ChainCraftingViewer.recipeKey(STICKS)).reason());

        chest(host).m_6836_(0, new ItemStack(Main.LOG, 1));
        send(host, new ChainCraftingNetwork.ViewerRefreshRequest(request, true), VIEW_DONE);
        ChainCraftingNetwork.ViewerResult full = last(results(host).stream().filter(r -> r.tree() != null).toList());
        assertTrue(full.current().ready());
        assertEquals(Arrays.asList(STICKS, PLANKS, null),
                full.tree().nodes().stream().map(ChainCraftingPlan.Node::recipe).toList());
        assertEquals(List.of(2, 1), full.materials().materials().stream().map(ChainCraftingMaterials.Material::required).toList());
        ChainCraftingViewer.Availability sticks = row(host, ChainCraftingViewer.recipeKey(STICKS));
        assertTrue(sticks.ready());
        assertEquals(4, sticks.required());
    }

    @Test
    void nativeCraftsRocketLayoutSticksByQuantityAndRemembersLayoutHints() {
        Host host = world(List.of(new FireworkRocketRecipe(ROCKETS, CraftingBookCategory.MISC)));
        host.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42516_, 2));
        host.player.m_150109_().m_6836_(1, new ItemStack(Items.f_42403_, 5));
        host.player.m_150109_().m_6836_(2, new ItemStack(Main.PLANKS, 5));
        host.use(Main.TABLE);
        send(host, new ChainCraftingNetwork.ViewerRequest(menu(host), 1, new ItemStack(Main.STICK), OPTIONS, List.of(STICKS)), VIEW_DONE);
        send(host, new ChainCraftingNetwork.NativeLayoutsRequest(menu(host), List.of(rocketLayout(1))), m -> m instanceof ChainCraftingNetwork.ViewerResult r
                && r.available().stream().anyMatch(a -> a.reason().equals("changed")));

        send(host, new ChainCraftingNetwork.NativeCraftRequest(menu(host), 2, rocketLayout(2), false, OPTIONS), done(2));
        assertEquals(List.of(3), host.player.m_150109_().f_35974_.stream().filter(s -> ItemStack.m_150942_(s, rocketLayout(2).target())).map(ItemStack::m_41613_).toList());
        assertEquals(1, count(host, Items.f_42516_));

        send(host, new ChainCraftingNetwork.NativeQuantityRequest(new ChainCraftingNetwork.NativeCraftRequest(menu(host), 3, STICK_LAYOUT, false, OPTIONS), 8), done(3));
        assertEquals("complete", last(reasons(host)));
        assertEquals(8, count(host, Main.STICK));
        assertEquals(1, count(host, Main.PLANKS));

        // A chain craft of a flight-3 rocket: the special recipe's grid is rebuilt from the target's NBT.
        ItemStack flight3 = rocketLayout(3).target();
        send(host, new ChainCraftingNetwork.PreviewRequest(menu(host), 4, flight3, 3, false, true, plan(flight3, ROCKETS)), done(4));
        assertEquals("complete", last(reasons(host)));
        assertEquals(3, host.player.m_150109_().f_35974_.stream().filter(s -> ItemStack.m_150942_(s, flight3)).mapToInt(ItemStack::m_41613_).sum());
        assertEquals(0, count(host, Items.f_42403_));
    }

    @Test
    void protectionPolicyKeepsNamedEnchantedAndExcludedItemsAndSurvivesRespawn() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        ItemStack named = new ItemStack(Main.PLANKS), enchanted = new ItemStack(Main.PLANKS);
        named.m_41698_("display").m_128359_("Name", "{\"text\":\"Heirloom\"}");
        CompoundTag unbreaking = new CompoundTag();
        unbreaking.m_128359_("id", "minecraft:unbreaking");
        unbreaking.m_128405_("lvl", 1);
        ListTag enchantments = new ListTag();
        enchantments.add(unbreaking);
        enchanted.m_41784_().m_128365_("Enchantments", enchantments);
        host.player.m_150109_().m_6836_(0, named);
        host.player.m_150109_().m_6836_(1, enchanted);
        host.player.m_150109_().m_6836_(2, new ItemStack(Main.PLANKS, 2));
        host.use(Main.TABLE);
        ChainCraftingProtection.Policy policy = new ChainCraftingProtection.Policy(true, true, Set.of(new ResourceLocation("minecraft", "oak_log")));
        send(host, new ChainCraftingNetwork.ProtectionRequest(menu(host), policy), m -> m instanceof ChainCraftingNetwork.ProtectionResult r && r.policy().equals(policy));
        assertEquals(policy, ChainCraftingProtection.policy(host.clientPlayer));

        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 1, STICKS, false, OPTIONS), done(1));
        assertEquals("complete", last(reasons(host)));
        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 2, STICKS, false, OPTIONS), done(2));
        assertEquals("materials", last(reasons(host)));
        assertEquals(2, chest(host).m_8020_(0).m_41613_());
        assertTrue(ItemStack.m_41728_(named, host.player.m_150109_().m_8020_(0)));
        assertTrue(ItemStack.m_41728_(enchanted, host.player.m_150109_().m_8020_(1)));
        assertEquals(4, count(host, Main.STICK));

        assertTrue(host.player.getPersistentData().m_128441_("chaincrafting_material_protection"));
        assertEquals(policy, ChainCraftingProtection.policy(host.respawn()));
    }

    @Test
    void previewAnswersAnalysisMetricsMaterialsAndTree() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        ItemStack stick = new ItemStack(Main.STICK);
        ChainCraftingNetwork.PreviewRequest preview = new ChainCraftingNetwork.PreviewRequest(menu(host), 1, stick, 8, false, false, OPTIONS);
        send(host, preview, m -> m instanceof ChainCraftingNetwork.MaterialResult);
        send(host, new ChainCraftingNetwork.PolicyPreviewRequest(preview, true), m -> m instanceof ChainCraftingNetwork.TreeResult);
        ChainCraftingPlan.Analysis analysis = lastOf(host, ChainCraftingNetwork.PreviewResult.class).analysis();
        assertTrue(analysis.ready());
        assertEquals(3, analysis.batches());
        ChainCraftingPlan.Node planks = analysis.nodes().stream().filter(n -> n.item().m_41720_() == Main.PLANKS).findFirst().orElseThrow();
        assertEquals(4, planks.required());
        assertEquals(3, lastOf(host, ChainCraftingNetwork.MetricsResult.class).metrics().steps());
        assertEquals(List.of(4, 1), lastOf(host, ChainCraftingNetwork.MaterialResult.class).materials().materials().stream().map(ChainCraftingMaterials.Material::required).toList());
        assertEquals(3, lastOf(host, ChainCraftingNetwork.TreeResult.class).tree().nodes().size());
    }

    @Test
    void candidateRequestsAnswerTheCostOfEachRecipeForTheTreesPlanks() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        ItemStack stick = new ItemStack(Main.STICK);
        send(host, new ChainCraftingNetwork.PreviewRequest(menu(host), 1, stick, 8, false, false, OPTIONS), m -> m instanceof ChainCraftingNetwork.PreviewResult);
        ChainCraftingPlan.Node planks = lastOf(host, ChainCraftingNetwork.PreviewResult.class).analysis().nodes().stream().filter(n -> n.item().m_41720_() == Main.PLANKS).findFirst().orElseThrow();

        ChainCraftingNetwork.CandidateRequest candidates = new ChainCraftingNetwork.CandidateRequest(menu(host), 1, 7, stick, 8, false, OPTIONS, planks.key(), List.of(PLANKS));
        send(host, candidates, m -> m instanceof ChainCraftingNetwork.CandidateResult r && r.finished());
        send(host, new ChainCraftingNetwork.PolicyCandidateRequest(candidates), m -> m instanceof ChainCraftingNetwork.CandidateResult r && r.finished());
        List<ChainCraftingNetwork.CandidateResult> costs = host.received.stream().filter(m -> m instanceof ChainCraftingNetwork.CandidateResult).map(m -> (ChainCraftingNetwork.CandidateResult) m).toList();
        assertEquals(2, costs.size());
        for (ChainCraftingNetwork.CandidateResult cost : costs) {
            assertEquals(7, cost.token());
            assertTrue(cost.cost().analysis().ready());
        }
    }

    @Test
    void routeRequestCraftsAndReportsItsStatus() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        send(host, new ChainCraftingNetwork.Request(menu(host), new ItemStack(Main.STICK), 8, List.of()), m -> m instanceof ChainCraftingService.Status s && !s.active());
        assertEquals("complete", lastOf(host, ChainCraftingService.Status.class).reason());
        assertEquals(8, count(host, Main.STICK));
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
    }

    @Test
    void bucketRemainderAndWornHammerAreKeptThroughTheChain() {
        ResourceLocation plate = new ResourceLocation("test", "plate"), paper = new ResourceLocation("test", "paper");
        Host host = world(List.of(
                new ShapelessRecipe(plate, "", CraftingBookCategory.MISC, new ItemStack(Items.f_42587_), NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(HAMMER), Ingredient.m_43929_(Main.PLANKS))),
                new ShapelessRecipe(paper, "", CraftingBookCategory.MISC, new ItemStack(Items.f_42516_), NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(Items.f_42447_), Ingredient.m_43929_(Items.f_42587_)))),
                new ItemStack(Main.LOG, 1), new ItemStack(Items.f_42447_), new ItemStack(HAMMER));
        host.use(Main.TABLE);
        ChainCraftingPlan.Options options = plan(new ItemStack(Main.PLANKS), PLANKS, new ItemStack(Items.f_42587_), plate, new ItemStack(Items.f_42516_), paper);
        send(host, new ChainCraftingNetwork.PreviewRequest(menu(host), 1, new ItemStack(Items.f_42516_), 1, false, true, options), done(1));

        assertEquals("complete", last(reasons(host)));
        assertEquals(1, count(host, Items.f_42516_));
        // The last craft leaves its bucket in the grid, as crafting by hand does.
        List<ItemStack> held = Stream.of(host.player.m_150109_().f_35974_, host.player.f_36096_.f_38839_.subList(1, 10).stream().map(Slot::m_7993_).toList(),
                List.of(chest(host).m_8020_(1), chest(host).m_8020_(2))).flatMap(List::stream).filter(s -> !s.m_41619_()).toList();
        assertEquals(List.of(Items.f_42446_), held.stream().filter(s -> s.m_150930_(Items.f_42446_) || s.m_150930_(Items.f_42447_)).map(ItemStack::m_41720_).toList());
        ItemStack hammer = held.stream().filter(s -> s.m_150930_(HAMMER)).findFirst().orElseThrow();
        assertEquals(1, hammer.m_41773_());
    }

    @Test
    void maximumCraftRunningOutOfMaterialsMidwayEndsCompleteWithWhatItMade() {
        Host host = Main.world(dir, true, new ItemStack(Main.PLANKS, 5));
        host.use(Main.TABLE);
        send(host, new ChainCraftingNetwork.NativeCraftRequest(menu(host), 1, STICK_LAYOUT, true, OPTIONS), done(1));

        ChainCraftingService.Status status = lastOf(host, ChainCraftingNetwork.Progress.class).status();
        assertEquals("complete", status.reason());
        assertEquals(8, status.have());
        assertEquals(8, count(host, Main.STICK));
        assertEquals(1, chest(host).m_8020_(0).m_41613_() + count(host, Main.PLANKS));
    }

    @Test
    void cycleBetweenTwoRecipesIsCutAsNeedingASeedAndMovesNothing() {
        ResourceLocation back = new ResourceLocation("test", "log_from_planks");
        Host host = world(List.of(new ShapelessRecipe(back, "", CraftingBookCategory.MISC, new ItemStack(Main.LOG),
                NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(Main.PLANKS), Ingredient.m_43929_(Main.PLANKS)))), new ItemStack(Main.PLANKS, 1));
        host.use(Main.TABLE);
        ChainCraftingPlan.Options cycle = plan(new ItemStack(Main.PLANKS), PLANKS, new ItemStack(Main.LOG), back, new ItemStack(Main.STICK), STICKS);
        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 1, STICKS, false, cycle), done(1));

        // The loop is cut where it comes back to planks: it would need planks to start.
        ChainCraftingService.Status status = lastOf(host, ChainCraftingNetwork.Progress.class).status();
        assertEquals("seed", status.reason());
        assertSame(Main.PLANKS, status.detail().m_41720_());
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
        assertEquals(0, count(host, Main.STICK) + count(host, Main.LOG));
    }

    @Test
    void requestWhileAnotherCraftRunsIsRefusedAsBusy() {
        Host host = Main.world(dir, true, new ItemStack(Main.PLANKS, 8), new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.NativeQuantityRequest(new ChainCraftingNetwork.NativeCraftRequest(menu(host), 1, STICK_LAYOUT, false, OPTIONS), 16));
        send(host, new ChainCraftingNetwork.ViewerCraftRequest(menu(host), 2, STICKS, false, OPTIONS), done(2));
        assertEquals("busy", ((ChainCraftingNetwork.Progress) host.received.stream().filter(done(2)).findFirst().orElseThrow()).status().reason());

        await(host, 0, done(1));
        assertEquals("complete", last(reasons(host)));
        assertEquals(16, count(host, Main.STICK));
        assertEquals(2, chest(host).m_8020_(1).m_41613_());
    }

    @Test
    void cancelForTheOpenMenuStopsTheRunningCraftAndOneForAnotherMenuDoesNot() {
        Host host = Main.world(dir, true, new ItemStack(Main.LOG, 2));
        host.use(Main.TABLE);
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.Request(menu(host), new ItemStack(Main.STICK), 4, List.of()));
        send(host, new ChainCraftingNetwork.Cancel(menu(host) + 1), m -> m instanceof ChainCraftingService.Status s && !s.active());
        assertEquals("complete", lastOf(host, ChainCraftingService.Status.class).reason());
        assertEquals(4, count(host, Main.STICK));

        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.Request(menu(host), new ItemStack(Main.STICK), 8, List.of()));
        send(host, new ChainCraftingNetwork.Cancel(menu(host)), m -> m instanceof ChainCraftingService.Status s && !s.active() && !s.reason().equals("complete"));
        assertEquals("cancelled", lastOf(host, ChainCraftingService.Status.class).reason());
        assertEquals("Chain crafting cancelled", last(host.clientPlayer.shownMessages).getString());
        assertEquals(4, count(host, Main.STICK));
        assertEquals(1, chest(host).m_8020_(0).m_41613_());
    }

    @Test
    void respawnCancelsTheRunningCraftOfTheOldPlayer() {
        Host host = Main.world(dir, true, new ItemStack(Main.PLANKS, 8));
        host.use(Main.TABLE);
        ChainCraftingNetwork.CHANNEL.sendToServer(new ChainCraftingNetwork.NativeQuantityRequest(new ChainCraftingNetwork.NativeCraftRequest(menu(host), 1, STICK_LAYOUT, false, OPTIONS), 16));
        host.tick();
        int made = count(host, Main.STICK);
        host.respawn();
        await(host, 0, done(1));
        assertEquals("cancelled", last(reasons(host)));
        assertEquals(made, count(host, Main.STICK));
    }

    /** Paper and this many gunpowder in the grid: three rockets of that flight. */
    private static NativeCraftingLayout rocketLayout(int flight) {
        ItemStack rocket = new ItemStack(Items.f_42688_);
        rocket.m_41698_("Fireworks").m_128344_("Flight", (byte) flight);
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
        grid.set(0, new ItemStack(Items.f_42516_));
        for (int i = 1; i <= flight; i++) grid.set(i, new ItemStack(Items.f_42403_));
        return new NativeCraftingLayout(ROCKETS, rocket, grid);
    }

    /** Main's world with more recipes: the table and a chest beside it holding the given stacks. */
    private Host world(List<CraftingRecipe> more, ItemStack... stored) {
        List<CraftingRecipe> recipes = new ArrayList<>(Main.recipes());
        recipes.addAll(more);
        Host host = new Host(dir, recipes);
        host.level.m_46597_(Main.TABLE, Blocks.f_50091_.m_49966_());
        host.level.m_46597_(Main.CHEST, Blocks.f_50087_.m_49966_());
        for (int i = 0; i < stored.length; i++) chest(host).m_6836_(i, stored[i]);
        return host;
    }

    private static List<ChainCraftingNetwork.ViewerResult> results(Host host) {
        return host.received.stream().filter(m -> m instanceof ChainCraftingNetwork.ViewerResult).map(m -> (ChainCraftingNetwork.ViewerResult) m).toList();
    }

    /** The latest availability row the client got under this key. */
    private static ChainCraftingViewer.Availability row(Host host, String key) {
        return last(results(host).stream().flatMap(r -> r.available().stream()).filter(a -> a.key().equals(key)).toList());
    }

    private static <T> T lastOf(Host host, Class<T> type) {
        return last(host.received.stream().filter(type::isInstance).map(type::cast).toList());
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
