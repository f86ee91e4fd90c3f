// Stand-in for JEI 15 (Minecraft 1.20.1)'s MouseUtil: only the members this mod calls, doing the plain real thing.
package mezz.jei.common.input;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public final class MouseUtil {
    private MouseUtil() {
    }

    public static double getX() {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        return minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_();
    }

    public static double getY() {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        return minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_();
    }
}
