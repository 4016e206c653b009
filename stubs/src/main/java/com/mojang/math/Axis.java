// Stand-in for Mojang's Axis: rotations are not drawn here, so they give a dummy value.
package com.mojang.math;

public interface Axis {
    Axis XP = degrees -> new Object();
    Axis YP = degrees -> new Object();
    Axis ZP = degrees -> new Object();

    Object rotationDegrees(float degrees);
}
