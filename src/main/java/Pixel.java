final class Pixel {

    public int x,y,z,alpha;

    public Pixel(int pixellongitude, int pixellatitude, int rayradius, int scaleFactor) {

        int norm = FixedMath2.hypot(pixellongitude, pixellatitude);

        x = (int) (((long) pixellongitude * scaleFactor + 8192L) >> 14);
        y = (int) (((long) pixellatitude * scaleFactor + 8192L) >> 14);

        if (norm >= rayradius) {
            z = alpha = 0;
        } else {
            // fade out alpha within one unit of the edge
            if (norm > rayradius - 16384) {
                // The masked difference runs from 0 to 16383, which maps alpha from 255 down to 0
                // at the edge. For example, 4096 inside the edge gives 255 - 192 = 63.
                alpha = 0xff - (((norm - rayradius) & 0x3fff) >> 6);
            } else {
                alpha = 0xff; //255
            }
            // Alpha is moved into the top byte of an ARGB int.
            alpha = alpha << 24;
            int rayz = (int) (((long) norm * scaleFactor + 8192L) >> 14);

            // z is the height on a unit sphere, sqrt(1 - r^2).
            z = FixedMath2.isqrt(
                    16384 - (int) (((long) rayz * rayz + 8192L) >> 14)
            );
        }

    }

}
