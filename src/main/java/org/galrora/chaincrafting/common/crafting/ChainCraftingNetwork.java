/*
 * Defines one Forge SimpleChannel and the chain-crafting message records sent over it, and
 * registers them in init with fixed ids 0 to 22 and an encoder, decoder and handler for each.
 * Client-to-server requests are accepted only when a sender exists, and most also require the
 * sender's f_36096_.f_38840_ to match the packet's menu. Handlers then pass the work to
 * ChainCraftingService, ChainCraftingViewer, ChainCraftingNative or ChainCraftingProtection, each
 * with a callback that sends results back to the same player on CHANNEL. The preview path runs
 * preview, then analyzePreview, then previewResult, then sendPreview, and can start a craft whose
 * progress flows back as Progress messages. Several client-bound messages have empty handlers
 * here, while Progress, ViewerResult and ProtectionResult go to ChainCraftingClient on the client
 * side only.
 */
package org.galrora.chaincrafting.common.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galrora.chaincrafting.client.crafting.ChainCraftingClient;

/**
 * Holds the channel, the message records and their wire codecs; the private constructor leaves
 * only static members in use.
 */
public final class ChainCraftingNetwork {

    /**
     * A plain crafting request, decoded by read, which caps the routes list at
     * ChainCraftingPlan.MAX_PREFERENCES entries and copies it into an unmodifiable list.
     */
    public record Request(int menu, ItemStack target, int total, List<ResourceLocation> routes) {}

    public record Cancel(int menu) {}

    public record ProtectionRequest(int menu, ChainCraftingProtection.Policy update) {}

    public record ProtectionResult(int menu, ChainCraftingProtection.Policy policy) {}

    /**
     * The execute flag lets previewResult start a craft once the analysis is ready, and add
     * decides whether amount is passed on to ChainCraftingService.request or replaced by 0.
     */
    public record PreviewRequest(int menu, int nonce, ItemStack target, int amount, boolean add, boolean execute, ChainCraftingPlan.Options options) {}

    public record PreviewResult(int menu, int nonce, ChainCraftingPlan.Analysis analysis) {}

    public record Progress(int menu, int nonce, ChainCraftingService.Status status) {}

    /**
     * The revision field is 0 whenever sendPreview builds this from an analysis with no nodes.
     */
    public record MetricsResult(int menu, int nonce, int revision, ChainCraftingCosts.Metrics metrics) {}

    /**
     * The token and key are echoed unchanged in every CandidateResult built from this request, so
     * each reply carries the tags the request was sent with; key is limited to 64 characters on
     * the wire.
     */
    public record CandidateRequest(
            int menu,
            int nonce,
            int token,
            ItemStack target,
            int amount,
            boolean add,
            ChainCraftingPlan.Options options,
            String key,
            List<ResourceLocation> recipes) {}

    /**
     * The cost field may be null; it is sent behind a presence boolean, and reason is limited to
     * 32 characters.
     */
    public record CandidateResult(
            int menu,
            int nonce,
            int token,
            String key,
            String reason,
            boolean finished,
            ChainCraftingCosts.Candidate cost) {}

    /**
     * Wraps a PreviewRequest whose options travel through writePolicy and readPolicy instead of
     * write and read; tree picks the full preview path that can also execute.
     */
    public record PolicyPreviewRequest(PreviewRequest request, boolean tree) {}

    public record TreeResult(int menu, int nonce, ChainCraftingPlan.Analysis tree) {}

    /**
     * Same fields as CandidateRequest, but its options are encoded with writePolicy and decoded
     * with readPolicy.
     */
    public record PolicyCandidateRequest(CandidateRequest request) {}

    public record MaterialResult(int menu, int nonce, int revision, ChainCraftingMaterials.Report materials) {}

    public record ViewerRequest(int menu, int nonce, ItemStack root, ChainCraftingPlan.Options options, List<ResourceLocation> recipes) {}

    public record ViewerResult(
            int menu,
            int nonce,
            ChainCraftingPlan.Analysis tree,
            ChainCraftingPlan.Analysis current,
            ChainCraftingMaterials.Report materials,
            List<ChainCraftingViewer.Availability> available,
            boolean finished) {}

    public record ViewerCraftRequest(int menu, int nonce, ResourceLocation recipe, boolean maximum, ChainCraftingPlan.Options options) {}

