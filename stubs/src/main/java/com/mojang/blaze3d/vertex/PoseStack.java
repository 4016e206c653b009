// Stand-in for Mojang's PoseStack: keeps only translation and scale, so drawn positions can be reported on screen.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    /** x offset, y offset, x scale, y scale */
    private float[] pose = {0F, 0F, 1F, 1F};

    public void pushPose() {
        stack.push(pose.clone());
    }

    public void popPose() {
        pose = stack.pop();
    }

    public void translate(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void scale(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public void mulPose(Object rotation) {
    }

    /** Where a local point lands on screen (translation and scale only). */
    public int screenX(float x) {
        return Math.round(pose[0] + x * pose[2]);
    }

    public int screenY(float y) {
        return Math.round(pose[1] + y * pose[3]);
    }
}
