/**
 * Rotates a Pixel's x, y and z by the renderer's rotationMatrix in Q14 fixed point, rounding each
 * of the nine products separately before summing. E.g. m00 = 16384 with m01 = m02 = 0 gives
 * scaledX equal to x.
 */
final class TransformedVector {
    public TransformedVector(final Pixel a_pixel, final Renderer3D a_renderer) {
        final Matrix3 rotationMatrix = a_renderer.rotationMatrix;
        this.scaledX = (int)((long)a_pixel.x * rotationMatrix.m00 + 8192L >> 14) + (int)((long)a_pixel.y * rotationMatrix.m01 + 8192L >> 14) + (int)((long)a_pixel.z * rotationMatrix.m02 + 8192L >> 14);
        this.scaledY = (int)((long)a_pixel.x * rotationMatrix.m10 + 8192L >> 14) + (int)((long)a_pixel.y * rotationMatrix.m11 + 8192L >> 14) + (int)((long)a_pixel.z * rotationMatrix.m12 + 8192L >> 14);
        this.scaledZ = (int)((long)a_pixel.x * rotationMatrix.m20 + 8192L >> 14) + (int)((long)a_pixel.y * rotationMatrix.m21 + 8192L >> 14) + (int)((long)a_pixel.z * rotationMatrix.m22 + 8192L >> 14);
    }
    public int scaledX;
    public int scaledY;
    public int scaledZ;
}
