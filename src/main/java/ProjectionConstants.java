/**
 * The inverse of the world-to-screen factor 6512 / 2^28: one screen pixel in world units, Q14.
 */
interface ProjectionConstants {
    /**
     * 6512 * 41222 = 268437664, close to 2^28, so the two factors undo each other.
     */
    int focalScale = 41222;
}