    /**
     * Exact-quantity variant of a viewer craft: it only accepts a non-maximum request with 1 <=
     * amount <= ChainCraftingPlan.MAX_AMOUNT, so for example amount 0, or maximum set to true,
     * throws IllegalArgumentException when the record is built.
     */
    public record ViewerQuantityRequest(ViewerCraftRequest request, int amount) {
        public ViewerQuantityRequest(ViewerCraftRequest request, int amount) {
            if (request.maximum() || amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT) {
                throw new IllegalArgumentException("Invalid exact crafting quantity");
            }
            this.request = request;
            this.amount = amount;
        }
    }

    /**
     * The snapshot flag is passed as the last argument to ChainCraftingViewer.request by the
     * refresh handler.
     */
    public record ViewerRefreshRequest(ViewerRequest request, boolean snapshot) {}

    public record NativeLayoutsRequest(int menu, List<NativeCraftingLayout> layouts) {
        /**
         * Compact constructor: more than 32 layouts throws IllegalArgumentException, and
         * List.copyOf stores an unmodifiable copy and rejects null elements.
         */
        public NativeLayoutsRequest {
            if (layouts.size() > 32) {
                throw new IllegalArgumentException("Too many native layouts");
            }
            layouts = List.copyOf(layouts);
        }
    }

    public record NativeCraftRequest(int menu, int nonce, NativeCraftingLayout layout, boolean maximum, ChainCraftingPlan.Options options) {}

    /**
     * Native counterpart of ViewerQuantityRequest with the same rule: maximum requests and amounts
     * outside 1 to ChainCraftingPlan.MAX_AMOUNT throw IllegalArgumentException.
     */
    public record NativeQuantityRequest(NativeCraftRequest request, int amount) {
        public NativeQuantityRequest(NativeCraftRequest request, int amount) {
            if (request.maximum() || amount < 1 || amount > ChainCraftingPlan.MAX_AMOUNT) {
                throw new IllegalArgumentException("Invalid exact native quantity");
            }
            this.request = request;
            this.amount = amount;
        }
    }

