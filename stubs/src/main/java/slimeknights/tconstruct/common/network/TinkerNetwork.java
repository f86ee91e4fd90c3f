// Stand-in for Tinkers' TinkerNetwork: its channel, here carrying only the crafting station's recipe to a viewer's client.
package slimeknights.tconstruct.common.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import slimeknights.tconstruct.tables.network.UpdateCraftingRecipePacket;

public final class TinkerNetwork {
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("tconstruct", "network"), () -> "1", "1"::equals, "1"::equals);

    static {
        // Only this one message is registered; Tinkers' own channel registers many more.
        CHANNEL.messageBuilder(UpdateCraftingRecipePacket.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(UpdateCraftingRecipePacket::encode)
                .decoder(UpdateCraftingRecipePacket::decode).consumerMainThread((packet, context) -> packet.handle()).add();
    }
}
