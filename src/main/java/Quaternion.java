final class Quaternion {

    /**
     * Components are fixed point with 14 fraction bits, so 16384 stands for 1.0.
     */
    public int w,x,y,z;

    public Quaternion(int w, int x, int y, int z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Quaternion(Quaternion q) {
        this.w = q.w;
        this.x = q.x;
        this.y = q.y;
        this.z = q.z;
    }

    /**
     * Generates a random unit quaternion.
     */
    public static Quaternion random() {
        final int u = FixedMath2.randomInt(0, FixedMath.FULL_CIRCLE);
        final int v = FixedMath2.randomInt(-FixedMath.QUARTER_CIRCLE, FixedMath.QUARTER_CIRCLE);
        final int sinv = FixedMath.sine(v);
        // (qx, qy, qz) is the unit vector at angle v from the z axis and u around it; each cosine
        // is the sine of the quarter turn less the angle.
        // Products of two Q14 values are widened to long, then adding 8192 before the shift by 14
        // rounds to nearest instead of truncating.
        final int qx = (int) (((long) sinv * FixedMath.sine(FixedMath.QUARTER_CIRCLE - u) + 8192L) >> 14);
        final int qy = (int) (((long) sinv * FixedMath.sine(u) + 8192L) >> 14);
        final int qz = FixedMath.sine(FixedMath.QUARTER_CIRCLE - v);
        final int qw = FixedMath2.randomInt(0, FixedMath.FULL_CIRCLE);
        // Normalizing absorbs whatever scale the random components have, so the result has unit
        // length.
        Quaternion q = new Quaternion(qx, qy, qz, qw);
        q.normalize();
        return q;
    }

    /**
     * Constructs a quaternion from an axis-angle representation.
     */
    public static Quaternion fromAxisAngle(final int x, final int y, final int z, final int theta) {
        // Half the angle is used, as axis-angle rotation requires: the axis is scaled by its sine
        // and the scalar part is its cosine.
        final int a = theta >> 1;
        final int sina = FixedMath.sine(FixedMath.HALF_CIRCLE - a);
        return new Quaternion(
                (int) (((long) x * sina + 8192L) >> 14),
                (int) (((long) y * sina + 8192L) >> 14),
                (int) (((long) z * sina + 8192L) >> 14),
                FixedMath.sine(FixedMath.QUARTER_CIRCLE - a));
    }

    /**
     * Multiplies quaternion p by quaternion q.
     */
    public static Quaternion multiply(final Quaternion p, final Quaternion q) {
        // This builds the Hamilton product from eight products instead of sixteen. Each sum of two
        // components is formed in int before widening, so inputs near plus or minus 1.0 stay well
        // within range.
        final int a = (int) (((long) (p.z + p.w) * (q.z + q.w) + 8192L) >> 14);
        final int b = (int) (((long) (p.y - p.x) * (q.x - q.y) + 8192L) >> 14);
        final int c = (int) (((long) (p.z - p.w) * (q.x + q.y) + 8192L) >> 14);
        final int d = (int) (((long) (p.x + p.y) * (q.z - q.w) + 8192L) >> 14);
        final int e = (int) (((long) (p.w + p.y) * (q.w + q.x) + 8192L) >> 14);
        final int f = (int) (((long) (p.w - p.y) * (q.w - q.x) + 8192L) >> 14);
        final int g = (int) (((long) (p.z + p.x) * (q.z - q.y) + 8192L) >> 14);
        final int h = (int) (((long) (p.z - p.x) * (q.z + q.y) + 8192L) >> 14);
        return new Quaternion(
            a - ((e + f + g + h) >> 1),
            c + ((e - f + g - h) >> 1),
            d + ((e - f - g + h) >> 1),
            b + ((-e - f + g + h) >> 1)
        );
    }

    /**
     * Replacement for multiply(this, q)
     * @param q the other operand
     */

    public final Quaternion multiplyInPlace(final Quaternion q) {
        // All eight terms are read before any field is written, because the results overwrite w,
        // x, y and z.
        final int a = (int) (((long) (z + w) * (q.z + q.w) + 8192L) >> 14);
        final int b = (int) (((long) (y - x) * (q.x - q.y) + 8192L) >> 14);
        final int c = (int) (((long) (z - w) * (q.x + q.y) + 8192L) >> 14);
        final int d = (int) (((long) (x + y) * (q.z - q.w) + 8192L) >> 14);
        final int e = (int) (((long) (w + y) * (q.w + q.x) + 8192L) >> 14);
        final int f = (int) (((long) (w - y) * (q.w - q.x) + 8192L) >> 14);
        final int g = (int) (((long) (z + x) * (q.z - q.y) + 8192L) >> 14);
        final int h = (int) (((long) (z - x) * (q.z + q.y) + 8192L) >> 14);
        w = a - (((e + f + g + h) >> 1));
        x = c + (((e - f + g - h) >> 1));
        y = d + (((e - f - g + h) >> 1));
        z = b + (((-e - f + g + h) >> 1));
        // Rounding in each product makes the length creep away from 1.0 over repeated calls, so it
        // is restored here.
        normalize();  // Fix drift
        return this;
    }

    /**
     * Converts a quaternion to the equivalent 3x3 matrix.
     */
    public final Matrix3 toMatrix() {
        // This formula is only a rotation matrix when the quaternion has unit length, so normalize
        // first.
        return new Matrix3(
            16384 - 2 * ((int) (((long) x * x + 8192L) >> 14) + (int) (((long) y * y + 8192L) >> 14)), 2 * ((int) (((long) w * x + 8192L) >> 14) - (int) (((long) y * z + 8192L) >> 14)),       2 * ((int) (((long) w * y + 8192L) >> 14) + (int) (((long) x * z + 8192L) >> 14)),
            2 * ((int) (((long) w * x + 8192L) >> 14) + (int) (((long) y * z + 8192L) >> 14)),       16384 - 2 * ((int) (((long) w * w + 8192L) >> 14) + (int) (((long) y * y + 8192L) >> 14)), 2 * ((int) (((long) x * y + 8192L) >> 14) - (int) (((long) w * z + 8192L) >> 14)),
            2 * ((int) (((long) w * y + 8192L) >> 14) - (int) (((long) x * z + 8192L) >> 14)),       2 * ((int) (((long) x * y + 8192L) >> 14) + (int) (((long) w * z + 8192L) >> 14)),       16384 - 2 * ((int) (((long) w * w + 8192L) >> 14) + (int) (((long) x * x + 8192L) >> 14))
        );
    }

    /**
     * Normalize this quaternion.
     * @return the norm before normalizing
     */
    public final int normalize() {
        // A zero quaternion gives n of 0, and the long division below then throws
        // ArithmeticException.
        final int n = FixedMath2.isqrt(
            (int) (((long) w * w + 8192L) >> 14) +
            (int) (((long) x * x + 8192L) >> 14) +
            (int) (((long) y * y + 8192L) >> 14) +
            (int) (((long) z * z + 8192L) >> 14));
        // This is a rounded 2^28 / n, which is 1/n in Q14. For example, n = 8192 (0.5) gives
        // (65536 + 1) >> 1 = 32768 (2.0).
        final int inv = (int) (536870912L / n + 1L) >> 1;
        w = (int) (((long) w * inv + 8192L) >> 14);
        x = (int) (((long) x * inv + 8192L) >> 14);
        y = (int) (((long) y * inv + 8192L) >> 14);
        z = (int) (((long) z * inv + 8192L) >> 14);
        return n;
    }

    public final String toString() {
        return "[" + FixedMath.formatFixed(w, 10) + ", " + FixedMath.formatFixed(x, 10) + ", " + FixedMath.formatFixed(y, 10) + ", " + FixedMath.formatFixed(z, 10) + "]";
    }
}
