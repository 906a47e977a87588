/**
 * Sprite sizes that Renderer3D keeps pixel grids and buffers for, and the point on the table the
 * balls are lit from (above the centre).
 */
interface LayerRange {
    int minLayer = 2;
    int maxLayer = 14;
    /**
     * (266, -400) in whole units of 16384: 266 << 14 is 4358144.
     */
    int shadowX = 4358144;
    int shadowY = -6553600;
}
