// Stand-in for EMI's EmiNetwork: hands client packets to the sender the platform set up.
package dev.emi.emi.network;

import java.util.function.Consumer;

public class EmiNetwork {
    private static Consumer<FillRecipeC2SPacket> clientSender = packet -> {};

    public static void initClient(Consumer<FillRecipeC2SPacket> sender) {
        clientSender = sender;
    }

    public static void sendToServer(FillRecipeC2SPacket packet) {
        clientSender.accept(packet);
    }
}
