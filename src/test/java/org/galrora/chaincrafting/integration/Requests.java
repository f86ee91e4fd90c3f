package org.galrora.chaincrafting.integration;

import java.util.List;

import host.Host;
import net.minecraft.world.item.ItemStack;

import org.galrora.chaincrafting.common.crafting.ChainCraftingNetwork;
import org.galrora.chaincrafting.common.crafting.ChainCraftingService;

/** Requests the client sends on the mod's channel, ticking until the server's answer has arrived. */
public final class Requests {
    private Requests() {}

    public static <T> T reply(Host host, Object message, Class<T> type) {
        host.received.clear();
        ChainCraftingNetwork.CHANNEL.sendToServer(message);
        for (int tick = 0; tick < 400; tick++) {
            host.tick();
            for (Object received : host.received)
                if (type.isInstance(received) && !(received instanceof ChainCraftingService.Status status && status.active())) return type.cast(received);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + host.received);
    }

    /** A chain craft of total target items from the open menu (a route request); its final status. */
    public static ChainCraftingService.Status craft(Host host, ItemStack target, int total) {
        host.tick(5);
        return reply(host, new ChainCraftingNetwork.Request(host.clientPlayer.f_36096_.f_38840_, target, total, List.of()), ChainCraftingService.Status.class);
    }
}
