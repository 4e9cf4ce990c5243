package net.brinevio.everlands;

import mojo.Platform;

/**
 * Math routines.
 */
public final class MathUtil {
    
    /**
     * Interpolates value between 'a' and 'b'.
     * @param k    Interpolation factor in 16.16 fixed point format.
     * @return     Interpolated value.
     */
    public static int interpolate(int a, int b, int k) {
        // k = 0x8000 gives the midpoint; (b - a) * k overflows once the product exceeds 32 bits.
        return ((b - a) * k >> 16) + a;
    }
    
    /**
     * Interpolates value between 'a' and 'b'.
     * @param t    Interpolation amount in range [0...dt].
     * @param dt   Maximum interpolation amount.
     * @return     Interpolated value.
     */
    public static int interpolateScaled(int a, int b, int t, int dt) {
        // dt must be nonzero; integer division truncates toward zero.
        return (b - a) * t / dt + a;
    }
    
    /**
     * Returns the smallest power of two not less than 'value'.
     *
     * @param value  The value to raise to next pot.
     * @return       Value that is smallest power of two >= 'value'.
     */
    public static int ceilPowerOfTwo(int value) {
        // 5 becomes 8, 8 stays 8; 0 gives 0, and values above 2^30 overflow.
        int v = value - 1;
        v |= v >> 16;
        v |= v >> 8;
        v |= v >> 4;
        v |= v >> 2;
        v |= v >> 1;
        v += 1;
        return v;
    }
    
    /**
     * Advances the 48-bit linear congruential generator.
     * @param size Unused.
     * @return    The upper 31 bits of the new seed.
     */
    private static int nextRandom(int size) {
        // Same multiplier and increment as java.util.Random, masked to 48 bits.
        seed = ((seed * 0x5DEECE66DL) + 0xBL) & ((1L << 48) - 1);
        return (int)(seed >> 17);
    }
    
    /**
     * Seeded from the clock, so sequences differ between runs and cannot be replayed.
     */
    private static long seed = Platform.getTimeMillis();
    
    /**
     * Returns a pseudorandom value in the range [0, n].
     */
    public static int nextUpTo(int n) {
        // The bound is inclusive; n = -1 divides by zero and the modulo slightly favours small
        // results.
        return nextRandom(31) % (n + 1);
    }
    
    /**
     * Returns a pseudorandom value in the range [a, b].
     */
    public static int nextInRange(int a, int b) {
        return nextRandom(31) % (b - a + 1) + a;
    }
    
    /**
     * Clamps value to the range [min, max].
     */
    public static int clamp(int value, int min, int max) {
        int r = min - value;
        // Branch-free max(min, value): r >> 31 is all ones exactly when min < value, zeroing r.
        r = (r & ~(r >> 31)) + value;
        // Adding min(0, max - value) caps a value above max at max; a value inside the range gets 0.
        r = r + ((max - value) & ((max - value) >> 31));
        return r;
    }
}
