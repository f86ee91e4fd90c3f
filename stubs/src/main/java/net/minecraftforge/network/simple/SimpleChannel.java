// Stand-in for Forge's SimpleChannel: indexed messages with encoder/decoder/handler; sent messages go through a settable transport.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    public interface Transport {
        void deliver(SimpleChannel channel, PacketDistributor.PacketTarget target, FriendlyByteBuf data);
    }

    // Default: loop back in-process with no known sender; a host replaces this to pick the receiving side and sender.
    public static Transport transport = (channel, target, data) -> channel.receive(data, new NetworkEvent.Context(target.direction(), null));

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private synchronized void add(Message<?> message) {
        if (byIndex.containsKey(message.index) || byType.containsKey(message.type))
            throw new IllegalArgumentException("Duplicate message " + message.index + " " + message.type.getName() + " on " + name);
        byIndex.put(message.index, message);
        byType.put(message.type, message);
    }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf data = new FriendlyByteBuf();
        data.m_130130_(registered.index);
        registered.encoder.accept(message, data);
        // Hands the bytes to the static transport rather than to a connection as in Forge; the
        // default transport handles the message at once, on this thread, with a null sender.
        transport.deliver(this, target, data);
    }

    public <M> void sendToServer(M message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    /** Decodes and handles one message; returns it (null when none matched), so a host can see what arrived. */
    public Object receive(FriendlyByteBuf data, NetworkEvent.Context context) {
        Message<?> message = byIndex.get(data.m_130242_());
        // Unknown indices and mismatched directions give null; Forge accepts a message registered
        // without a direction either way, but a null direction here matches only a context whose
        // direction is also null.
        return message != null && message.direction == context.getDirection() ? handle(message, data, context) : null;
    }

    private static <M> M handle(Message<M> message, FriendlyByteBuf data, NetworkEvent.Context context) {
        M decoded = message.decoder.apply(data);
        message.consumer.accept(decoded, () -> context);
        return decoded;
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
