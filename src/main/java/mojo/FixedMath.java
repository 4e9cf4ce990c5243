/*
 * Integer arithmetic in 16.16 fixed point, where a value v stands for v/65536, so 1.0 is 65536.
 * mul and div widen to long so intermediate values don't overflow. sin, cos and toRadians build on
 * mul and the pi constants below.
 */
package mojo;

/**
 * Implementa operacions comunes amb numeros de punt fix
 * La longitud de la part entera i fraccional s'especifica a {@link #FIXED_PRECISION}
 */
public final class FixedMath {
    // Precisio de punt fix
    public static final int FIXED_PRECISION = 16;
    public static final int FIXED_MULTIPLIER = (1 << FIXED_PRECISION);
    public static final int FIXED_MASK = (-1 << FIXED_PRECISION);

    public static final int FIXED_PI = 205888;
    public static final int FIXED_TWO_PI = 411776;
    public static final int FIXED_HALF_PI = 102944;

    static {
        int[] halvingTable = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
        int[] stepTable = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
                545113, 590539, 635965, 681391, 726817};
    }

    /**
     * Example for 1.5*2.0: 98304*131072 = 12884901888, which shifted right 16 gives 196608 = 3.0.
     * Results outside int range are cut by the cast.
     */
    public static int mul(int a, int b) {
        long result = (long) a * b;
        result >>= FIXED_PRECISION;
        return (int)result;
    }

    /**
     * The net effect is a*65536/b: 3.0/2.0 gives 98304 = 1.5. b = 0 throws ArithmeticException.
     */
    public static int div(int a, int b) {
        long result = ((long)a << 32) / b;
        result >>= FIXED_PRECISION;
        return (int)result;
    }

    public static int floor(int x) {
        if ((x & ~FIXED_MASK) != 0) {
            if (x < 0) {
                // For negatives the mask truncates toward zero, and subtracting 1.0 steps down:
                // -1.5 (-98304) becomes -65536, then -131072 = -2.0.
                x = -(-x & FIXED_MASK);
                x -= FIXED_MULTIPLIER;
            }
            else {
                x &= FIXED_MASK;
            }
        }
        return x;
    }

    public static int round(int x) {
        // Adds 0.5 (32768) before flooring, so halves round up: 2.5 gives 3.0 and -2.5 gives -2.0.
        x += (FIXED_MASK & FIXED_MULTIPLIER) >> 1;
        return floor(x);
    }

    public static int sin(int x) {
        // Cicle de normalitzacio i gestio de simetria
        x %= FIXED_TWO_PI;
        // % keeps the sign of x, so a negative remainder is moved up by one full turn into [0,
        // 2pi).
        x += (x >> 31) & FIXED_TWO_PI;

        // The quotient 0 to 3 picks the quadrant. Each branch reflects x into the first quadrant,
        // and quadrant 3 falls through to the last return.
        switch (x / FIXED_HALF_PI) {
            case 0:
                return sinPolynomial(x);
    
            case 1:
                return sinPolynomial(FIXED_PI - x);
    
            case 2:
                return -sinPolynomial(x - FIXED_PI);
        }
        return -sinPolynomial(FIXED_TWO_PI - x);
    }

    private static int sinPolynomial(int x) {
	    if (x == FIXED_HALF_PI) return FIXED_MULTIPLIER;

        int x2 = mul(x, x);
        int xx = mul(x2, 499);
        xx -= 10890;
        xx = mul(x2, xx);
        xx += FIXED_MULTIPLIER;
        xx = mul(xx, x);
	    return xx;
    }

    public static int abs(int x) {
        // y is 0 for non-negative x and -1 otherwise, making this x or ~x + 1. Integer.MIN_VALUE
        // comes back unchanged.
        int y = x >> 31;
        return (x ^ y) - y;
    }

    public static int cos(int x) {
        return sin(FIXED_HALF_PI - x);
    }

    public static int toRadians(int x) {
        // Takes degrees in fixed point: 180.0 gives 180*205888 after mul, which divided by 180 is
        // FIXED_PI.
        x = mul(x, FIXED_PI);
        return x / 180;
    }

    // Arrel quadrada en punt fix, calculada bit a bit
    public static int sqrt(int x) {
        if (x <= 0) return 0;
        int y = 0;
        // Digit-by-digit root of the raw int. Each step tries adding bit to y and subtracts
        // (2y+bit)*bit, which is (y+bit)² minus y², from the remainder. The result is
        // floor(sqrt(x)), so 65536 (1.0) gives 256.
        int bit = 1 << 15;
        for (int shift = 15; ; shift--) {
            int b = (y + y + bit) << shift;
            if (x >= b) {
                y += bit;
                x -= b;
            }
            bit >>= 1;
            if (shift == 0) return y;
        }
    }
}
