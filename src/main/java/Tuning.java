/**
 * Table and physics constants, in world units (16384 per unit, a ball 278528 across) and Q14.
 */
final class Tuning {
    static final int radius = 139264;
    static final int ballDiameter = 2 * radius;
    /** Ball-to-ball contact distance, and its square in FixedMath.lengthSquared form. */
    static final int restDist = ballDiameter;
    /**
     * Widened to long because 278528 squared overflows an int; 17 units give 289 * 16384 =
     * 4734976.
     */
    static final int nearDist = (int)((long)restDist * restDist >> 14);
    /** Squared reach of a jaw point: the ball touches it with its edge. */
    static final int maxLen = (int)((long)radius * radius >> 14);
    /** Squared capture reach of a pocket: the centre passes the rim of radius 294912. */
    static final int farDist = (int)(294912L * 294912L >> 14);
    /** Rolling deceleration, taken off speedScale per 1024 ms. */
    static final int drag = 1638400;
    static final int frictionK = 1638400;
    /** Share of the speed into a cushion that the cushion takes, and what a ball keeps of a hit. */
    static final int fricK = 4096;
    static final int restitution = 15565;
    /** Cue tip distance from the ball centre at zero power, and its draw-back speed. */
    static final int baseMul = 327680;
    static final int accel = 4915200;
    /** Cost scale of RouteSegment: 16384 passes the previous cost on unchanged. */
    static final int costDivisor = 16384;
    /** Frame of sheet 1 and the overlay sheet that each theme uses. */
    static final int[] themeColors = {0};
    static final int[] spriteIndices = {1};
}
