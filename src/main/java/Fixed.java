/**
 * Integer fixed-point math with 8 fractional bits, where 256 means 1.0: conversions, multiply and
 * divide widened through long, a Newton square root, and degree-based sine, cosine and arctangent
 * read from lookup tables. Angles use the same format, so 23040 is 90 degrees and 92160 is 360.
 * sqrt depends on divFixed, and atan2 on divFixed plus the table search. The two vector helpers
 * work on plain integers for callers' cross-product tests.
 */
public final class Fixed {

    private static final int[] scaleTable = new int[]{256, 695, 1891, 5141, 13977};

    private static final int[] atanTable = new int[]{0, 2, 6, 11, 15, 20, 24, 29, 33, 38, 42, 47, 52, 56, 61, 66, 71, 75, 80, 85, 90, 95, 100, 106, 111, 116, 122, 127, 133, 139, 144, 150, 156, 163, 169, 175, 182, 189, 196, 203, 211, 218, 226, 234, 242, 251, 260, 269, 279, 289, 299, 310, 321, 333, 345, 358, 372, 386, 401, 417, 434, 452, 471, 491, 513, 536, 561, 588, 618, 649, 684, 722, 765, 811, 864, 923, 989, 1066, 1154, 1258, 1381, 1529, 1712, 1944, 2246, 2658, 3252, 4185, 5863, 9776, 29334, 134217727};

    private static final short[] sineTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 239, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256};

    private static int round(int value) {
        // Adds one half and clears the fraction bits, since & binds looser than +, so halves round
        // up: 384 (1.5) gives 512, and -384 (-1.5) gives -256.
        return value + 128 & -256;
    }

    public static final int toInt(int value) {
        return round(value) >> 8;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromMilli(int whole, int fraction) {
        // Arguments 1 and 500 give 256 + 128000 / 1000 = 384, that is 1.5; the fraction part is
        // truncated toward zero.
        return (whole << 8) + (fraction << 8) / 1000;
    }

    public static final int mulFixed(int a, int b) {
        long product = (long) a * b;
        return (int) (product >> 8);
    }

    public static final int divFixed(int a, int b) {
        // Widened to long so the shift cannot overflow; results past the int range are clamped to
        // plus or minus Integer.MAX_VALUE, and a b of 0 throws ArithmeticException.
        long quotient = ((long) a << 8) / b;
        if (quotient > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (quotient < -Integer.MAX_VALUE) {
            return -Integer.MAX_VALUE;
        }
        return (int) quotient;
    }

    private static int sqrtIter(int value, int iterations) {
        if (value == 0) {
            return 0;
        }
        // Newton's method starting from (value + 1.0) / 2: for 1024 (4.0) the guesses are 640,
        // 524, 512 and then stay at 512.
        int approx = value + 256 >> 1;
        for (int i = 0; i < iterations; i++) {
            approx = approx + divFixed(value, approx) >> 1;
        }
        return approx;
    }

    public static final int sqrt(int value) {
        return sqrtIter(value, 16);
    }

    public static final int sin(int angle) {
        int normalized = angle % 92160;
        if (normalized < 0) {
            normalized += 92160;
        }
        // Each quadrant is folded onto a table index from 0 to 90, rounded to the nearest degree:
        // 150 degrees reads entry 30, and -30 becomes 330 and reads entry 30 negated.
        if (normalized <= 23040) {
            return sineTable[toInt(normalized)];
        }
        if (normalized <= 46080) {
            return sineTable[180 - toInt(normalized)];
        }
        if (normalized <= 69120) {
            return -sineTable[toInt(normalized) - 180];
        }
        return -sineTable[360 - toInt(normalized)];
    }

    public static final int cos(int angle) {
        return sin(23040 - angle);
    }

    private static int atanLookup(int value) {
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int low = 0;
        int high = atanTable.length - 1;
        // Keeps atanTable[low] <= value < atanTable[high] until the two are adjacent: a ratio of
        // 256 ends between 251 and 260 with low at 45, returned as 11520.
        while (low + 1 != high) {
            int mid = low + high >> 1;
            if (value < atanTable[mid]) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return (negative ? -low : low) << 8;
    }

    public static final int atan2(int y, int x) {
        if (x > 0) {
            return atanLookup(divFixed(y, x));
        }
        if (x < 0) {
            // For negative x the result is shifted by 180 degrees and lies between 90 and 270: y =
            // x = -256 gives 46080 + 11520 = 57600.
            return 46080 + atanLookup(divFixed(y, x));
        }
        // On the y axis, a y of zero or below gives -90 degrees.
        return y > 0 ? 23040 : -23040;
    }

    public static final int[] vectorDiff(int x1, int y1, int x2, int y2) {
        return new int[]{x1 - x2, y1 - y2};
    }

    public static final int cross(int[] a, int[] b) {
        // Plain integer cross product, not scaled by 256.
        return a[0] * b[1] - a[1] * b[0];
    }
}
