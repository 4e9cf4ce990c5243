/*
 * Parses and prints integers. parseLong reads a decimal string with an optional sign, and the
 * append methods write decimal or hexadecimal digits into a Utf8StringBuilder. Power-of-ten tables
 * filled once in the static initialiser let appendInt and appendLong count the digits and then
 * emit them from the most significant end.
 */
package mojo;

public final class NumberUtils {

    /**
     * Enough digits for base 36; decimal output uses the first ten and hexadecimal the first
     * sixteen.
     */
    public static final char DIGITS[] =
            "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static int POWERS_INT[];
    private static long POWERS_LONG[];

    static {
        // Ten int powers run from 1 to 1e9 and nineteen long powers from 1 to 1e18, the largest
        // powers of ten each type holds. Accumulating in a long keeps the int casts exact.
        POWERS_INT = new int[10];
        POWERS_LONG = new long[19];
        long i = 1;
        for (int n = 0; n < POWERS_INT.length; ++n) {
            POWERS_INT[n] = (int) i;
            i *= 10;
        }
        i = 1;
        for (int n = 0; n < POWERS_LONG.length; ++n) {
            POWERS_LONG[n] = i;
            i *= 10;
        }
    }

    public static long parseLong(String str) {
        int len = str.length();
        if (len == 0) {
            throw new NumberFormatException();
        }
        char c = str.charAt(0);
        boolean isNegative = false;
        int i = 0;
        if (c == '-') {
            isNegative = true;
        }
        // A sign on its own fails; otherwise i moves past the sign and c becomes the first digit.
        if (c == '-' || c == '+') {
            if (len == 1) {
                throw new NumberFormatException();
            }
            c = str.charAt(++i);
        }
        if (i >= len) {
            throw new NumberFormatException();
        }
        // The value is accumulated negatively so that Long.MIN_VALUE fits.
        long result = 0;
        do {
            // Translate the next character to a digit.
            int digit = -1;
            // Letters are mapped to values from 10 upward but then fail the range check, so only 0
            // to 9 pass; characters below '0' give a negative digit and fail as well.
            if (c <= '9') {
                digit = c - '0';
            } else if (c <= 'Z' && c >= 'A') {
                digit = c - 'A' + 10;
            } else if (c <= 'z' && c >= 'a') {
                digit = c - 'a' + 10;
            }
            // Accumulate the digit, if possible.
            if (digit < 0 || digit >= 10) {
                throw new NumberFormatException();
            }
            long next = result * 10 - digit;
            // Below Long.MIN_VALUE / 10 the multiplication itself overflows; otherwise going past
            // Long.MIN_VALUE wraps the result to a larger value, which reveals overflow.
            if (result < Long.MIN_VALUE / 10 || next > result) {
                throw new NumberFormatException();
            }
            result = next;
        } while (++i < len && (c = str.charAt(i)) != -1);
        // The accumulator can reach Long.MIN_VALUE, which has no positive counterpart, so that
        // value is accepted only with a minus sign.
        if (result == Long.MIN_VALUE && !isNegative) {
            throw new NumberFormatException();
        }
        // For "+42" the accumulator goes 0, -4, -42, and the result is negated to 42.
        return isNegative ? result : -result;
    }

    public static void appendInt(Utf8StringBuilder sb, int value) {
        int digitCount;
        if (value > 0) {
            // Nothing
        } else if (value == Integer.MIN_VALUE) {
            sb.appendObject("-2147483648");
            return;
        } else if (value == 0) {
            sb.appendChar('0');
            return;
        } else {
            value = -value;
            sb.appendChar('-');
        }
        // Finds the number of digits: for 345 the loop stops at digitCount = 3.
        for (digitCount = 1; digitCount < POWERS_INT.length; ++digitCount) {
            if (value >= POWERS_INT[digitCount]) {
                continue;
            }
            break;
        }
        // Continuing 345: multipliers 100, 10 and 1 give digits 3, 4 and 5, and each digit's share
        // is subtracted before the next step.
        while (--digitCount >= 0) {
            int multiplier = POWERS_INT[digitCount];
            int digit = value / multiplier;
            value -= multiplier * digit;
            sb.appendChar(DIGITS[digit]);
        }
    }

    /**
     * Appends the value in base 16; the radix argument is not used.
     */
    public static void appendHex(Utf8StringBuilder sb, int value, int radix) {
        // Negative values print a minus sign and stay negative, and the rest are negated, so the
        // helper always gets a non-positive value and Integer.MIN_VALUE needs no special case; 255
        // becomes -255 and prints "ff".
        if (value < 0) {
            sb.appendChar('-');
        } else {
            value = -value;
        }
        appendHexRecursive(sb, value, 16);
    }

    /**
     * Appends the digits of a non-positive value in the given radix.
     */
    private static void appendHexRecursive(Utf8StringBuilder sb, int value, int radix) {
        // Higher digits are emitted first through recursion. Java's truncating division and
        // remainder keep both results non-positive, so negating the remainder gives the digit:
        // -255 recurses with -15, which prints 'f', and then -(-255 % 16) = 15 prints 'f'.
        if (value <= -radix) {
            appendHexRecursive(sb, value / radix, radix);
            sb.appendChar(DIGITS[-(value % radix)]);
        } else {
            sb.appendChar(DIGITS[-value]);
        }
    }

    public static void appendLong(Utf8StringBuilder sb, long value) {
        int digitCount;
        if (value > 0) {
            // Nothing
        } else if (value == Long.MIN_VALUE) {
            // Long.MIN_VALUE is written literally for the same overflow reason as in appendInt.
            sb.appendObject("-9223372036854775808");
            return;
        } else if (value == 0) {
            sb.appendChar('0');
            return;
        } else {
            value = -value;
            sb.appendChar('-');
        }
        for (digitCount = 1; digitCount < POWERS_LONG.length; ++digitCount) {
            if (value >= POWERS_LONG[digitCount]) {
                continue;
            }
            break;
        }
        while (--digitCount >= 0) {
            long multiplier = POWERS_LONG[digitCount];
            // Each quotient is a single digit from 0 to 9, so the int cast is exact.
            int digit = (int) (value / multiplier);
            value -= multiplier * digit;
            sb.appendChar(DIGITS[digit]);
        }
    }

}
