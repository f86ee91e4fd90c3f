// Stand-in for Forge's FMLEnvironment: the physical side, settable by the host (default client, which also runs the integrated server).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));
}