    /**
     * Both the client and server acceptance checks compare against this exact string, so a peer
     * only connects when its version matches; any change to a codec in init needs a different
     * value here, or peers with different layouts would still connect and misread each other's
     * buffers.
     */
    private static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("gtlcorelogistics", "chain_crafting"), () -> VERSION, VERSION::equals, VERSION::equals);

    private ChainCraftingNetwork() {}

    /**
     * Must run once before CHANNEL sends anything. Each message id is unique, and every decoder
     * must read fields in exactly the order its encoder writes them, because the buffers carry no
     * field tags.
     */
    public static void init() {
        // Writes menu, target, total, then the route count followed by each route, which is the
        // order read expects.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130055_(packet.target);
            buffer.m_130130_(packet.total);
            buffer.m_130130_(packet.routes.size());
            packet.routes.forEach(buffer::m_130085_);
        }).decoder(ChainCraftingNetwork::read).consumerMainThread((packet, context) -> {
            ServerPlayer player = context.get().getSender();
            // A request for a menu the player no longer has open is dropped silently, with no
            // reply.
            if (player != null && player.f_36096_.f_38840_ == packet.menu) {
                // Every status update goes to the client as a raw Status message and is also shown
                // through m_5661_ as the translation key "galrora.chain." plus the reason. The
                // arguments are have, total, batches and detail, in that order.
                ChainCraftingService.request(player, packet.target, packet.total, packet.routes, status -> {
                    // The raw Status goes out under id 2, whose client handler in this file is
                    // empty.
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), status);
                    // An empty detail stack gives an empty component; otherwise the stack's
                    // m_41786_ is used as the last translation argument.
                    Component detail = status.detail().m_41619_() ? Component.m_237119_() : status.detail().m_41786_();
                    player.m_5661_(Component.m_237110_("galrora.chain." + status.reason(), status.have(), status.total(), status.batches(), detail), true);
                });
            }
        }).add();
        // Cancel carries only the menu and, like Request, is ignored unless that menu is still
        // open.
        CHANNEL.messageBuilder(Cancel.class, 1, NetworkDirection.PLAY_TO_SERVER).encoder((packet, buffer) -> buffer.m_130130_(packet.menu))
                .decoder(buffer -> new Cancel(buffer.m_130242_())).consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null && player.f_36096_.f_38840_ == packet.menu) ChainCraftingService.cancel(player);
                }).add();
        // Status is registered as its own client-bound message using writeStatus and readStatus,
        // so these two methods define its wire format.
        CHANNEL.messageBuilder(ChainCraftingService.Status.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChainCraftingNetwork::writeStatus).decoder(ChainCraftingNetwork::readStatus)
                .consumerMainThread((packet, context) -> {}).add();
        // Options here use the full write form, while the policy variant under id 9 uses
        // writePolicy.
        CHANNEL.messageBuilder(PreviewRequest.class, 3, NetworkDirection.PLAY_TO_SERVER).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            buffer.m_130055_(packet.target);
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.add);
            buffer.writeBoolean(packet.execute);
            packet.options.write(buffer);
        }).decoder(buffer -> new PreviewRequest(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130267_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), ChainCraftingPlan.Options.read(buffer)))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // No menu check here; analyzePreview reports a mismatch as the "changed"
                    // reason instead of dropping the request.
                    if (player != null) preview(player, packet, false);
                }).add();
        CHANNEL.messageBuilder(PreviewResult.class, 4, NetworkDirection.PLAY_TO_CLIENT).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            packet.analysis.write(buffer);
        }).decoder(buffer -> new PreviewResult(buffer.m_130242_(), buffer.m_130242_(), ChainCraftingPlan.Analysis.read(buffer)))
                .consumerMainThread((packet, context) -> {}).add();
        // Progress is a Status tagged with menu and nonce; DistExecutor makes sure
        // ChainCraftingClient.progress runs only on a client.
        CHANNEL.messageBuilder(Progress.class, 5, NetworkDirection.PLAY_TO_CLIENT).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            writeStatus(packet.status, buffer);
        }).decoder(buffer -> new Progress(buffer.m_130242_(), buffer.m_130242_(), readStatus(buffer)))
                .consumerMainThread((packet, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChainCraftingClient.progress(packet))).add();
        CHANNEL.messageBuilder(MetricsResult.class, 6, NetworkDirection.PLAY_TO_CLIENT).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            buffer.m_130130_(packet.revision);
            packet.metrics.write(buffer);
        }).decoder(buffer -> new MetricsResult(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), ChainCraftingCosts.Metrics.read(buffer)))
                .consumerMainThread((packet, context) -> {}).add();
        // The field order here must match both the decoder below and the policy variant under id
        // 11, which differs only in how options are written.
        CHANNEL.messageBuilder(CandidateRequest.class, 7, NetworkDirection.PLAY_TO_SERVER).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            buffer.m_130130_(packet.token);
            buffer.m_130055_(packet.target);
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.add);
            packet.options.write(buffer);
            // The 64-character key limit here must match the 64 passed to m_130136_ in the
            // decoder.
            buffer.m_130072_(packet.key, 64);
            // The recipe count is written before the recipes, and the decoder reads it back
            // through ChainCraftingCosts.number with MAX_CANDIDATES as the bound.
            buffer.m_130130_(packet.recipes.size());
            packet.recipes.forEach(buffer::m_130085_);
        }).decoder(buffer -> {
            int menu = buffer.m_130242_();
            int nonce = buffer.m_130242_();
            int token = buffer.m_130242_();
            ItemStack target = buffer.m_130267_();
            int amount = buffer.m_130242_();
            boolean add = buffer.readBoolean();
            ChainCraftingPlan.Options options = ChainCraftingPlan.Options.read(buffer);
            String key = buffer.m_130136_(64);
            // The count is read through ChainCraftingCosts.number with
            // ChainCraftingCosts.MAX_CANDIDATES as its bound, so the size comes from that call
            // rather than directly from the buffer.
            int size = ChainCraftingCosts.number(buffer, ChainCraftingCosts.MAX_CANDIDATES);
            List<ResourceLocation> recipes = new ArrayList<>();
            for (int i = 0; i < size; i++) recipes.add(buffer.m_130281_());
            // List.copyOf makes the recipe list unmodifiable before it reaches
            // ChainCraftingService.candidates.
            return new CandidateRequest(menu, nonce, token, target, amount, add, options, key, List.copyOf(recipes));
        }).consumerMainThread((packet, context) -> {
            ServerPlayer player = context.get().getSender();
            // Requests for a menu that is no longer open are dropped without a reply.
            if (player == null || player.f_36096_.f_38840_ != packet.menu) return;
            // Each update from the candidate search becomes one CandidateResult carrying this
            // request's menu, nonce, token and key together with the update's reason, finished
            // flag and candidate.
            ChainCraftingService.candidates(player, packet.target, packet.amount, packet.add, packet.options, packet.key, packet.recipes,
                    update -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new CandidateResult(packet.menu, packet.nonce, packet.token, packet.key, update.reason(), update.finished(), update.candidate())));
        }).add();
        CHANNEL.messageBuilder(CandidateResult.class, 8, NetworkDirection.PLAY_TO_CLIENT).encoder((packet, buffer) -> {
            buffer.m_130130_(packet.menu);
            buffer.m_130130_(packet.nonce);
            buffer.m_130130_(packet.token);
            // The limits of 64 for key and 32 for reason must match the m_130136_ limits used in
            // the decoder.
            buffer.m_130072_(packet.key, 64);
            buffer.m_130072_(packet.reason, 32);
            buffer.writeBoolean(packet.finished);
            // The presence flag comes before the cost, so the decoder reads Candidate only when
            // the flag is true and otherwise leaves null.
            buffer.writeBoolean(packet.cost != null);
            if (packet.cost != null) packet.cost.write(buffer);
        }).decoder(buffer -> new CandidateResult(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130136_(32), buffer.readBoolean(), buffer.readBoolean() ? ChainCraftingCosts.Candidate.read(buffer) : null))
                .consumerMainThread((packet, context) -> {}).add();
        CHANNEL.messageBuilder(PolicyPreviewRequest.class, 9, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    PreviewRequest request = packet.request();
                    buffer.m_130130_(request.menu());
                    buffer.m_130130_(request.nonce());
                    buffer.m_130055_(request.target());
                    buffer.m_130130_(request.amount());
                    buffer.writeBoolean(request.add());
                    buffer.writeBoolean(request.execute());
                    // writePolicy here pairs with readPolicy in the decoder; mixing it with write
                    // or read would put every later field out of step.
                    request.options().writePolicy(buffer);
                    buffer.writeBoolean(packet.tree());
                })
                .decoder(buffer -> new PolicyPreviewRequest(new PreviewRequest(
                        buffer.m_130242_(), buffer.m_130242_(), buffer.m_130267_(), buffer.m_130242_(),
                        buffer.readBoolean(), buffer.readBoolean(), ChainCraftingPlan.Options.readPolicy(buffer)), buffer.readBoolean()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null) return;
                    // With tree set, this takes the same cached path as id 3 and can also start a
                    // craft.
                    if (packet.tree()) preview(player, packet.request(), true);
                    else {
                        PreviewRequest request = packet.request();
                        // Without the tree flag, an execute request is answered at once with an
                        // "unsupported" unavailable analysis for the requested target and amount,
                        // and no craft starts.
                        if (request.execute()) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new PreviewResult(request.menu(), request.nonce(), ChainCraftingPlan.Analysis.unavailable(
                                        request.target(), request.amount(), 0, "unsupported")));
                        else analyzePreview(player, request, false, result -> CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> player), new PreviewResult(
                                        request.menu(), request.nonce(), result)));
                    }
                }).add();
        // Sent by previewResult right after the three messages that sendPreview sends, and only
        // when a tree was built.
        CHANNEL.messageBuilder(TreeResult.class, 10, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.menu());
                    buffer.m_130130_(packet.nonce());
                    packet.tree().write(buffer);
                })
                .decoder(buffer -> new TreeResult(buffer.m_130242_(), buffer.m_130242_(), ChainCraftingPlan.Analysis.read(buffer)))
                .consumerMainThread((packet, context) -> {}).add();
        // Same layout as CandidateRequest except that options go through writePolicy and
        // readPolicy.
        CHANNEL.messageBuilder(PolicyCandidateRequest.class, 11, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    CandidateRequest request = packet.request();
                    buffer.m_130130_(request.menu());
                    buffer.m_130130_(request.nonce());
                    buffer.m_130130_(request.token());
                    buffer.m_130055_(request.target());
                    buffer.m_130130_(request.amount());
                    buffer.writeBoolean(request.add());
                    request.options().writePolicy(buffer);
                    buffer.m_130072_(request.key(), 64);
                    buffer.m_130130_(request.recipes().size());
                    request.recipes().forEach(buffer::m_130085_);
                })
                .decoder(buffer -> {
                    int menu = buffer.m_130242_();
                    int nonce = buffer.m_130242_();
                    int token = buffer.m_130242_();
                    ItemStack target = buffer.m_130267_();
                    int amount = buffer.m_130242_();
                    boolean add = buffer.readBoolean();
                    ChainCraftingPlan.Options options = ChainCraftingPlan.Options.readPolicy(buffer);
                    String key = buffer.m_130136_(64);
                    int size = ChainCraftingCosts.number(buffer, ChainCraftingCosts.MAX_CANDIDATES);
                    List<ResourceLocation> recipes = new ArrayList<>();
                    for (int i = 0; i < size; i++) recipes.add(buffer.m_130281_());
                    return new PolicyCandidateRequest(new CandidateRequest(
                            menu, nonce, token, target, amount, add, options, key, List.copyOf(recipes)));
                })
                .consumerMainThread((packet, context) -> {
                    CandidateRequest request = packet.request();
                    ServerPlayer player = context.get().getSender();
                    // Same menu check and reply shape as the handler for id 7, so a result cannot
                    // tell which of the two requests produced it.
                    if (player == null || player.f_36096_.f_38840_ != request.menu()) return;
                    ChainCraftingService.candidates(player, request.target(), request.amount(), request.add(),
                            request.options(), request.key(), request.recipes(),
                            update -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                    new CandidateResult(request.menu(), request.nonce(), request.token(),
                                            request.key(), update.reason(), update.finished(), update.candidate())));
                }).add();
        // Built only by sendPreview; revision and report are 0 and empty when the analysis has no
        // nodes.
        CHANNEL.messageBuilder(MaterialResult.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.menu());
                    buffer.m_130130_(packet.nonce());
                    buffer.m_130130_(packet.revision());
                    packet.materials().write(buffer);
                })
                .decoder(buffer -> new MaterialResult(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                        ChainCraftingMaterials.Report.read(buffer)))
                .consumerMainThread((packet, context) -> {}).add();
        // The viewer request has no menu check in this handler; every result the viewer produces
        // is sent back to the same player unchanged.
        CHANNEL.messageBuilder(ViewerRequest.class, 13, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChainCraftingNetwork::writeViewerRequest)
                .decoder(ChainCraftingNetwork::readViewerRequest)
                .consumerMainThread((packet, context) -> { ServerPlayer player = context.get().getSender();
                    if (player != null) ChainCraftingViewer.request(player, packet, result -> CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player), result)); }).add();
        // ViewerResult's wire format lives in ChainCraftingViewerPackets; the client handler runs
        // only on a client.
        CHANNEL.messageBuilder(ViewerResult.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChainCraftingNetwork::writeViewerResult)
                .decoder(ChainCraftingNetwork::readViewerResult)
                .consumerMainThread((packet, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ChainCraftingClient.viewer(packet))).add();
        // The craft request carries its options in the policy form, with recipe and maximum
        // written before them.
        CHANNEL.messageBuilder(ViewerCraftRequest.class, 15, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> { buffer.m_130130_(packet.menu()); buffer.m_130130_(packet.nonce());
                    buffer.m_130085_(packet.recipe()); buffer.writeBoolean(packet.maximum());
                    packet.options().writePolicy(buffer); })
                .decoder(buffer -> new ViewerCraftRequest(buffer.m_130242_(), buffer.m_130242_(),
                        buffer.m_130281_(), buffer.readBoolean(), ChainCraftingPlan.Options.readPolicy(buffer)))
                .consumerMainThread((packet, context) -> { ServerPlayer player = context.get().getSender();
                    // Each status is sent as a Progress tagged with this request's menu and nonce
                    // and is also shown through m_5661_; these are the same steps as progress(),
                    // so a change to one copy should be made to the others.
                    if (player == null) return; ChainCraftingViewer.craft(player, packet, status -> {
                        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Progress(packet.menu(), packet.nonce(), status));
                        Component detail = status.detail().m_41619_() ? Component.m_237119_() : status.detail().m_41786_();
                        player.m_5661_(Component.m_237110_("galrora.chain." + status.reason(), status.have(), status.total(),
                                status.batches(), detail), true); }); }).add();
        CHANNEL.messageBuilder(ViewerRefreshRequest.class, 16, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    writeViewerRequest(packet.request(), buffer);
                    buffer.writeBoolean(packet.snapshot());
                })
                .decoder(buffer -> new ViewerRefreshRequest(ChainCraftingViewerPackets.readViewerRequest(buffer, ChainCraftingViewer.MAX_VIEW_RECIPES),
                        buffer.readBoolean()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null) return;
                    ChainCraftingViewer.request(player, packet.request(),
                            result -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), result),
                            packet.snapshot());
                }).add();
        // Layouts are handed to ChainCraftingNative.layouts and produce no reply in this handler.
        CHANNEL.messageBuilder(NativeLayoutsRequest.class, 17, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChainCraftingViewerPackets::writeNativeLayouts)
                .decoder(ChainCraftingViewerPackets::readNativeLayouts)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) ChainCraftingNative.layouts(player, packet);
                }).add();
        CHANNEL.messageBuilder(NativeCraftRequest.class, 18, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChainCraftingViewerPackets::writeNativeCraft)
                .decoder(ChainCraftingViewerPackets::readNativeCraft)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null) return;
                    // Native craft progress uses the same Progress and m_5661_ pair as the viewer
                    // craft handler.
                    ChainCraftingNative.request(player, packet, status -> {
                        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new Progress(packet.menu(), packet.nonce(), status));
                        Component detail = status.detail().m_41619_()
                                ? Component.m_237119_() : status.detail().m_41786_();
                        player.m_5661_(Component.m_237110_(
                                "galrora.chain." + status.reason(), status.have(), status.total(),
                                status.batches(), detail), true);
                    });
                }).add();
        CHANNEL.messageBuilder(ViewerQuantityRequest.class, 19, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChainCraftingViewerPackets::writeViewerQuantity)
                .decoder(ChainCraftingViewerPackets::readViewerQuantity)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null) return;
                    ViewerCraftRequest request = packet.request();
                    // The whole quantity packet goes to ChainCraftingViewer.craft, while the menu
                    // and nonce for progress are taken from the wrapped request.
                    ChainCraftingViewer.craft(player, packet, status -> progress(
                            player, request.menu(), request.nonce(), status));
                }).add();
        CHANNEL.messageBuilder(NativeQuantityRequest.class, 20, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChainCraftingViewerPackets::writeNativeQuantity)
                .decoder(ChainCraftingViewerPackets::readNativeQuantity)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null) return;
                    NativeCraftRequest request = packet.request();
                    // Mirrors the viewer quantity handler for native layouts, with progress
                    // reported through the shared progress helper.
                    ChainCraftingNative.request(player, packet, status -> progress(
                            player, request.menu(), request.nonce(), status));
                }).add();
        // A null update is sent as a false flag alone and means the client is only asking for the
        // current policy.
        CHANNEL.messageBuilder(ProtectionRequest.class, 21, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> { buffer.m_130130_(packet.menu());
                    buffer.writeBoolean(packet.update() != null);
                    if (packet.update() != null) packet.update().write(buffer); })
                .decoder(buffer -> new ProtectionRequest(buffer.m_130242_(), buffer.readBoolean()
                        ? ChainCraftingProtection.Policy.read(buffer) : null))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null || player.f_36096_.f_38840_ != packet.menu()) return;
                    // The policy is changed only when the viewer is not active and the new policy
                    // differs from the stored one; an accepted change also cancels the player's
                    // running chain craft.
                    if (packet.update() != null && !ChainCraftingViewer.active(player)
                            && !packet.update().equals(ChainCraftingProtection.policy(player))) {
                        ChainCraftingProtection.update(player, packet.update());
                        ChainCraftingService.cancel(player);
                    }
                    // A reply is always sent, even when the update was refused or absent, so the
                    // client always receives the policy in force on the server.
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new ProtectionResult(packet.menu(), ChainCraftingProtection.policy(player)));
                }).add();
        // The policy is always present in this message, unlike the optional update in
        // ProtectionRequest.
        CHANNEL.messageBuilder(ProtectionResult.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.menu());
                    packet.policy().write(buffer);
                })
                .decoder(buffer -> new ProtectionResult(buffer.m_130242_(),
                        ChainCraftingProtection.Policy.read(buffer)))
                .consumerMainThread((packet, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ChainCraftingClient.protection(packet))).add();
    }

    /**
     * Sends a Progress message tagged with the menu and nonce, then shows the same status through
     * m_5661_. For example, reason "complete" uses the key galrora.chain.complete, with arguments
     * have, total, batches and detail.
     */
    private static void progress(
            ServerPlayer player, int menu, int nonce, ChainCraftingService.Status status) {
        // The Progress message is sent before the player message is shown, in the same order as
        // the inline handlers in init.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Progress(menu, nonce, status));
        Component detail = status.detail().m_41619_()
                ? Component.m_237119_() : status.detail().m_41786_();
        player.m_5661_(Component.m_237110_(
                "galrora.chain." + status.reason(), status.have(), status.total(),
                status.batches(), detail), true);
    }

    /**
     * These four static delegates give init method references on this class, while the wire format
     * itself lives in ChainCraftingViewerPackets.
     */
    public static void writeViewerRequest(ViewerRequest packet, FriendlyByteBuf buffer) {
        ChainCraftingViewerPackets.writeViewerRequest(packet, buffer);
    }

    public static ViewerRequest readViewerRequest(FriendlyByteBuf buffer) {
        return ChainCraftingViewerPackets.readViewerRequest(buffer);
    }

    public static void writeViewerResult(ViewerResult packet, FriendlyByteBuf buffer) {
        ChainCraftingViewerPackets.writeViewerResult(packet, buffer);
    }

    public static ViewerResult readViewerResult(FriendlyByteBuf buffer) {
        return ChainCraftingViewerPackets.readViewerResult(buffer);
    }

    /**
     * The full preview asks analyzePreview for a cached analysis and sends whatever it reports,
     * including unavailable results, on to previewResult.
     */
    private static void preview(ServerPlayer player, PreviewRequest packet, boolean fullTree) {
        analyzePreview(player, packet, true, analysis -> previewResult(
                player, packet, fullTree, analysis));
    }

    private static void previewResult(
            ServerPlayer player, PreviewRequest packet, boolean fullTree,
            ChainCraftingPlan.Analysis analysis) {
        // The menu is checked again when the analysis reports back; if it no longer matches,
        // nothing is sent and no craft starts.
        if (player.f_36096_.f_38840_ != packet.menu()) return;
        // A blueprint tree is built only for full-tree requests whose analysis has nodes, so an
        // empty analysis leaves tree null.
        ChainCraftingPlan.Analysis tree = fullTree && !analysis.nodes().isEmpty()
                ? ChainCraftingService.blueprint(player, packet.target(),
                        packet.amount(), packet.options())
                : null;
        // A non-empty cause from activeTreeProblem turns a ready analysis into a copy whose ready
        // flag is false and whose reason string is the cause, with every other field kept; this
        // also stops the craft below from starting.
        String cause = ChainCraftingPlan.activeTreeProblem(analysis, tree);
        if (analysis.ready() && !cause.isEmpty()) analysis = new ChainCraftingPlan.Analysis(
                analysis.target(), analysis.goal(), analysis.have(), analysis.batches(),
                false, cause, analysis.nodes(), analysis.shortages());
        // The preview, metrics and material messages go out before the TreeResult, so the tree
        // always follows its preview.
        sendPreview(player, packet.menu(), packet.nonce(), analysis);
        if (tree != null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TreeResult(packet.menu(), packet.nonce(), tree));
        // A craft starts only when execution was asked for and the analysis is still ready after
        // the tree check.
        if (packet.execute() && analysis.ready()) {
            // The analysis goal is passed as the target total, and the requested amount is
            // forwarded only in add mode: add with amount 5 passes 5, while any non-add request
            // passes 0.
            ChainCraftingService.request(player, packet.target(), analysis.goal(),
                    packet.options(), packet.add() ? packet.amount() : 0, status -> {
                        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new Progress(packet.menu(), packet.nonce(), status));
                        // Active, "complete" and "cancelled" statuses are only forwarded; any
                        // other stop reason triggers a fresh analysis.
                        if (status.active() || status.reason().equals("complete")
                                || status.reason().equals("cancelled")) return;
                        // The re-analysis uses the same target, amount, add flag and options with
                        // caching on, so the client's preview can be refreshed after the craft
                        // stops.
                        ChainCraftingService.analyzeAsync(player, packet.target(),
                                packet.amount(), packet.add(), packet.options(),
                                true, updated -> {
                                    // A ready re-analysis is rebuilt as not ready with the craft's
                                    // stop reason, so the client still learns why the craft ended;
                                    // an analysis that is not ready is sent as it is.
                                    ChainCraftingPlan.Analysis result = updated.ready()
                                            ? new ChainCraftingPlan.Analysis(updated.target(),
                                                    updated.goal(), updated.have(), updated.batches(),
                                                    false, status.reason(), updated.nodes(),
                                                    updated.shortages())
                                            : updated;
                                    sendPreview(player, packet.menu(), packet.nonce(), result);
                                });
                    });
        }
    }

    private static void analyzePreview(ServerPlayer player, PreviewRequest packet,
            boolean cache, Consumer<ChainCraftingPlan.Analysis> report) {
        // Checks run in order menu, acceptPreview, viewer, so the first failure wins: a changed
        // menu reports "changed" even when the viewer is also busy, and an empty string means
        // every check passed.
        String reason = player.f_36096_.f_38840_ != packet.menu() ? "changed"
                : !ChainCraftingService.acceptPreview(player) ? "retry"
                : ChainCraftingViewer.active(player) ? "busy" : "";
        if (!reason.isEmpty()) {
            // A refused preview is reported through the same callback as a real analysis, as an
            // unavailable analysis with 0 as its third argument.
            report.accept(ChainCraftingPlan.Analysis.unavailable(packet.target(),
                    packet.amount(), 0, reason));
            return;
        }
        ChainCraftingService.analyzeAsync(player, packet.target(), packet.amount(),
                packet.add(), packet.options(), cache, report);
    }

    /**
     * Sends three messages under the same menu and nonce: the analysis, then metrics, then
     * materials.
     */
    private static void sendPreview(ServerPlayer player, int menu, int nonce,
            ChainCraftingPlan.Analysis analysis) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PreviewResult(menu, nonce, analysis));
        // When the analysis has no nodes, revision 0 and empty reports are sent without querying
        // ChainCraftingService; otherwise both messages carry the service's current revision.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MetricsResult(menu, nonce, analysis.nodes().isEmpty() ? 0
                        : ChainCraftingService.revision(player), analysis.nodes().isEmpty()
                        ? ChainCraftingCosts.Metrics.empty() : ChainCraftingService.metrics(player)));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MaterialResult(menu, nonce, analysis.nodes().isEmpty() ? 0
                        : ChainCraftingService.revision(player), analysis.nodes().isEmpty()
                        ? ChainCraftingMaterials.Report.empty() : ChainCraftingService.materials(player)));
    }

    /**
     * The field order is active, reason of up to 32 characters, have, total, batches, detail;
     * readStatus must read the same order with the same limit.
     */
    private static void writeStatus(ChainCraftingService.Status status, FriendlyByteBuf buffer) {
        buffer.writeBoolean(status.active());
        buffer.m_130072_(status.reason(), 32);
        buffer.m_130130_(status.have());
        buffer.m_130130_(status.total());
        buffer.m_130130_(status.batches());
        buffer.m_130055_(status.detail());
    }

    private static ChainCraftingService.Status readStatus(FriendlyByteBuf buffer) {
        // Arguments are read left to right, so their order here is the wire order and must match
        // writeStatus.
        return new ChainCraftingService.Status(buffer.readBoolean(), buffer.m_130136_(32), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130267_());
    }

    private static Request read(FriendlyByteBuf buffer) {
        int menu = buffer.m_130242_();
        ItemStack item = buffer.m_130267_();
        int total = buffer.m_130242_();
        int count = buffer.m_130242_();
        // The count is checked before anything is allocated: a negative count, or one above
        // ChainCraftingPlan.MAX_PREFERENCES, throws before any routes are read.
        if (count < 0 || count > ChainCraftingPlan.MAX_PREFERENCES) {
            throw new IllegalArgumentException("Too many chain recipe choices");
        }
        List<ResourceLocation> routes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            routes.add(buffer.m_130281_());
        }
        // The routes list is copied so the decoded Request holds an unmodifiable list.
        return new Request(menu, item, total, List.copyOf(routes));
    }
}
