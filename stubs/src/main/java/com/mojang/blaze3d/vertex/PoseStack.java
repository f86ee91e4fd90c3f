// Stand-in for Minecraft 1.20.1's PoseStack: a stack of 2D translate/scale poses, doing the plain real thing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    // {translateX, translateY, translateZ, scaleX, scaleY, scaleZ}
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[] {0, 0, 0, 1, 1, 1});
    }

    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    public void m_85849_() {
        poses.pop();
    }

    public void m_252880_(float x, float y, float z) {
        float[] p = poses.peek();
        p[0] += p[3] * x;
        p[1] += p[4] * y;
        p[2] += p[5] * z;
    }

    public void m_85841_(float x, float y, float z) {
        float[] p = poses.peek();
        p[3] *= x;
        p[4] *= y;
        p[5] *= z;
    }

    public int x(float x) {
        return Math.round(poses.peek()[0] + poses.peek()[3] * x);
    }

    public int y(float y) {
        return Math.round(poses.peek()[1] + poses.peek()[4] * y);
    }
}
