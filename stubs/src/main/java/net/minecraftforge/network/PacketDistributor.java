// Stand-in for Forge's PacketDistributor: picks who receives a message (one player, or the server).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);
    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        // Calls the supplier at once, unlike Forge, which calls it when sending.
        return new PacketTarget(direction, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }

    public record PacketTarget(NetworkDirection direction, Object target) {}
}
