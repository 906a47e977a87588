/**
 * Maps a Q14 fixed-point planar point onto a sphere: the constructor scales x and y, derives depth
 * z from the distance to the centre, and sets an alpha that fades near the rim.
 */
final class Pixel {

    public int x,y,z,alpha;

    public Pixel(int longitude, int latitude, int rayRadius, int scaleFactor) {

        int norm = FixedMath2.hypot(longitude, latitude);

        x = (int) (((long) longitude * scaleFactor + 8192L) >> 14);
        y = (int) (((long) latitude * scaleFactor + 8192L) >> 14);

        if (norm >= rayRadius) {
            z = alpha = 0;
        } else {
            // fade out alpha within one unit of the edge
            if (norm > rayRadius - 16384) {
                // For example, with norm 4096 inside the rim, (-4096 & 0x3fff) >> 6 is 192, so
                // alpha is 63.
                alpha = 0xff - (((norm - rayRadius) & 0x3fff) >> 6);
            } else {
                alpha = 0xff; //255
            }
            // Moves alpha into the top byte, as in an ARGB pixel.
            alpha = alpha << 24;
            int rayZ = (int) (((long) norm * scaleFactor + 8192L) >> 14);

            // In Q14, z is sqrt(1 - rayZ²), the depth on the unit sphere.
            z = FixedMath2.isqrt(
                    16384 - (int) (((long) rayZ * rayZ + 8192L) >> 14)
            );
        }

    }

}
