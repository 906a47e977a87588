/**
 * Q14 fixed-point helpers in which 16384 stands for one and also for a full turn, so angles are
 * fractions of a circle. The angle interpolators work along the shorter arc and pass their result
 * through wrapAngle, which keeps it within -8192..8192. Vectors are two-element int arrays, and
 * the mutating helpers write into the array passed first. Products are shifted right by 14 to stay
 * in Q14. Sine, random numbers, vector length and angle normalisation come from FixedMath2.
 */
final class FixedMath {
    public FixedMath() {
    }
    public static int complementAngle(final int a_angle) {
        return FixedMath2.normalizeAngle(FixedMath2.ANGLE_BASE - a_angle);
    }
    public static int combineAngles(final int a_angleA, final int a_angleB) {
        return FixedMath2.addAngles(a_angleA, a_angleB);
    }
    /**
     * Removes whole turns toward zero until the magnitude is at most HALF_CIRCLE, keeping both
     * ends of -8192..8192; e.g. 20000 becomes 3616 and -9000 becomes 7384. absolute is reused as
     * the sign of the angle before the subtraction.
     */
    private static int wrapAngle(int a_angle) {
        while (true) {
            int absolute;
            if (a_angle < 0) {
                absolute = -a_angle;
            }
            else {
                absolute = a_angle;
            }
            if (absolute <= FixedMath.HALF_CIRCLE) {
                break;
            }
            if (a_angle < 0) {
                absolute = -1;
            }
            else {
                absolute = 1;
            }
            a_angle += -1 * absolute * FixedMath.FULL_CIRCLE;
        }
        return a_angle;
    }
    // Moves a_from a fifth of the way towards a_to along the shorter arc.
    static int stepAngle(final int a_from, final int a_to, final int a_ignored) {
        // The endpoints are ordered so the gap is non-negative; a gap over half a turn is replaced
        // by the way round the other side, with direction -1. E.g. 0 to 1000 gives 200 and 1000 to
        // 0 gives 800, while 0 to 15000 crosses zero with gap 1384 and gives -277.
        final int low = a_from < a_to ? a_from : a_to;
        final int high = a_from > a_to ? a_from : a_to;
        int direction = 1;
        int gap = high - low;
        if (gap > FixedMath.HALF_CIRCLE) {
            gap = FixedMath.FULL_CIRCLE - gap;
            direction = -1;
        }
        // 3277 and 13107 are one fifth and four fifths of 16384, rounded; the larger is used when
        // a_from is the high endpoint because the blend is always measured from low. Adding 8192
        // before the shift rounds the product.
        int factor = 3277;
        if (a_from == high) {
            factor = 13107;
        }
        return wrapAngle(low + direction * (int)((long)factor * gap + 8192L >> 14));
    }
    // Moves a_from the fixed-point fraction a_factor of the way towards a_to along the shorter arc.
    static int lerpAngle(final int a_from, final int a_to, int a_factor) {
        // Uses the same arc logic as stepAngle with a_factor in Q14, so 16384 means the whole way.
        // It is swapped for 16384 - a_factor when a_from is the high endpoint, so 0 to 8000 with
        // 4096 gives 2000 while 8000 to 0 with 4096 gives 6000.
        final int low = a_from < a_to ? a_from : a_to;
        final int high = a_from > a_to ? a_from : a_to;
        int direction = 1;
        int gap = high - low;
        if (gap > FixedMath.HALF_CIRCLE) {
            gap = FixedMath.FULL_CIRCLE - gap;
            direction = -1;
        }
        if (a_from == high) {
            a_factor = 16384 - a_factor;
        }
        return wrapAngle(low + direction * (int)((long)a_factor * gap + 8192L >> 14));
    }
    // Steps a_current towards a_target by a fraction of the gap, at least by one.
    static int approach(final int a_current, final int a_target, final int a_ignored) {
        final int delta = a_target - a_current;
        // delta * 200 / 1024 is about a fifth of the gap, and the shift rounds down; e.g. 0
        // towards 100 steps 19, while 0 towards -100 steps -20.
        int step = delta * 20 * 10 >> 10;
        // Gaps whose step rounds to 0 still move by one, so 0 towards 3 gives 1 and the target is
        // reached.
        if (step == 0 && a_current != a_target) {
            step = delta < 0 ? -1 : 1;
        }
        return a_current + step;
    }
    static int angleDistance(final int a_angleA, final int a_angleB) {
        // The difference is wrapped to -8192..8192 first, e.g. angles 100 and 16000 give -15900,
        // which wraps to 484.
        int distance = wrapAngle(a_angleA - a_angleB);
        if (distance > FixedMath.HALF_CIRCLE) {
            distance = FixedMath.FULL_CIRCLE - distance;
        }
        return distance;
    }
    public static int sine(final int a_angle) {
        return FixedMath2.sin(a_angle);
    }
    static int nextRandom() {
        return FixedMath2.random.nextInt();
    }
    static int coinFlip(final int a_ignoredA, final int a_ignoredB) {
        return FixedMath2.randomInt(0, 2);
    }
    static int randomBelow(final int a_bound) {
        return FixedMath2.randomInt(0, a_bound);
    }
    static int[] newVector(final int a_x, final int a_y) {
        return new int[]{a_x, a_y};
    }
    static int[] copyVector(final int[] a_vector) {
        return new int[]{a_vector[0], a_vector[1]};
    }
    static void assignVector(final int[] a_target, final int[] a_source) {
        a_target[0] = a_source[0];
        a_target[1] = a_source[1];
    }
    static void setVector(final int[] a_vector, final int a_x, final int a_y) {
        a_vector[0] = a_x;
        a_vector[1] = a_y;
    }
    static int vectorLength(final int[] a_vector) {
        return FixedMath2.hypot(a_vector[0], a_vector[1]);
    }
    /**
     * Each square is shifted back to Q14 before adding, and the sum is clamped to
     * Integer.MAX_VALUE; e.g. (16384, 0), one unit long, gives 16384.
     */
    static int vectorLengthSquared(final int[] a_vector) {
        final int x = a_vector[0];
        final int y = a_vector[1];
        final long sum = ((long)x * x >> 14) + ((long)y * y >> 14);
        return (int)(sum > 2147483647L ? 2147483647L : sum);
    }
    static void normalize(final int[] a_vector) {
        // Halve both components until they fit into 16 bits
        while (Math.abs(a_vector[0]) > 32767 || Math.abs(a_vector[1]) > 32767) {
            a_vector[0] >>= 1;
            a_vector[1] >>= 1;
        }
        final int length = vectorLength(a_vector);
        if (length != 0) {
            // inverse is 2^28 / length, rounded, so each component becomes about component * 16384
            // / length. E.g. length 5 gives inverse 53687091, turning 3 into 9830 and 4 into
            // 13107.
            final int inverse = (int)(536870912L / length + 1L) >> 1;
            a_vector[0] = (int)((long)a_vector[0] * inverse + 8192L >> 14);
            a_vector[1] = (int)((long)a_vector[1] * inverse + 8192L >> 14);
            return;
        }
        // A zero length leaves the zero vector instead of dividing by zero.
        a_vector[0] = 0;
        a_vector[1] = 0;
    }
    static void addVector(final int[] a_target, final int[] a_other) {
        a_target[0] += a_other[0];
        a_target[1] += a_other[1];
    }
    static void subtractVector(final int[] a_target, final int[] a_other) {
        a_target[0] -= a_other[0];
        a_target[1] -= a_other[1];
    }
    /**
     * a_scale is Q14, so 8192 halves both components; the shift rounds toward negative infinity.
     */
    static void scaleVector(final int[] a_vector, final int a_scale) {
        a_vector[0] = (int)((long)a_vector[0] * a_scale >> 14);
        a_vector[1] = (int)((long)a_vector[1] * a_scale >> 14);
    }
    /**
     * Shifting left 28 and back 14 gives component * 16384 / a_divisor, a Q14 quotient; e.g. 16384
     * divided by 32768 gives 8192. A zero divisor throws ArithmeticException.
     */
    static void divideVector(final int[] a_vector, final int a_divisor) {
        a_vector[0] = (int)(((long)a_vector[0] << 28) / a_divisor >> 14);
        a_vector[1] = (int)(((long)a_vector[1] << 28) / a_divisor >> 14);
    }
    /**
     * Each product is truncated to Q14 separately, whereas cross rounds each product by adding
     * 8192 first.
     */
    static int dot(final int[] a_first, final int[] a_second) {
        return (int)((long)a_first[0] * a_second[0] >> 14) + (int)((long)a_first[1] * a_second[1] >> 14);
    }
    /**
     * Gives x1 * y2 - y1 * x2 in Q14; e.g. (16384, 0) and (0, 16384) give 16384.
     */
    static int cross(final int[] a_first, final int[] a_second) {
        return (int)((long)a_first[0] * a_second[1] + 8192L >> 14) - (int)((long)a_first[1] * a_second[0] + 8192L >> 14);
    }
    // Rotates the vector by a quarter turn in place.
    static void rotate90(final int[] a_vector) {
        // Maps (x, y) to (-y, x); e.g. (16384, 0) becomes (0, 16384).
        final int x = a_vector[0];
        a_vector[0] = -a_vector[1];
        a_vector[1] = x;
    }
    static int lengthSquared(final int a_x, final int a_y) {
        // Unlike vectorLengthSquared, the raw squares are summed before a single shift, so only
        // one truncation occurs.
        final long sum = (long)a_x * a_x + (long)a_y * a_y >> 14;
        return sum > 2147483647L ? Integer.MAX_VALUE : (int)sum;
    }
    // Writes a Q14 value as a decimal with the given number of fraction digits, e.g. 24576 and 2
    // give "1.50".
    static String formatFixed(final int a_value, final int a_digits) {
        final StringBuffer text = new StringBuffer();
        // Widening to long before negating lets -2147483648 still give a positive magnitude.
        long magnitude = a_value;
        if (magnitude < 0) {
            text.append('-');
            magnitude = -magnitude;
        }
        text.append(magnitude >> 14).append('.');
        // Each pass multiplies the remaining 14-bit fraction by ten and takes what rises above bit
        // 14 as the next digit, truncating rather than rounding. With zero digits the text still
        // ends in a point, e.g. 24576 gives "1.".
        long fraction = magnitude & 16383;
        for (int i = 0; i < a_digits; ++i) {
            fraction *= 10;
            text.append((char)('0' + (fraction >> 14)));
            fraction &= 16383;
        }
        return text.toString();
    }
    static final int FIXED_SHIFT = 14;
    private static int FIXED_ONE = 1 << FixedMath.FIXED_SHIFT;
    /**
     * FIXED_ONE doubles as FULL_CIRCLE, so HALF_CIRCLE 8192 and QUARTER_CIRCLE 4096 are half and
     * quarter turns.
     */
    static final int FULL_CIRCLE = FixedMath.FIXED_ONE;
    static final int HALF_CIRCLE = FixedMath.FIXED_ONE >> 1;
    static final int QUARTER_CIRCLE = FixedMath.FIXED_ONE >> 2;
    public static final int SHIFT_BITS = 14;
    public static final int ONE = 16384;
    private static int ANGLE_MASK = 16383;
    public static final int ANGLE_UNIT = 163;
}
