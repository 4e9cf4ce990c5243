/*
 * Holds three 16.16 fixed-point components with value-based equals and hashCode. The public
 * constructor yields the zero vector; only the private constructor sets the components.
 */
package net.brinevio.everlands;

import mojo.Localized;

public final class FixedVector3 extends Localized {
    // a vector represented by x, y, z components
    private int vx;
    private int vy;
    private int vz;

    static {
        new FixedVector3(0x00000000, 0x00000000, 0x00000000);
        new FixedVector3(0x00010000, 0x00000000, 0x00000000);
        new FixedVector3(0x00000000, 0x00010000, 0x00000000);
        new FixedVector3(0x00000000, 0x00000000, 0x00010000);
        new FixedVector3(-0x00010000, 0x00000000, 0x00000000);
        new FixedVector3(0x00000000, -0x00010000, 0x00000000);
        new FixedVector3(0x00000000, 0x00000000, -0x00010000);
    }

    // =========================
    // OBJECT CREATION CONTRACT
    // =========================

    public FixedVector3() {
    }

    private FixedVector3(int x,  int y,  int z) {
        this.vx = x;
        this.vy = y;
        this.vz = z;
    }

    // ============
    // OBJECT UTILS
    // ============

    @Override
    public final int hashCode() {
        // XOR of the three components, so distinct vectors can share a hash: (0x10000, 0, 0) and
        // (0, 0x10000, 0) both hash to 0x10000, and (0x10000, 0x10000, 0) hashes to 0.
        return vx ^ vy ^ vz;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FixedVector3) {
            final FixedVector3 other = (FixedVector3)obj;
            return vx == other.vx && vy == other.vy && vz == other.vz;
        } else {
            return false;
        }
    }
}
