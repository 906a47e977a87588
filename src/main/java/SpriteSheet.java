import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite-sheet manager
public final class SpriteSheet {
    private static byte[] PNG_SIGNATURE;
    private static byte[] CHUNK_IHDR;
    private static byte[] CHUNK_PLTE;
    private static byte[] CHUNK_TRNS;
    private static byte[] CHUNK_IDAT;
    private static byte[] IHDR_INDEXED_TAIL;
    private static byte[] IEND_TRAILER;
    private static byte[] ZLIB_HEADER;
    private static int[] CRC_TABLE;
    public static boolean strictMode;
    public static boolean debugMode;
    public static int counterA;
    public static int counterB;
    private int lastFrame;
    private int lastRow;
    private int lastCol;
    private int lastLayer;
    private int lastState;
    private boolean alphaBlend;
    private byte[] frameStamps;
    private static final boolean enabled;
    private static int[] pixelScratch;
    private boolean loaded;
    private static int drawFrame;
    public static int textMaxWidth;
    public static int textHeight;
    private boolean wrapping;
    private int lineAdvance;
    int lineSpacing;
    private int indent;
    private int lineHeightScaled;
    private int scrollPos;
    private int ascent;
    private boolean underlined;
    private boolean italic;
    private byte[] paletteCache;
    private short[][] kerningPairs;
    private short kerningCount;
    private int scaleFactor;
    private int[] colorRow;
    static short[] wrapBuffer;
    private static int textSelStart;
    private static int textSelEnd;
    private static int textLimit;
    private boolean clipped;
    private static int lineStartPos;
    private static int lineEndPos;
    private static int renderMode;
    static int[] scratchPixels;
    private static int[] scratchPixels2;
    private int frameCount;
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    short[] frameWidths;
    short[] frameHeights;
    private short[] shapeCoords;
    private short[] shapeIndex;
    private byte[] cellIds;
    private short[] cellOffsets;
    private byte[] cellRects;
    private short[] cellRectsShort;
    private byte[] cellExtra;
    private short[] cellExtraShort;
    private byte[] cellMatrix;
    private short[] cellMatrixShort;
    private short[] cellFrameStarts;
    private byte[] cellFlagsA;
    private byte[] tileIndices;
    private byte[] tileFlags;
    private short[] tileOffsetX;
    private short[] tileOffsetY;
    private byte[] glyphIndices;
    private short[] glyphStarts;
    private byte[] glyphWidths;
    private byte[] glyphIds;
    private byte[] glyphSubIds;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphFlags;
    private short[][] animationTable;
    private int currentAnim;
    private byte[] frameData;
    private int[] frameDataOffsets;
    private int headerFlags;
    private short[][][] frameTiles;
    private int[][][] decodedFrames;
    private byte[] cacheBytes;
    private int frameSlotCount;
    private int[] paletteCounts;
    private int activeFrame;
    private boolean hasTransparency;
    private boolean hasAlpha;
    private int storageFlags;
    private short compressionType;
    private int[] huffmanMasks;
    private int[] huffmanShifts;
    static int referenceWidth;
    static int referenceHeight;
    private static int scaleMode;
    private int[][][] pixelCache;
    private Image[][] imageCache;
    private Image[] imageFrames;
    private int[] frameLeft;
    private int[] frameTop;
    private int[] frameRight;
    private int[] frameBottom;
    private int[] frameOriginXs;
    private static int[] regionTransforms;
    private static int[] flipXTransforms;
    private static int[] flipYTransforms;
    private static int[] rotateTransforms;
    private byte[] frameKinds;
    private byte[] framePalettes;
    private int[] frameColors;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    static int[] boundsScratch;
    private static boolean updateAllowed;
    static boolean forceRedraw;
    static char separatorChar;
    private int tintIndex;
    static boolean muted;
    private static boolean locked;
    private static int cursorX;
    private static int cursorY;
    
    static {
        PNG_SIGNATURE = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
        CHUNK_IHDR = new byte[] {73, 72, 68, 82};
        CHUNK_PLTE = new byte[] {80, 76, 84, 69};
        CHUNK_TRNS = new byte[] {116, 82, 78, 83};
        CHUNK_IDAT = new byte[] {73, 68, 65, 84};
        IHDR_INDEXED_TAIL = new byte[] {8, 3, 0, 0, 0};
        IEND_TRAILER = new byte[] {
        		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        ZLIB_HEADER = new byte[] {120, -100, 1};
        CRC_TABLE = new int[256];
        strictMode = false;
        debugMode = false;
        counterA = 0;
        counterB = 0;
        enabled = true;
        pixelScratch = null;
        textSelStart = -1;
        textSelEnd = -1;
        textLimit = -1;
        lineStartPos = -1;
        lineEndPos = -1;
        renderMode = 0;
        referenceWidth = 320;
        referenceHeight = 240;
        scaleMode = 0;
        regionTransforms = new int[] {
        		0, 2, 1, 3, 5, 7, 4, 6};
        flipXTransforms = new int[] {
        		1, 0, 3, 2, 6, 7, 4, 5};
        flipYTransforms = new int[] {
        		2, 3, 0, 1, 5, 4, 7, 6};
        rotateTransforms = new int[] {
        		4, 5, 6, 7, 3, 2, 1, 0};
        boundsScratch = new int[4];
        updateAllowed = true;
        forceRedraw = false;
        separatorChar = '|';
        muted = false;
        locked = false;
        cursorX = -1;
        cursorY = -1;
    }
    
    public SpriteSheet() {
        this.lastFrame = -1;
        this.lastRow = -1;
        this.lastCol = -1;
        this.lastLayer = -1;
        this.lastState = -1;
        this.alphaBlend = false;
        this.loaded = false;
        this.wrapping = false;
        this.scrollPos = 0;
        this.underlined = false;
        this.italic = false;
        this.paletteCache = null;
        this.scaleFactor = -1;
        this.colorRow = new int[4];
        this.clipped = false;
        this.tintIndex = -1;
    }
    
    final void clearDecodedData() {
        this.frameOffsetY = null;
        this.frameOffsetX = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.tileIndices = null;
        this.cellIds = null;
        this.glyphIds = null;
        this.glyphIndices = null;
        this.cellOffsets = null;
        this.cellRects = null;
        this.cellRectsShort = null;
        this.cellExtra = null;
        this.cellExtraShort = null;
        this.cellMatrix = null;
        this.cellMatrixShort = null;
        this.cellFrameStarts = null;
        this.cellFlagsA = null;
        this.glyphStarts = null;
        this.glyphWidths = null;
        if (this.animationTable != null) {
            for (int index = 0; index < this.animationTable.length; ++index) {
                this.animationTable[index] = null;
            }
            this.animationTable = null;
        }
        if (this.decodedFrames != null) {
            for (int index = 0; index < this.decodedFrames.length; ++index) {
                this.decodedFrames[index] = null;
            }
            this.decodedFrames = null;
        }
        if ((this.storageFlags & 0x1) != 0x0) {
            if (this.pixelCache != null) {
                for (int slot = 0; slot < this.pixelCache.length; ++slot) {
                    if (this.pixelCache[slot] != null) {
                        for (int frame = 0; frame < this.pixelCache[slot].length; ++frame) {
                            this.pixelCache[slot][frame] = null;
                        }
                        this.pixelCache[slot] = null;
                    }
                }
                this.pixelCache = null;
            }
        }
        else if (this.imageCache != null) {
            for (int slot = 0; slot < this.imageCache.length; ++slot) {
                this.imageCache[slot] = null;
            }
            this.imageCache = null;
        }
        this.imageFrames = null;
        this.frameLeft = null;
        this.frameTop = null;
        this.frameRight = null;
        this.frameBottom = null;
        this.frameOriginXs = null;
    }
    
    public final void load(final byte[] data, final int mode) {
        if (data == null) {
            return;
        }
        try {
            int pos = 0;
            pos += 2;
            this.headerFlags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            this.frameCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (this.frameCount > 0) {
                if ((this.headerFlags & 0x20) != 0x0) {
                    this.frameOffsetX = new short[this.frameCount];
                    this.frameOffsetY = new short[this.frameCount];
                }
                this.frameWidths = new short[this.frameCount];
                this.frameHeights = new short[this.frameCount];
                int shapeCount = 0;
                int totalShapeCoords = 0;
                short[][] shapeBufs = null;
                if ((this.headerFlags & 0x4) != 0x0) {
                    this.framePalettes = new byte[this.frameCount];
                }
                // these carry over to the next frame when its kind byte is not recognised
                boolean hasColor = false;
                boolean hasOffset = false;
                boolean hasSize = false;
                for (int idx = 0; idx < this.frameCount; ++idx) {
                    boolean hasArc = false;
                    boolean hasPolygon = false;
                    boolean hasGradient = false;
                    if ((data[pos] & 0xFF) == 0x0) {
                        ++pos;
                        hasColor = false;
                        hasOffset = true;
                        hasSize = true;
                        if ((this.headerFlags & 0x4) != 0x0) {
                            this.framePalettes[idx] = data[pos++];
                        }
                    }
                    else if ((data[pos] & 0xFF) == 0xFF) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 1;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFE) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 2;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFD) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 5;
                        hasColor = false;
                        hasOffset = false;
                        hasSize = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFC) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 3;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasArc = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFB) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 4;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasArc = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xFA) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 6;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = false;
                        hasPolygon = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xF9) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 7;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = false;
                        hasPolygon = true;
                    }
                    else if ((data[pos] & 0xFF) == 0xF8) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 8;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasPolygon = false;
                    }
                    else if ((data[pos] & 0xFF) == 0xF7) {
                        ++pos;
                        this.ensureShapeArrays(this.frameCount);
                        this.frameKinds[idx] = 9;
                        hasColor = true;
                        hasGradient = true;
                        hasOffset = false;
                        hasSize = true;
                        hasPolygon = false;
                    }
                    if (hasColor) {
                        this.frameColors[idx] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                    }
                    if (hasGradient) {
                        if (shapeBufs == null) {
                            shapeBufs = new short[this.frameCount][];
                        }
                        final short[] gradient = new short[3];
                        final int endColor = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        gradient[0] = (short)endColor;
                        gradient[1] = (short)(endColor >> 16);
                        gradient[2] = (short)data[pos++];
                        shapeBufs[idx] = gradient;
                        ++shapeCount;
                        totalShapeCoords += 3;
                    }
                    if (hasOffset && (this.headerFlags & 0x20) != 0x0) {
                        this.frameOffsetX[idx] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.frameOffsetY[idx] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    if (hasSize) {
                        if ((this.headerFlags & 0x10) == 0x0) {
                            this.frameWidths[idx] = (short)(data[pos++] & 0xFF);
                            this.frameHeights[idx] = (short)(data[pos++] & 0xFF);
                        }
                        else {
                            this.frameWidths[idx] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.frameHeights[idx] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    if (hasArc) {
                        if (shapeBufs == null) {
                            shapeBufs = new short[this.frameCount][];
                        }
                        final short[] arc = new short[2];
                        arc[0] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        arc[1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        shapeBufs[idx] = arc;
                        ++shapeCount;
                        totalShapeCoords += 2;
                    }
                    if (hasPolygon) {
                        if (shapeBufs == null) {
                            shapeBufs = new short[this.frameCount][];
                        }
                        final short[] polygon = new short[4];
                        polygon[0] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        polygon[1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        polygon[2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        polygon[3] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        shapeBufs[idx] = polygon;
                        ++shapeCount;
                        totalShapeCoords += 4;
                    }
                }
                if (shapeCount > 0) {
                    this.shapeCoords = new short[totalShapeCoords];
                    this.shapeIndex = new short[shapeCount << 1];
                    int shapeOut = 0;
                    short coordIdx = 0;
                    for (short shapeIdx = 0; shapeIdx < this.frameCount; ++shapeIdx) {
                        int neededCoords;
                        if (this.frameKinds[shapeIdx] == 3 || this.frameKinds[shapeIdx] == 4) {
                            neededCoords = 2;
                        }
                        else if (this.frameKinds[shapeIdx] == 6 || this.frameKinds[shapeIdx] == 7) {
                            neededCoords = 4;
                        }
                        else if (this.frameKinds[shapeIdx] == 9) {
                            neededCoords = 3;
                        }
                        else {
                            neededCoords = -1;
                        }
                        if (neededCoords > 0) {
                            this.shapeIndex[shapeOut << 1] = shapeIdx;
                            this.shapeIndex[(shapeOut << 1) + 1] = coordIdx;
                            for (int ci = 0; ci < neededCoords; ++ci) {
                                this.shapeCoords[coordIdx] = shapeBufs[shapeIdx][ci];
                                ++coordIdx;
                            }
                            shapeBufs[shapeIdx] = null;
                            ++shapeOut;
                        }
                    }
                }
            }
            final short tileCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (tileCount > 0) {
                this.tileIndices = new byte[tileCount];
                this.tileOffsetX = new short[tileCount];
                this.tileOffsetY = new short[tileCount];
                this.tileFlags = new byte[tileCount];
                for (int tile = 0; tile < tileCount; ++tile) {
                    this.tileIndices[tile] = data[pos++];
                    if ((this.headerFlags & 0x400) == 0x0) {
                        this.tileOffsetX[tile] = (short)data[pos++];
                        this.tileOffsetY[tile] = (short)data[pos++];
                    }
                    else {
                        this.tileOffsetX[tile] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.tileOffsetY[tile] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    this.tileFlags[tile] = data[pos++];
                }
            }
            if ((this.headerFlags & 0x8000) != 0x0) {
                final short matrixCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if ((this.headerFlags & 0x400) == 0x0) {
                    this.cellMatrix = new byte[matrixCount << 2];
                    System.arraycopy(data, pos, this.cellMatrix, 0, matrixCount << 2);
                    pos += matrixCount << 2;
                }
                else {
                    this.cellMatrixShort = new short[matrixCount << 2];
                    pos = readShorts(data, pos, this.cellMatrixShort, 0, matrixCount << 2, false);
                }
            }
            final short cellCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (cellCount > 0) {
                this.cellIds = new byte[cellCount];
                this.cellOffsets = new short[cellCount];
                if ((this.headerFlags & 0x8000) != 0x0) {
                    this.cellFrameStarts = new short[cellCount + 1];
                }
                short cellRun = 0;
                for (int cell = 0; cell < cellCount; ++cell) {
                    this.cellIds[cell] = data[pos++];
                    this.cellOffsets[cell] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    if ((this.headerFlags & 0x8000) != 0x0 && (this.headerFlags & 0x8000) != 0x0) {
                        this.cellFrameStarts[cell] = cellRun;
                        cellRun += data[pos++];
                    }
                }
                if ((this.headerFlags & 0x8000) != 0x0) {
                    this.cellFrameStarts[this.cellFrameStarts.length - 1] = cellRun;
                }
                if ((this.headerFlags & 0x1000) == 0x0) {
                    final int rectLen = cellCount << 2;
                    if ((this.headerFlags & 0x400) == 0x0) {
                        this.cellRects = new byte[rectLen];
                        for (int index = 0; index < rectLen; ++index) {
                            this.cellRects[index] = data[pos++];
                        }
                    }
                    else {
                        this.cellRectsShort = new short[rectLen];
                        for (int index = 0; index < rectLen; ++index) {
                            this.cellRectsShort[index] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
            }
            final short glyphPartCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (glyphPartCount > 0) {
                this.glyphIds = new byte[glyphPartCount];
                this.glyphSubIds = new byte[glyphPartCount];
                this.glyphOffsetX = new short[glyphPartCount];
                this.glyphOffsetY = new short[glyphPartCount];
                this.glyphFlags = new byte[glyphPartCount];
                for (int part = 0; part < glyphPartCount; ++part) {
                    this.glyphIds[part] = data[pos++];
                    this.glyphSubIds[part] = data[pos++];
                    if ((this.headerFlags & 0x40000) == 0x0) {
                        this.glyphOffsetX[part] = (short)data[pos++];
                        this.glyphOffsetY[part] = (short)data[pos++];
                    }
                    else {
                        this.glyphOffsetX[part] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.glyphOffsetY[part] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    this.glyphFlags[part] = data[pos++];
                }
            }
            final short glyphCount = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (glyphCount > 0) {
                this.glyphIndices = new byte[glyphCount];
                this.glyphStarts = new short[glyphCount];
                for (int glyph = 0; glyph < glyphCount; ++glyph) {
                    this.glyphIndices[glyph] = data[pos++];
                    this.glyphStarts[glyph] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            if (this.frameCount <= 0) {
                return;
            }
            if ((this.headerFlags & 0x1000000) != 0x0) {
                if ((this.headerFlags & 0x1000000) != 0x0 && pos < data.length) {
                    final short colorFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    byte paletteCount = 1;
                    if ((this.headerFlags & 0x40000000) != 0x0) {
                        paletteCount = data[pos++];
                    }
                    if (this.paletteCounts == null) {
                        this.paletteCounts = new int[paletteCount];
                    }
                    for (int palette = 0; palette < paletteCount; ++palette) {
                        this.frameSlotCount = data[pos++] & 0xFF;
                        int colorCount = data[pos++] & 0xFF;
                        if (colorCount == 0) {
                            colorCount = 256;
                        }
                        this.paletteCounts[palette] = colorCount;
                        if (this.decodedFrames == null) {
                            this.decodedFrames = new int[paletteCount][25][];
                        }
                        for (int slot = 0; slot < this.frameSlotCount; ++slot) {
                            this.decodedFrames[palette][slot] = new int[colorCount];
                            final int[] colors = this.decodedFrames[palette][slot];
                            if (colorFormat == -30584) {
                                // 32-bit ARGB
                                for (int c = 0; c < colorCount; ++c) {
                                    final int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                                    if ((color & ~0xFFFFFF) != 0xFF000000) {
                                        this.hasTransparency = true;
                                        if ((color & ~0xFFFFFF) != 0) {
                                            this.hasAlpha = true;
                                        }
                                    }
                                    colors[c] = color;
                                }
                            }
                            else if (colorFormat == 17476) {
                                // 16-bit ARGB4444
                                for (int c = 0; c < colorCount; ++c) {
                                    final short value = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    if ((value & 0xF000) != 0xF000) {
                                        this.hasTransparency = true;
                                        if ((value & 0xF000) != 0) {
                                            this.hasAlpha = true;
                                        }
                                    }
                                    colors[c] = (value & 0xF000) << 16 | (value & 0xF000) << 12 | (value & 0xF00) << 12 | (value & 0xF00) << 8 | (value & 0xF0) << 8 | (value & 0xF0) << 4 | (value & 0xF) << 4 | value & 0xF;
                                }
                            }
                            else if (colorFormat == 21781) {
                                // 16-bit ARGB1555
                                for (int c = 0; c < colorCount; ++c) {
                                    final short value = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    int alpha = 0xFF000000;
                                    if ((value & 0x8000) != 0x8000) {
                                        alpha = 0;
                                        this.hasTransparency = true;
                                    }
                                    int color = alpha | (value & 0x7C00) << 9 | (value & 0x3E0) << 6 | (value & 0x1F) << 3;
                                    if (color == 16253176) {
                                        color = 16711935;
                                    }
                                    colors[c] = color;
                                }
                            }
                            else if (colorFormat == 25861) {
                                // 16-bit RGB565 with magenta as the transparent key
                                for (int c = 0; c < colorCount; ++c) {
                                    final short value = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    int alpha = 0xFF000000;
                                    if ((value & 0xFFFF) == 0xF81F) {
                                        alpha = 0;
                                        this.hasTransparency = true;
                                    }
                                    int color = alpha | (value & 0xF800) << 8 | (value & 0x7E0) << 5 | (value & 0x1F) << 3;
                                    if (color == 16253176) {
                                        color = 16711935;
                                    }
                                    colors[c] = color;
                                }
                            }
                            else if (colorFormat == -30712) {
                                // 24-bit RGB with magenta as the transparent key
                                this.hasAlpha = false;
                                for (int c = 0; c < colorCount; ++c) {
                                    int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16);
                                    if (color == 16711935) {
                                        this.hasTransparency = true;
                                    }
                                    else {
                                        color |= 0xFF000000;
                                    }
                                    colors[c] = color;
                                }
                            }
                        }
                    }
                    this.compressionType = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    if (this.compressionType == -22976 || this.compressionType == -24281 || this.compressionType == -23978 || this.compressionType == -23198) {
                        this.hasTransparency = true;
                        this.hasAlpha = true;
                    }
                    if (this.compressionType == 25840 || this.compressionType == -22976) {
                        if (this.huffmanMasks == null) {
                            this.huffmanMasks = new int[paletteCount];
                            this.huffmanShifts = new int[paletteCount];
                        }
                        for (int palette = 0; palette < paletteCount; ++palette) {
                            int remaining = this.paletteCounts[palette] - 1;
                            this.huffmanMasks[palette] = 1;
                            this.huffmanShifts[palette] = 0;
                            while (remaining != 0) {
                                remaining >>= 1;
                                this.huffmanMasks[palette] <<= 1;
                                ++this.huffmanShifts[palette];
                            }
                            --this.huffmanMasks[palette];
                        }
                    }
                    if (this.frameCount > 0) {
                        this.frameDataOffsets = new int[this.frameCount];
                        int totalSize = 0;
                        final int sizesStart = pos;
                        for (int frame = 0; frame < this.frameCount; ++frame) {
                            int size;
                            if ((this.headerFlags & 0x80) != 0x0) {
                                size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            }
                            else {
                                size = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            }
                            this.frameDataOffsets[frame] = totalSize;
                            totalSize += size;
                            pos += size;
                        }
                        int readPos = sizesStart;
                        this.frameData = new byte[totalSize];
                        for (int frame = 0; frame < this.frameCount; ++frame) {
                            int size;
                            if ((this.headerFlags & 0x80) != 0x0) {
                                size = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
                            }
                            else {
                                size = (short)((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
                            }
                            System.arraycopy(data, readPos, this.frameData, this.getFrameDataOffset(frame), size);
                            readPos += size;
                        }
                    }
                }
            }
            this.animationTable = new short[16][];
            this.currentAnim = -1;
            if ((this.headerFlags & 0x1000) != 0x0) {
                final int count = this.getFrameCount();
                if (count <= 0) {
                    return;
                }
                int rectIndex = 0;
                if ((this.headerFlags & 0x400) != 0x0 || (this.storageFlags & 0x4) != 0x0) {
                    this.cellRectsShort = new short[count << 2];
                    for (int cell = 0; cell < count; ++cell) {
                        this.computeBounds(boundsScratch, cell, 0, 0, 0, false);
                        this.cellRectsShort[rectIndex++] = (short)boundsScratch[0];
                        this.cellRectsShort[rectIndex++] = (short)boundsScratch[1];
                        this.cellRectsShort[rectIndex++] = (short)(boundsScratch[2] - boundsScratch[0]);
                        this.cellRectsShort[rectIndex++] = (short)(boundsScratch[3] - boundsScratch[1]);
                    }
                    return;
                }
                this.cellRects = new byte[count << 2];
                for (int cell = 0; cell < count; ++cell) {
                    this.computeBounds(boundsScratch, cell, 0, 0, 0, false);
                    this.cellRects[rectIndex++] = (byte)boundsScratch[0];
                    this.cellRects[rectIndex++] = (byte)boundsScratch[1];
                    this.cellRects[rectIndex++] = (byte)(boundsScratch[2] - boundsScratch[0]);
                    this.cellRects[rectIndex++] = (byte)(boundsScratch[3] - boundsScratch[1]);
                }
            }
            else if ((this.storageFlags & 0x4) != 0x0) {
                this.storageFlags &= ~0x4;
            }
        }
        catch (Exception ex) {}
    }
    
    private void ensureShapeArrays(final int count) {
        if (this.frameKinds == null) {
            this.frameKinds = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.frameKinds[i] = 0;
            }
        }
        if (this.frameColors == null) {
            this.frameColors = new int[count];
        }
    }
    
    final void clearCaches(final boolean keep) {
        this.cacheBytes = null;
        this.frameTiles = null;
        this.decodedFrames = null;
        this.frameData = null;
        this.frameDataOffsets = null;
    }
    
    public final int getGlyphSubId(final int glyph, final int part) {
        return this.glyphSubIds[this.glyphStarts[glyph] + part] & 0xFF;
    }
    
    public final int getGlyphIndex(final int glyph) {
        return this.glyphIndices[glyph] & 0xFF;
    }
    
    private int getCellId(final int cell) {
        return this.cellIds[cell] & 0xFF;
    }
    
    final int getCellWidth(final int cell) {
        if ((this.headerFlags & 0x400) == 0x0 && (this.storageFlags & 0x4) == 0x0) {
            return this.cellRects[(cell << 2) + 2] & 0xFF;
        }
        return this.cellRectsShort[(cell << 2) + 2] & 0xFFFF;
    }
    
    final int getCellHeight(final int cell) {
        if ((this.headerFlags & 0x400) == 0x0 && (this.storageFlags & 0x4) == 0x0) {
            return this.cellRects[(cell << 2) + 3] & 0xFF;
        }
        return this.cellRectsShort[(cell << 2) + 3] & 0xFFFF;
    }
    
    final int getCellX(final int cell) {
        if ((this.headerFlags & 0x400) == 0x0 && (this.storageFlags & 0x4) == 0x0) {
            return this.cellRects[cell << 2];
        }
        return this.cellRectsShort[cell << 2];
    }
    
    final int getCellY(final int cell) {
        if ((this.headerFlags & 0x400) == 0x0 && (this.storageFlags & 0x4) == 0x0) {
            return this.cellRects[(cell << 2) + 1];
        }
        return this.cellRectsShort[(cell << 2) + 1];
    }
    
    private int getTileIndex(final int cell, final int tile) {
        final int index = this.cellOffsets[cell] + tile;
        final byte[] tileFlags = this.tileFlags;
        final int result = this.tileIndices[index] & 0xFF;
        return result;
    }
    
    private int getTileFlags(final int cell, final int tile) {
        return this.tileFlags[this.cellOffsets[cell] + tile] & 0xFF;
    }
    
    private int getTileOffsetX(final int cell, final int tile) {
        final int index = this.cellOffsets[cell] + tile;
        return this.tileOffsetX[index];
    }
    
    private int getTileOffsetY(final int cell, final int tile) {
        final int index = this.cellOffsets[cell] + tile;
        return this.tileOffsetY[index];
    }
    
    final int getGlyphId(final int glyph, final int part) {
        final int index = this.glyphStarts[glyph] + part;
        final int result = this.glyphIds[index] & 0xFF;
        return result;
    }
    
    public final void computeBounds(final int[] bounds, final int cell, final int x, final int y, final int flags, final boolean precise) {
        this.computeBoundsInternal(bounds, cell, x, y, 0, false, true);
    }
    
    private void computeBoundsInternal(final int[] bounds, final int cell, final int x, final int y, final int flags, final boolean precise, final boolean fromTiles) {
        if (!fromTiles) {
            int cellX = this.getCellX(cell);
            int cellY = this.getCellY(cell);
            int cellWidth = this.getCellWidth(cell);
            int cellHeight = this.getCellHeight(cell);
            if ((flags & 0x1) != 0x0) {
                cellX = -cellX - cellWidth;
            }
            if ((flags & 0x2) != 0x0) {
                cellY = -cellY - cellHeight;
            }
            if ((flags & 0x4) != 0x0) {
                final int oldX = cellX;
                cellX = -cellY - cellHeight;
                cellY = oldX;
                final int oldWidth = cellWidth;
                cellWidth = cellHeight;
                cellHeight = oldWidth;
            }
            SpriteSheet.boundsMinX = x + cellX;
            SpriteSheet.boundsMinY = y + cellY;
            SpriteSheet.boundsMaxX = SpriteSheet.boundsMinX + cellWidth;
            SpriteSheet.boundsMaxY = SpriteSheet.boundsMinY + cellHeight;
        }
        else {
            SpriteSheet.boundsMinX = Integer.MAX_VALUE;
            SpriteSheet.boundsMinY = Integer.MAX_VALUE;
            SpriteSheet.boundsMaxX = Integer.MIN_VALUE;
            SpriteSheet.boundsMaxY = Integer.MIN_VALUE;
            SpriteSheet.renderMode = 1;
            this.drawGlyph(null, cell, x, y, flags, 0, 0);
            SpriteSheet.renderMode = 0;
        }
        bounds[0] = SpriteSheet.boundsMinX;
        bounds[1] = SpriteSheet.boundsMinY;
        bounds[2] = SpriteSheet.boundsMaxX;
        bounds[3] = SpriteSheet.boundsMaxY;
    }
    
    final void getGlyphBounds(final int[] bounds, final int glyph, final int base, final int x, final int y, final int flags) {
        final int transform = 0;
        int glyphFlags = this.glyphFlags[this.glyphStarts[glyph]] & 0xF;
        if ((transform & 0x1) != 0x0) {
            glyphFlags = flipXTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7);
        }
        if ((transform & 0x2) != 0x0) {
            glyphFlags = flipYTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7);
        }
        if ((transform & 0x4) != 0x0) {
            glyphFlags = rotateTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7);
        }
        final int glyphId = this.getGlyphId(glyph, 0);
        final short offsetX = this.glyphOffsetX[this.glyphStarts[glyph]];
        final int offsetIndex = this.glyphStarts[glyph];
        this.computeBoundsInternal(bounds, glyphId, x + offsetX, y + this.glyphOffsetY[offsetIndex], glyphFlags, false, false);
    }
    
    private int getFramePalette(final int frame) {
        if (this.framePalettes == null) {
            return 0;
        }
        return this.framePalettes[frame];
    }
    
    private Object getFrameBuffer(final int palette, final int slot) {
        if (slot >= 0 && slot < this.frameSlotCount && this.decodedFrames != null && slot < this.decodedFrames[palette].length) {
            return this.decodedFrames[palette][slot];
        }
        return null;
    }
    
    private int getFrameCount() {
        if (this.cellIds == null) {
            return 0;
        }
        return this.cellIds.length;
    }
    
    private boolean hasFrameData(final int frame) {
        if (this.frameDataOffsets == null) {
            return false;
        }
        if (this.frameData == null) {
            return false;
        }
        return true;
    }
    
    private int getFrameDataOffset(final int frame) {
        if (this.frameDataOffsets != null) {
            return this.frameDataOffsets[frame];
        }
        return -1;
    }
    
    public final int[] getShapeRects(final int cell, final int[] buffer, final int offsetX, final int offsetY) {
        final int tileFilter = -1;
        final int tileCount = this.getCellId(cell);
        int matches = 0;
        for (int i = 0; i < tileCount; ++i) {
            final int tile = this.getTileIndex(cell, i);
            if ((this.getTileFlags(cell, i) & 0x10) == 0x0 && ((this.frameKinds != null) ? this.frameKinds[tile] : 0) == 5) {
                if (tileFilter != -1 && tileFilter != tile) {
                    continue;
                }
                ++matches;
            }
        }
        if (matches > 0) {
            int out = 0;
            final int[] points = new int[matches << 1];
            final int count = this.getCellId(cell);
            for (int j = 0; j < count; ++j) {
                final int tile = this.getTileIndex(cell, j);
                if ((this.getTileFlags(cell, j) & 0x10) == 0x0 && ((this.frameKinds != null) ? this.frameKinds[tile] : 0) == 5) {
                    points[out] = this.getTileOffsetX(cell, j);
                    points[out + 1] = this.getTileOffsetY(cell, j);
                    out += 2;
                }
            }
            return points;
        }
        return null;
    }
    
    public static int[] getScratchArray(final int[] inUse) {
        if (inUse != null && inUse == SpriteSheet.scratchPixels) {
            if (inUse != null && inUse == SpriteSheet.scratchPixels2) {
                return null;
            }
            if (SpriteSheet.scratchPixels2 == null) {
                SpriteSheet.scratchPixels2 = new int[17024];
            }
            return SpriteSheet.scratchPixels2;
        }
        else {
            if (SpriteSheet.scratchPixels == null) {
                SpriteSheet.scratchPixels = new int[17024];
            }
            return SpriteSheet.scratchPixels;
        }
    }
    
    public final boolean isFrameLoaded(final int slot) {
        if (slot < 0) {
            return false;
        }
        if (this.pixelCache == null) {
            return false;
        }
        if (slot >= this.pixelCache.length) {
            return false;
        }
        if (this.pixelCache[slot] == null) {
            return false;
        }
        return true;
    }
    
    public final boolean isImageLoaded(final int slot) {
        if (slot < 0) {
            return false;
        }
        if (this.imageCache == null) {
            return false;
        }
        if (slot >= this.imageCache.length) {
            return false;
        }
        if (this.imageCache[slot] == null) {
            return false;
        }
        return true;
    }
    
    final void markFiltered(final boolean filtered) {
        this.storageFlags |= 0x1;
    }
    
    private static boolean isVisible(final Graphics graphics, final int x, final int y, int width, int height) {
        final int clipX = FixedMath2.getClipX(graphics);
        final int clipY = FixedMath2.getClipY(graphics);
        final int clipWidth = FixedMath2.getClipWidth(graphics);
        final int clipHeight = FixedMath2.getClipHeight(graphics);
        if ((FixedMath2.effectFlags & 0x2000) != 0x0) {
            final int scaleX = FixedMath2.getScaleX();
            final int scaleY = FixedMath2.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
        }
        else if ((FixedMath2.effectFlags & 0x8000) != 0x0) {
            return true;
        }
        return x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
    }
    
    public final void drawGlyphAt(final Graphics graphics, final int glyph, final int part, final int x, final int y, final int flags, final int tint, final int mode) {
        final int index = this.glyphStarts[glyph] + part;
        final int cell = this.glyphIds[index] & 0xFF;
        int offsetX = this.glyphOffsetX[index];
        int offsetY = this.glyphOffsetY[index];
        int glyphFlags = this.glyphFlags[index] & 0xF;
        if ((flags & 0x1) != 0x0) {
            glyphFlags = (flipXTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7));
            offsetX = -offsetX;
        }
        if ((flags & 0x2) != 0x0) {
            glyphFlags = (flipYTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7));
            offsetY = -offsetY;
        }
        if ((flags & 0x4) != 0x0) {
            glyphFlags = (rotateTransforms[glyphFlags & 0x7] | (glyphFlags & ~0x7));
            final int oldX = offsetX;
            offsetX = -offsetY;
            offsetY = oldX;
        }
        if ((FixedMath2.effectFlags & 0x2000) != 0x0) {
            final int scaleX = FixedMath2.getScaleX();
            final int scaleY = FixedMath2.getScaleY();
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        this.drawGlyph(graphics, cell, x + offsetX, y + offsetY, glyphFlags, 0, 0);
    }
    
    public final void drawGlyph(final Graphics graphics, final int cell, final int x, final int y, final int flags, final int tint, final int mode) {
        this.drawFrameLayer(graphics, cell, x, y, flags, tint, mode);
    }
    
    final void drawFrameLayer(final Graphics graphics, final int cell, final int x, final int y, final int flags, final int tint, final int mode) {
        final int tileCount = this.getCellId(cell);
        if (tileCount > 0) {
            for (int i = 0; i < tileCount; ++i) {
                final int tileOffset = this.cellOffsets[cell] + i;
                int attributes = this.tileFlags[tileOffset] & 0xFF;
                final int tile = this.tileIndices[tileOffset] & 0xFF;
                int frame = tile;
                if ((attributes & 0x10) == 0x0 && this.currentAnim >= 0) {
                    frame = this.animationTable[this.currentAnim][frame];
                }
                int width = 0;
                int height = 0;
                if ((attributes & 0x10) == 0x0) {
                    width = (this.frameWidths[frame] & 0xFFFF);
                    height = (this.frameHeights[frame] & 0xFFFF);
                }
                final int baseWidth = width;
                final int baseHeight = height;
                int offsetX = this.tileOffsetX[tileOffset];
                int offsetY = this.tileOffsetY[tileOffset];
                if ((attributes & 0x4) != 0x0) {
                    final int oldWidth = width;
                    width = height;
                    height = oldWidth;
                }
                if ((flags & 0x1) != 0x0) {
                    attributes = (flipXTransforms[attributes & 0x7] | (attributes & ~0x7));
                    offsetX = -offsetX - width;
                }
                if ((flags & 0x2) != 0x0) {
                    attributes = (flipYTransforms[attributes & 0x7] | (attributes & ~0x7));
                    offsetY = -offsetY - height;
                }
                if ((flags & 0x4) != 0x0) {
                    attributes = (rotateTransforms[attributes & 0x7] | (attributes & ~0x7));
                    final int oldX = offsetX;
                    offsetX = -offsetY - height;
                    offsetY = oldX;
                }
                if ((FixedMath2.effectFlags & 0x2000) != 0x0 && SpriteSheet.renderMode != 1) {
                    final int scaleX = FixedMath2.getScaleX();
                    final int scaleY = FixedMath2.getScaleY();
                    offsetX = scaleX * offsetX / 100;
                    offsetY = scaleY * offsetY / 100;
                }
                final int drawX = x + offsetX;
                final int drawY = y + offsetY;
                if ((attributes & 0x10) != 0x0) {
                    this.drawGlyph(graphics, frame, drawX, drawY, attributes & 0xF, tint, mode);
                }
                else {
                    SpriteSheet.boundsScratch[0] = baseWidth;
                    SpriteSheet.boundsScratch[1] = baseHeight;
                    this.drawFrameInternal(graphics, tile, drawX, drawY, attributes & 0xF, SpriteSheet.boundsScratch);
                }
            }
        }
    }
    
    final void drawTileFrame(final Graphics graphics, final int cell, final int x, final int y, final int flags, final int alpha) {
        FixedMath2.pushEffect(12, false);
        FixedMath2.effectParams[12][1] = alpha;
        this.drawGlyph(graphics, cell, x, y, flags, 0, 0);
        FixedMath2.popEffect(12, false);
    }
    
    public final void drawFrames(final int slot, final int first, int last, final int mode) {
        this.ensureCacheSlot(slot);
        if (this.frameCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.frameCount - 1;
        }
        if ((this.headerFlags & 0x1000008) != 0x0) {
            final int savedFrame = this.activeFrame;
            this.activeFrame = slot;
            for (int frame = first; frame <= last; ++frame) {
                if (((this.frameKinds != null) ? this.frameKinds[frame] : 0) == 0) {
                    int width = this.frameWidths[frame] & 0xFFFF;
                    int height = this.frameHeights[frame] & 0xFFFF;
                    int[] pixels;
                    if (width > 0 && height > 0 && (pixels = this.decodeFrame(frame)) != null) {
                        if ((FixedMath2.effectFlags & 0x1F7E0) != 0x0) {
                            pixels = FixedMath2.applyEffects(null, pixels, 0, 0, width, height, 0, this.hasTransparency, this.hasAlpha, false);
                            width = FixedMath2.bufferWidth;
                            height = FixedMath2.bufferHeight;
                        }
                        this.blitFrame(pixels, width, height, slot, frame);
                    }
                }
            }
            this.activeFrame = savedFrame;
        }
    }
    
    private void blitFrame(final int[] pixels, final int width, final int height, final int slot, final int frame) {
        final int size = width * height;
        if ((this.storageFlags & 0x1) != 0x0) {
            if (this.pixelCache[slot][frame] == null || this.pixelCache[slot][frame].length != size) {
                this.pixelCache[slot][frame] = new int[size];
            }
            System.arraycopy(pixels, 0, this.pixelCache[slot][frame], 0, size);
            return;
        }
        boolean translucent = false;
        for (int i = 0; i < size; ++i) {
            if ((pixels[i] & ~0xFFFFFF) != 0xFF000000) {
                translucent = true;
                break;
            }
        }
        this.imageCache[slot][frame] = Image.createRGBImage(pixels, width, height, translucent);
    }
    
    final Object getCache() {
        if ((this.storageFlags & 0x1) != 0x0) {
            return this.pixelCache;
        }
        return this.imageCache;
    }
    
    private void ensureCacheSlot(final int slot) {
        if ((this.storageFlags & 0x1) != 0x0) {
            if (this.pixelCache == null) {
                this.pixelCache = new int[this.frameSlotCount][][];
            }
            if (this.pixelCache[slot] == null) {
                this.pixelCache[slot] = new int[this.frameCount][];
            }
        }
        else {
            if (this.imageCache == null) {
                this.imageCache = new Image[this.frameSlotCount][];
            }
            if (this.imageCache[slot] == null) {
                this.imageCache[slot] = new Image[this.frameCount];
            }
        }
    }
    
    private int growCache(final int slot) {
        int result = -1;
        if ((this.storageFlags & 0x1) != 0x0) {
            if (this.pixelCache != null) {
                result = slot;
                if (slot >= this.pixelCache.length) {
                    final int[][][] old = this.pixelCache;
                    this.pixelCache = new int[slot + 1][][];
                    int index = old.length;
                    while (--index >= 0) {
                        this.pixelCache[index] = old[index];
                    }
                }
            }
        }
        else if (this.imageCache != null) {
            result = slot;
            if (slot >= this.imageCache.length) {
                final Image[][] old = this.imageCache;
                this.imageCache = new Image[slot + 1][];
                int index = old.length;
                while (--index >= 0) {
                    this.imageCache[index] = old[index];
                }
            }
        }
        if (result >= 0) {
            if (this.frameSlotCount <= result) {
                this.frameSlotCount = result + 1;
            }
            this.ensureCacheSlot(result);
        }
        return result;
    }
    
    final void clearCacheSlot(final int slot, final int frame) {
        if ((this.storageFlags & 0x1) != 0x0) {
            if (this.pixelCache != null && slot < this.pixelCache.length) {
                this.pixelCache[slot] = null;
            }
        }
        else if (this.imageCache != null && slot < this.imageCache.length) {
            this.imageCache[slot] = null;
        }
    }
    
    private int getPaletteIndex(final int frame) {
        if (this.shapeIndex != null) {
            for (int i = 0; i < this.shapeIndex.length; i += 2) {
                if (this.shapeIndex[i] == frame) {
                    return this.shapeIndex[i + 1];
                }
            }
        }
        return -1;
    }
    
    public final void drawFrameAt(final Graphics graphics, final int frame, final int x, final int y, final int flags) {
        final int width = this.frameWidths[frame] & 0xFFFF;
        final int height = this.frameHeights[frame] & 0xFFFF;
        SpriteSheet.boundsScratch[0] = width;
        SpriteSheet.boundsScratch[1] = height;
        this.drawFrameInternal(graphics, frame, x, y, flags, SpriteSheet.boundsScratch);
    }
    
    private final void drawFrameInternal(final Graphics graphics, int frame, int x, int y, int flags, final int[] size) {
        final int originX = x;
        final int originY = y;
        final int originFlags = flags;
        if (this.currentAnim >= 0) {
            frame = this.animationTable[this.currentAnim][frame];
        }
        final int baseWidth = size[0];
        final int baseHeight = size[1];
        int width = baseWidth;
        int height = baseHeight;
        int sourceWidth = width;
        int sourceHeight = height;
        if ((flags & 0x4) != 0x0) {
            final int oldWidth = width;
            width = height;
            height = oldWidth;
        }
        if (((this.frameKinds != null) ? this.frameKinds[frame] : 0) != 0 && graphics != null) {
            if ((FixedMath2.effectFlags & 0x200) != 0x0) {
                graphics.setColor(FixedMath2.filterColor(this.frameColors[frame]));
            }
            else if ((FixedMath2.effectFlags & 0x4000) != 0x0) {
                graphics.setColor(FixedMath2.effectParams[14][0]);
            }
            else {
                graphics.setColor(this.frameColors[frame]);
            }
            if ((FixedMath2.effectFlags & 0x2000) != 0x0) {
                final int scaleX = FixedMath2.getScaleX();
                final int scaleY = FixedMath2.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            switch (this.frameKinds[frame]) {
                case 1: {
                    --width;
                    --height;
                    if ((FixedMath2.effectFlags & 0x1000) != 0x0) {
                        final int alpha = FixedMath2.effectParams[12][1];
                        FixedMath2.drawRectAlpha(graphics, x, y, width, height, (this.frameColors[frame] & 0xFFFFFF) | alpha << 24);
                        return;
                    }
                    FixedMath2.drawRect(graphics, x, y, width, height);
                    return;
                }
                case 2: {
                    if ((this.frameColors[frame] & ~0xFFFFFF) != 0xFF000000 && (this.frameColors[frame] & ~0xFFFFFF) != 0x0) {
                        if ((FixedMath2.effectFlags & 0x200) != 0x0) {
                            FixedMath2.setBlendColor(FixedMath2.filterColor(this.frameColors[frame]));
                            FixedMath2.fillRectBlended(graphics, x, y, width, height);
                            return;
                        }
                        FixedMath2.setBlendColor(this.frameColors[frame]);
                        FixedMath2.fillRectBlended(graphics, x, y, width, height);
                        return;
                    }
                    if ((FixedMath2.effectFlags & 0x1000) != 0x0) {
                        final int alpha = FixedMath2.effectParams[12][1];
                        FixedMath2.setBlendColor((this.frameColors[frame] & 0xFFFFFF) | alpha << 24);
                        FixedMath2.fillRectBlended(graphics, x, y, width, height);
                        return;
                    }
                    FixedMath2.fillRect(graphics, x, y, width, height);
                    return;
                }
                case 3:
                case 4: {
                    final int shape = this.getPaletteIndex(frame);
                    if (shape != -1) {
                        int startAngle = this.shapeCoords[shape];
                        int arcAngle = this.shapeCoords[shape + 1];
                        if ((flags & 0x1) != 0x0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((flags & 0x2) != 0x0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((flags & 0x4) != 0x0) {
                            startAngle -= 90;
                        }
                        if (this.frameKinds[frame] == 3) {
                            FixedMath2.drawArc(graphics, x, y, width, height, startAngle, arcAngle);
                            break;
                        }
                        FixedMath2.fillArc(graphics, x, y, width, height, startAngle, arcAngle);
                    }
                    return;
                }
                case 6:
                case 7: {
                    final int shape = this.getPaletteIndex(frame);
                    if (shape != -1) {
                        int dx1 = this.shapeCoords[shape];
                        int dy1 = this.shapeCoords[shape + 1];
                        int dx2 = this.shapeCoords[shape + 2];
                        int dy2 = this.shapeCoords[shape + 3];
                        if ((flags & 0x1) != 0x0) {
                            dx1 = -dx1;
                            dx2 = -dx2;
                            x += Math.max(Math.abs(dx1), Math.abs(dx2));
                        }
                        if ((flags & 0x2) != 0x0) {
                            dy1 = -dy1;
                            dy2 = -dy2;
                            y += Math.max(Math.abs(dy1), Math.abs(dy2));
                        }
                        if ((flags & 0x4) != 0x0) {
                            final int extent = Math.max(Math.abs(dy1), Math.abs(dy2));
                            final int shiftY = y - originY;
                            y = originY + (x - originX);
                            x = originX - shiftY + extent;
                            final int oldX1 = dx1;
                            dx1 = -dy1;
                            dy1 = oldX1;
                            final int oldX2 = dx2;
                            dx2 = -dy2;
                            dy2 = oldX2;
                        }
                        if (this.frameKinds[frame] == 6) {
                            FixedMath2.drawLine(graphics, x, y, x + dx1, y + dy1);
                            FixedMath2.drawLine(graphics, x + dx1, y + dy1, x + dx2, y + dy2);
                            FixedMath2.drawLine(graphics, x, y, x + dx2, y + dy2);
                            break;
                        }
                        FixedMath2.fillTriangle(graphics, x, y, x + dx1, y + dy1, x + dx2, y + dy2);
                    }
                    return;
                }
                case 8: {
                    int x1 = x;
                    int x2 = x + width;
                    int y1 = y;
                    int y2 = y + height;
                    if ((flags & 0x1) != 0x0) {
                        x1 = x2;
                        x2 = originX;
                    }
                    if ((flags & 0x2) != 0x0) {
                        y1 = y2;
                        y2 = originY;
                    }
                    if ((flags & 0x4) != 0x0) {
                        final int oldX1 = x1;
                        x1 = x2;
                        x2 = oldX1;
                    }
                    FixedMath2.drawLine(graphics, x1, y1, x2, y2);
                    return;
                }
                case 9: {
                    final int shape = this.getPaletteIndex(frame);
                    if (shape != -1) {
                        int startColor = this.frameColors[frame];
                        int endColor = (this.shapeCoords[shape] & 0xFFFF) | (this.shapeCoords[shape + 1] << 16 & ~0xFFFF);
                        final short direction = this.shapeCoords[shape + 2];
                        final int gradientWidth = width;
                        final int gradientHeight = height;
                        if ((flags & 0x1) != 0x0 && direction < 2) {
                            final int oldStart = startColor;
                            startColor = endColor;
                            endColor = oldStart;
                        }
                        if ((flags & 0x2) != 0x0 && direction > 1) {
                            final int oldStart = startColor;
                            startColor = endColor;
                            endColor = oldStart;
                        }
                        int gradientMode;
                        if (direction == 0) {
                            gradientMode = 4;
                        }
                        else if (direction == 1) {
                            gradientMode = 8;
                        }
                        else if (direction == 2) {
                            gradientMode = 16;
                        }
                        else {
                            gradientMode = 32;
                        }
                        if ((flags & 0x4) != 0x0) {
                            if (gradientMode == 4) {
                                gradientMode = 16;
                            }
                            else if (gradientMode == 8) {
                                gradientMode = 32;
                            }
                            else if (gradientMode == 16) {
                                gradientMode = 8;
                            }
                            else if (gradientMode == 32) {
                                gradientMode = 4;
                            }
                        }
                        FixedMath2.fillGradient(graphics, x, y, gradientWidth, gradientHeight, startColor, endColor, gradientMode);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (SpriteSheet.renderMode == 1) {
            // bounds pass: only grow the bounding box
            if (((this.frameKinds != null) ? this.frameKinds[frame] : 0) == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < SpriteSheet.boundsMinX) {
                SpriteSheet.boundsMinX = x;
            }
            if (y < SpriteSheet.boundsMinY) {
                SpriteSheet.boundsMinY = y;
            }
            if (x + width > SpriteSheet.boundsMaxX) {
                SpriteSheet.boundsMaxX = x + width;
            }
            if (y + height > SpriteSheet.boundsMaxY) {
                SpriteSheet.boundsMaxY = y + height;
            }
            return;
        }
        if (this.activeFrame == this.lastLayer && this.frameStamps != null && this.frameStamps[frame] != (byte)this.lastState) {
            final boolean savedUpdate = SpriteSheet.updateAllowed;
            SpriteSheet.updateAllowed = false;
            this.drawFrames(this.activeFrame, frame, frame, -1);
            SpriteSheet.updateAllowed = savedUpdate;
            this.frameStamps[frame] = (byte)this.lastState;
        }
        if (width > 0 && height > 0) {
            if (graphics != null && !isVisible(graphics, x, y, width, height)) {
                return;
            }
            int[] pixels = null;
            Image image = null;
            if ((this.headerFlags & 0x1000008) != 0x0) {
                if (this.imageCache != null && this.imageCache[this.activeFrame] != null) {
                    image = this.imageCache[this.activeFrame][frame];
                }
                if (this.pixelCache != null && this.pixelCache[this.activeFrame] != null) {
                    pixels = this.pixelCache[this.activeFrame][frame];
                }
                boolean transparent = this.hasTransparency;
                if ((this.storageFlags & 0x1) != 0x0) {
                    if (pixels == null) {
                        pixels = this.decodeFrame(frame);
                    }
                    if ((FixedMath2.effectFlags & 0x1F7E0) != 0x0) {
                        if ((pixels = FixedMath2.applyEffects(graphics, pixels, originX, originY, sourceWidth, sourceHeight, originFlags, transparent, this.hasAlpha, true)) == null) {
                            return;
                        }
                        transparent = FixedMath2.resultHasAlpha;
                        width = FixedMath2.resultWidth;
                        height = FixedMath2.resultHeight;
                        flags = 0;
                        sourceWidth = width;
                        sourceHeight = height;
                    }
                    if (pixels != null) {
                        FixedMath2.drawRGB(graphics, pixels, 0, sourceWidth, x, y, sourceWidth, sourceHeight, transparent, transparent, flags, this.tintIndex, true);
                    }
                    return;
                }
                if (image == null) {
                    int[] decoded = pixels;
                    if (pixels == null) {
                        decoded = this.decodeFrame(frame);
                    }
                    if (decoded == null) {
                        return;
                    }
                    if ((FixedMath2.effectFlags & 0x1F7E0) != 0x0) {
                        if ((decoded = FixedMath2.applyEffects(graphics, decoded, originX, originY, sourceWidth, sourceHeight, originFlags, transparent, this.hasAlpha, true)) == null) {
                            return;
                        }
                        transparent = FixedMath2.resultHasAlpha;
                        final int resultWidth = FixedMath2.resultWidth;
                        final int resultHeight = FixedMath2.resultHeight;
                        flags = 0;
                        sourceWidth = resultWidth;
                        sourceHeight = resultHeight;
                    }
                    FixedMath2.drawRGB(graphics, decoded, 0, sourceWidth, x, y, sourceWidth, sourceHeight, transparent, transparent, flags, -1, true);
                    return;
                }
                if ((FixedMath2.effectFlags & 0x1F7E0) != 0x0) {
                    final int[] grabbed = getScratchArray(null);
                    FixedMath2.getRGB(image, grabbed, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
                    final int[] processed;
                    if ((processed = FixedMath2.applyEffects(graphics, grabbed, x, y, sourceWidth, sourceHeight, flags, transparent, this.hasAlpha, true)) == null) {
                        return;
                    }
                    final boolean resultTransparent = FixedMath2.resultHasAlpha;
                    final int resultWidth = FixedMath2.resultWidth;
                    final int resultHeight = FixedMath2.resultHeight;
                    FixedMath2.drawRGB(graphics, processed, 0, resultWidth, originX, originY, resultWidth, resultHeight, resultTransparent, true, 0, -1, true);
                    return;
                }
                if (image != null) {
                    if (regionTransforms[flags & 0x7] == 0) {
                        graphics.drawImage(image, x, y, 0);
                        return;
                    }
                    graphics.drawRegion(image, 0, 0, baseWidth, baseHeight, regionTransforms[flags & 0x7], x, y, 0);
                }
            }
        }
    }
    
    final int createFrame(final int palette, final int slotHint, final int level, final boolean redraw, final boolean useColor) {
        final boolean blend = false;
        final int redrawNow = 0;
        final int startLevel = 0;
        this.alphaBlend = blend;
        this.lastRow = 1;
        this.lastCol = 11;
        final int slot = this.frameSlotCount;
        final int colorCount = this.paletteCounts[0];
        this.decodedFrames[0][slot] = new int[colorCount];
        if (this.growCache(slot) < 0 && slot >= this.frameSlotCount) {
            this.frameSlotCount = slot + 1;
        }
        this.lastLayer = slot;
        this.setAlphaLevel(startLevel);
        if (redrawNow != 0) {
            this.drawFrames(this.lastLayer, 0, -1, -1);
        }
        this.frameStamps = new byte[this.frameCount];
        return this.lastLayer;
    }
    
    final void setAlphaLevel(final int level) {
        final int clamped = (level < 0) ? 0 : ((level > 255) ? 255 : level);
        if (clamped != this.lastState) {
            final int sourceSlot = this.lastRow;
            final int target = this.lastCol;
            final int destSlot = this.lastLayer;
            final boolean blendWithColor = this.alphaBlend;
            final int[] source = (int[])this.getFrameBuffer(0, sourceSlot);
            final int[] dest = (int[])this.getFrameBuffer(0, destSlot);
            int count = this.paletteCounts[0];
            if (!blendWithColor) {
                // interpolate between the source palette and the target palette
                final int[] targetColors = (int[])this.getFrameBuffer(0, target);
                int index = count;
                while (--index >= 0) {
                    final int from = source[index];
                    if ((from & 0xFFFFFF) == 0xFF00FF) {
                        dest[index] = 0xFF00FF;
                        continue;
                    }
                    final int to = targetColors[index];
                    final int redBlue = from & 0xFF00FF;
                    dest[index] = redBlue + (((to & 0xFF00FF) - redBlue) * clamped >> 8) & 0xFF00FF;
                    final int alphaGreen = from >> 8 & 0xFF00FF;
                    dest[index] |= (alphaGreen << 8) + ((to >> 8 & 0xFF00FF) - alphaGreen) * clamped & ~0xFF00FF;
                }
            }
            else {
                // blend the source palette towards a single colour
                final int redBlue = (target & 0xFF00FF) * clamped;
                final int alphaGreen = (target >> 8 & 0xFF00FF) * clamped;
                final int inverse = 256 - clamped;
                while (--count >= 0) {
                    if ((source[count] & 0xFFFFFF) == 0xFF00FF) {
                        dest[count] = 0xFF00FF;
                        continue;
                    }
                    dest[count] = (source[count] & 0xFF00FF) * inverse + redBlue >> 8 & 0xFF00FF;
                    dest[count] |= (source[count] >> 8 & 0xFF00FF) * inverse + alphaGreen & ~0xFF00FF;
                }
            }
            this.lastState = clamped;
        }
    }
    
    private int[] decodeFrame(final int frame) {
        if (this.hasFrameData(frame)) {
            final int palette = this.getFramePalette(frame);
            final byte[] data = this.frameData;
            final int offset = this.getFrameDataOffset(frame);
            final int width = this.frameWidths[frame] & 0xFFFF;
            if (this.decodeFrameData(palette, data, offset, width, this.frameHeights[frame] & 0xFFFF)) {
                return SpriteSheet.scratchPixels;
            }
        }
        return null;
    }
    
    private boolean decodeFrameData(final int palette, final byte[] data, int pos, final int width, final int height) {
        int out = 0;
        int count = width * height;
        if (SpriteSheet.scratchPixels == null) {
            SpriteSheet.scratchPixels = new int[17024];
        }
        final int[] colors = (int[])this.getFrameBuffer(palette, this.activeFrame);
        if (colors == null) {
            return false;
        }
        final int[] pixels = SpriteSheet.scratchPixels;
        if (this.compressionType == 25840) {
            while (out < count) {
                final int packed = data[pos++] & 0xFF;
                final int color = colors[packed & this.huffmanMasks[palette]];
                int run = packed >> this.huffmanShifts[palette];
                while (run-- >= 0) {
                    pixels[out++] = color;
                }
            }
        }
        else if (this.compressionType == 10225) {
            while (out < count) {
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    final int color = colors[data[pos++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixels[out++] = color;
                    }
                    continue;
                }
                pixels[out++] = colors[value];
            }
        }
        else if (this.compressionType == 22258) {
            --pos;
            --out;
            --count;
            while (out < count) {
                ++pos;
                int run = data[pos];
                if (run < 0) {
                    run += 128;
                    do {
                        ++out;
                        ++pos;
                        pixels[out] = colors[data[pos] & 0xFF];
                    } while (--run > 0);
                    continue;
                }
                ++pos;
                final int color = colors[data[pos] & 0xFF];
                do {
                    ++out;
                    pixels[out] = color;
                } while (--run > 0);
            }
        }
        else if (this.compressionType == 5632) {
            int bytes = count + (((count & 0x1) == 0x0) ? 0 : 2) >> 1;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixels[out++] = colors[packed >> 4 & 0xF];
                pixels[out++] = colors[packed & 0xF];
            }
        }
        else if (this.compressionType == 1024) {
            int bytes = count + (((count & 0x3) == 0x0) ? 0 : 4) >> 2;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixels[out++] = colors[packed >> 6 & 0x3];
                pixels[out++] = colors[packed >> 4 & 0x3];
                pixels[out++] = colors[packed >> 2 & 0x3];
                pixels[out++] = colors[packed & 0x3];
            }
        }
        else if (this.compressionType == 512) {
            int bytes = count + (((count & 0x7) == 0x0) ? 0 : 8) >> 3;
            while (--bytes >= 0) {
                final byte packed = data[pos++];
                pixels[out++] = colors[packed >> 7 & 0x1];
                pixels[out++] = colors[packed >> 6 & 0x1];
                pixels[out++] = colors[packed >> 5 & 0x1];
                pixels[out++] = colors[packed >> 4 & 0x1];
                pixels[out++] = colors[packed >> 3 & 0x1];
                pixels[out++] = colors[packed >> 2 & 0x1];
                pixels[out++] = colors[packed >> 1 & 0x1];
                pixels[out++] = colors[packed & 0x1];
            }
        }
        else if (this.compressionType == 22018) {
            while (--count >= 0) {
                pixels[out++] = colors[data[pos++] & 0xFF];
            }
        }
        else if (this.compressionType == -23198) {
            while (--count >= 0) {
                pixels[out++] = (data[pos++] & 0xFF) << 24 | (colors[data[pos++] & 0xFF] & 0xFFFFFF);
            }
        }
        else if (this.compressionType == -22976) {
            while (out < count) {
                final int packed = data[pos++] & 0xFF;
                final int color = colors[packed & this.huffmanMasks[palette]];
                int run = packed >> this.huffmanShifts[palette];
                while (run-- >= 0) {
                    pixels[out++] = color;
                }
            }
            pos = this.applyAlphaRuns(data, pos, count);
        }
        else if (this.compressionType == -24281) {
            while (out < count) {
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    final int color = colors[data[pos++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixels[out++] = color;
                    }
                    continue;
                }
                pixels[out++] = colors[value];
            }
            pos = this.applyAlphaRuns(data, pos, count);
        }
        else if (this.compressionType == -23978) {
            while (out < count) {
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    value -= 128;
                    while (value-- > 0) {
                        pixels[out++] = colors[data[pos++] & 0xFF];
                    }
                    continue;
                }
                final int color = colors[data[pos++] & 0xFF];
                while (value-- > 0) {
                    pixels[out++] = color;
                }
            }
            pos = this.applyAlphaRuns(data, pos, count);
        }
        return true;
    }
    
    // Overwrites the alpha byte of the decoded pixels; 254 starts a (length, alpha) run.
    private int applyAlphaRuns(final byte[] data, int pos, final int count) {
        final int[] pixels = SpriteSheet.scratchPixels;
        int index = 0;
        while (index < count) {
            final int value = data[pos++] & 0xFF;
            if (value == 254) {
                int run = data[pos++] & 0xFF;
                final int alpha = data[pos++] & 0xFF;
                while (run-- > 0) {
                    pixels[index] = alpha << 24 | (pixels[index] & 0xFFFFFF);
                    ++index;
                }
                continue;
            }
            pixels[index] = value << 24 | (pixels[index] & 0xFFFFFF);
            ++index;
        }
        return pos;
    }
    
    public static void setSeparator(final char separator) {
        SpriteSheet.separatorChar = separator;
    }
    
    public final void setKerningTable(final short[] table) {
        this.kerningCount = table[0];
        this.kerningPairs = new short[this.kerningCount][];
        int pos = 1;
        for (int bucket = 0; bucket < this.kerningCount; ++bucket) {
            this.kerningPairs[bucket] = new short[2];
            this.kerningPairs[bucket][0] = table[pos++];
            this.kerningPairs[bucket][1] = table[pos++];
        }
        int index = pos;
        while (index < table.length) {
            final short bucket = table[index++];
            final short extra = table[index++];
            final short[] entries = new short[(extra << 1) + 2];
            entries[0] = this.kerningPairs[bucket][0];
            entries[1] = this.kerningPairs[bucket][1];
            for (int k = 0; k < extra; ++k) {
                entries[(k << 1) + 2] = table[index++];
                entries[(k << 1) + 3] = table[index++];
            }
            this.kerningPairs[bucket] = entries;
        }
        this.ascent = -this.getTileOffsetY(0, 0);
        final int descent = this.getTileOffsetY(0, 1);
        this.lineAdvance = this.ascent + descent;
        this.computeLineSpacing();
        this.lineHeightScaled = this.getTileOffsetX(this.getKerning(32), 0);
    }
    
    private int getKerning(final int ch) {
        if (this.kerningPairs == null) {
            return 0;
        }
        final int bucket = ch % this.kerningCount;
        if (this.kerningPairs[bucket][0] == ch) {
            return this.kerningPairs[bucket][1];
        }
        int index;
        for (index = 2; index < this.kerningPairs[bucket].length && this.kerningPairs[bucket][index] != ch; index += 2) {}
        if (index >= this.kerningPairs[bucket].length) {
            return 1;
        }
        return this.kerningPairs[bucket][index + 1];
    }
    
    final int getScaledLineSpacing() {
        if (this.scaleFactor >= 0) {
            return this.lineSpacing * this.scaleFactor >> 8;
        }
        return this.lineSpacing;
    }
    
    public final void computeLineSpacing() {
        this.lineSpacing = this.getTileOffsetY(0, 2) - this.getTileOffsetY(0, 1);
    }
    
    final int getScaledLineHeight() {
        if (this.scaleFactor >= 0) {
            return this.lineAdvance * this.scaleFactor >> 8;
        }
        return this.lineAdvance;
    }
    
    private int getScaledAdvance() {
        if (this.scaleFactor >= 0) {
            return this.lineHeightScaled * this.scaleFactor >> 8;
        }
        return this.lineHeightScaled;
    }
    
    final int getScaledSpacing() {
        if (this.scaleFactor >= 0) {
            return this.indent * this.scaleFactor >> 8;
        }
        return this.indent;
    }
    
    final void setIndent(final int indent) {
        this.indent = indent;
    }
    
    final void resetIndent() {
        this.indent = 0;
    }
    
    final int getScaledLineGap() {
        if (this.scaleFactor >= 0) {
            return this.lineAdvance * this.scaleFactor >> 8;
        }
        return this.lineAdvance;
    }
    
    private static final int getWordStart(final short[] lines, final int line) {
        return lines[line * 3 + 1];
    }
    
    private static final int getWordEnd(final short[] lines, final int line) {
        return lines[line * 3 + 2];
    }
    
    private static final int getWordBreak(final short[] lines, final int line) {
        return lines[line * 3 + 3];
    }
    
    public final short[] wrapText(final String text, final int maxWidth, final boolean flag) {
        if (SpriteSheet.wrapBuffer == null) {
            SpriteSheet.wrapBuffer = new short[600];
        }
        final int length = text.length();
        short lineWidth = 0;
        short outPos = 1;
        short lastBreak = 0;
        boolean breakItalic = this.italic;
        boolean breakUnderlined = this.underlined;
        int breakFrame = this.activeFrame;
        int canBreak = 0;
        short wordWidth = 0;
        boolean italicNow = this.italic;
        boolean underlinedNow = this.underlined;
        int frameNow = this.activeFrame;
        // each line stores: end index, width, style (frame | italic 0x1000 | underline 0x2000)
        int lineStyle = (frameNow & 0xFFF) | (italicNow ? 4096 : 0) | (underlinedNow ? 8192 : 0);
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            if (ch != ' ' && ch != SpriteSheet.separatorChar) {
                if (ch == '\\') {
                    ++i;
                    final char code = text.charAt(i);
                    if (code == '^') {
                        italicNow = !italicNow;
                    }
                    else if (code == '_') {
                        underlinedNow = !underlinedNow;
                    }
                    else {
                        int frame = code & 0xFF;
                        frame -= 48;
                        if (frame < this.frameSlotCount) {
                            frameNow = frame;
                        }
                    }
                }
                else if (ch == '\n') {
                    SpriteSheet.wrapBuffer[outPos++] = (short)i;
                    SpriteSheet.wrapBuffer[outPos++] = lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                    SpriteSheet.wrapBuffer[outPos++] = (short)lineStyle;
                    lineStyle = (frameNow & 0xFFF) | (italicNow ? 4096 : 0) | (underlinedNow ? 8192 : 0);
                }
                else {
                    int glyph;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            ++i;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        ++i;
                        glyph = text.charAt(i);
                    }
                    else {
                        glyph = this.getKerning(ch);
                    }
                    if (glyph >= this.getFrameCount()) {
                        glyph = 0;
                    }
                    int advance = this.getCharAdvance(glyph) + this.getScaledSpacing();
                    if (italicNow) {
                        ++advance;
                    }
                    wordWidth += (short)advance;
                    if ((lineWidth += (short)advance) > maxWidth && canBreak != 0) {
                        canBreak = 0;
                        for (int j = lastBreak; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == SpriteSheet.separatorChar); --j) {
                            if (text.charAt(j) == ' ') {
                                lineWidth -= (short)this.getScaledAdvance();
                            }
                        }
                        SpriteSheet.wrapBuffer[outPos++] = (short)(lastBreak + 1);
                        SpriteSheet.wrapBuffer[outPos++] = (short)(lineWidth - wordWidth);
                        SpriteSheet.wrapBuffer[outPos++] = (short)lineStyle;
                        underlinedNow = breakUnderlined;
                        frameNow = breakFrame;
                        lineStyle = (breakFrame & 0xFFF) | (breakItalic ? 4096 : 0) | (breakUnderlined ? 8192 : 0);
                        lineWidth = 0;
                        i = lastBreak;
                        italicNow = breakItalic;
                    }
                }
            }
            else {
                if (ch == ' ') {
                    lineWidth += (short)this.getScaledAdvance();
                }
                lastBreak = (short)i;
                breakItalic = italicNow;
                canBreak = 1;
                wordWidth = 0;
                breakUnderlined = underlinedNow;
                breakFrame = frameNow;
                if (lineWidth > maxWidth) {
                    canBreak = 0;
                    for (int j = lastBreak; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == SpriteSheet.separatorChar); --j) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= (short)this.getScaledAdvance();
                        }
                    }
                    while (lastBreak < length && (text.charAt(lastBreak) == ' ' || text.charAt(lastBreak) == SpriteSheet.separatorChar)) {
                        ++lastBreak;
                    }
                    i = --lastBreak;
                    italicNow = breakItalic;
                    SpriteSheet.wrapBuffer[outPos++] = (short)(lastBreak + 1);
                    SpriteSheet.wrapBuffer[outPos++] = lineWidth;
                    SpriteSheet.wrapBuffer[outPos++] = (short)lineStyle;
                    underlinedNow = breakUnderlined;
                    frameNow = breakFrame;
                    lineStyle = (breakFrame & 0xFFF) | (breakItalic ? 4096 : 0) | (breakUnderlined ? 8192 : 0);
                    lineWidth = 0;
                }
            }
        }
        SpriteSheet.wrapBuffer[outPos++] = (short)length;
        SpriteSheet.wrapBuffer[outPos++] = lineWidth;
        SpriteSheet.wrapBuffer[outPos++] = (short)lineStyle;
        SpriteSheet.wrapBuffer[0] = (short)(outPos / 3);
        return SpriteSheet.wrapBuffer;
    }
    
    public final void drawWrappedText(final Graphics graphics, final String text, final short[] lines, final int x, int y, final int areaWidth, int maxLines, final int anchor, final int areaHeight, final boolean reverse) {
        final short lineCount = lines[0];
        final int lineGap = this.getScaledLineGap();
        if (maxLines == -1) {
            maxLines = lineCount;
        }
        if (maxLines > lineCount) {
            maxLines = lineCount;
        }
        final int step = this.getScaledLineSpacing() + lineGap;
        if ((anchor & 0x20) != 0x0) {
            y -= step * (maxLines - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= step * (maxLines - 1) >> 1;
        }
        SpriteSheet.drawFrame = this.activeFrame;
        final boolean savedItalic = this.italic;
        final boolean savedUnderlined = this.underlined;
        final int clipTop = FixedMath2.getClipY(graphics);
        final int clipBottom = clipTop + FixedMath2.getClipHeight(graphics);
        final int minY = clipTop - step;
        final int maxY = clipBottom + step;
        int drawn = 0;
        if (reverse) {
            for (int line = lineCount - 1; line >= 0 && drawn <= maxLines - 1; --line, ++drawn) {
                if (!this.drawWrappedLine(graphics, text, lines, line, x, y + drawn * step, anchor, minY, maxY)) {
                    break;
                }
            }
        }
        else {
            for (int line = 0; line < lineCount && drawn <= maxLines - 1; ++line, ++drawn) {
                if (!this.drawWrappedLine(graphics, text, lines, line, x, y + drawn * step, anchor, minY, maxY)) {
                    break;
                }
            }
        }
        SpriteSheet.textSelStart = -1;
        SpriteSheet.textSelEnd = -1;
        SpriteSheet.textLimit = -1;
        this.activeFrame = SpriteSheet.drawFrame;
        this.italic = savedItalic;
        this.underlined = savedUnderlined;
    }
    
    // Draws one wrapped line; returns false once the line lies below the visible area.
    private boolean drawWrappedLine(final Graphics graphics, final String text, final short[] lines, final int line, final int x, int lineY, final int anchor, final int minY, final int maxY) {
        SpriteSheet.textSelStart = ((line > 0) ? getWordStart(lines, line - 1) : 0);
        SpriteSheet.textSelEnd = getWordStart(lines, line);
        if (SpriteSheet.textSelStart < text.length() && text.charAt(SpriteSheet.textSelStart) == '\n') {
            ++SpriteSheet.textSelStart;
        }
        int lineX = x;
        if (lineY >= minY) {
            if (lineY > maxY) {
                return false;
            }
            if ((anchor & 0x2B) != 0x0) {
                if (this.scaleFactor >= 0) {
                    if ((anchor & 0x8) != 0x0) {
                        lineX = x - (getWordEnd(lines, line) * this.scaleFactor >> 8);
                    }
                    else if ((anchor & 0x1) != 0x0) {
                        lineX = x - (getWordEnd(lines, line) * this.scaleFactor >> 9);
                    }
                }
                else if ((anchor & 0x8) != 0x0) {
                    lineX = x - getWordEnd(lines, line);
                }
                else if ((anchor & 0x1) != 0x0) {
                    lineX = x - (getWordEnd(lines, line) >> 1);
                }
                if ((anchor & 0x20) != 0x0) {
                    lineY -= this.getScaledLineGap();
                }
                else if ((anchor & 0x2) != 0x0) {
                    lineY -= this.getScaledLineGap() >> 1;
                }
            }
            final int style = getWordBreak(lines, line);
            this.italic = ((style & 0x1000) != 0x0);
            this.underlined = ((style & 0x2000) != 0x0);
            this.setActiveFrame(style & 0xFFF);
            this.drawTextInternal(graphics, text, lineX, lineY, 0, false);
        }
        return true;
    }
    
    final void measureText(final String text, final char[] chars) {
        if (text == null && chars == null) {
            return;
        }
        SpriteSheet.textMaxWidth = 0;
        SpriteSheet.textHeight = this.getScaledLineGap();
        int width = 0;
        final boolean fromString = text != null;
        final int start = (SpriteSheet.textSelStart >= 0) ? SpriteSheet.textSelStart : 0;
        int end;
        if (fromString) {
            end = (SpriteSheet.textSelEnd >= 0) ? SpriteSheet.textSelEnd : text.length();
        }
        else {
            end = (SpriteSheet.textSelEnd >= 0) ? SpriteSheet.textSelEnd : chars.length;
        }
        boolean italic = this.italic;
        for (int i = start; i < end; ++i) {
            final char c = fromString ? text.charAt(i) : chars[i];
            if (c == '\\') {
                ++i;
                if ((fromString ? text.charAt(i) : chars[i]) == '^') {
                    italic = !italic;
                }
            }
            else {
                int glyph;
                if (c > ' ' && c != SpriteSheet.separatorChar) {
                    glyph = this.getKerning(c);
                }
                else {
                    if (c == ' ' || c == SpriteSheet.separatorChar) {
                        if (c == ' ') {
                            width += this.getScaledAdvance();
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += this.getScaledAdvance();
                        continue;
                    }
                    if (c == '\n') {
                        if (width > SpriteSheet.textMaxWidth) {
                            SpriteSheet.textMaxWidth = width;
                        }
                        width = 0;
                        SpriteSheet.textHeight += this.getScaledLineSpacing() + this.getScaledLineGap();
                        continue;
                    }
                    if (c == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++i;
                    glyph = fromString ? text.charAt(i) : chars[i];
                }
                width += this.getCharAdvance(glyph) + this.getScaledSpacing();
                if (italic) {
                    ++width;
                }
            }
        }
        if (width > SpriteSheet.textMaxWidth) {
            SpriteSheet.textMaxWidth = width;
        }
        if (SpriteSheet.textMaxWidth > 0) {
            SpriteSheet.textMaxWidth -= this.getScaledSpacing();
        }
    }
    
    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.drawTextInternal(graphics, text, x, y, anchor, true);
    }
    
    private void drawTextInternal(final Graphics graphics, final String text, int x, final int y, final int anchor, final boolean saveFrame) {
        if (text == null) {
            return;
        }
        int baseY;
        if (this.scaleFactor >= 0) {
            baseY = y + (this.ascent * this.scaleFactor >> 8);
        }
        else {
            baseY = y + this.ascent;
        }
        final boolean fromString = text != null;
        final char[] chars = null;
        this.measureText(text, null);
        if ((anchor & 0x2B) != 0x0) {
            if ((anchor & 0x8) != 0x0) {
                x -= SpriteSheet.textMaxWidth;
            }
            else if ((anchor & 0x1) != 0x0) {
                x -= SpriteSheet.textMaxWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0) {
                baseY -= SpriteSheet.textHeight;
            }
            else if ((anchor & 0x2) != 0x0) {
                baseY -= SpriteSheet.textHeight >> 1;
            }
        }
        int penX = x;
        int penY = baseY;
        if (saveFrame) {
            SpriteSheet.drawFrame = this.activeFrame;
        }
        final int start = (SpriteSheet.textSelStart >= 0) ? SpriteSheet.textSelStart : 0;
        int end;
        if (fromString) {
            end = (SpriteSheet.textSelEnd >= 0) ? SpriteSheet.textSelEnd : text.length();
        }
        else {
            end = (SpriteSheet.textSelEnd >= 0) ? SpriteSheet.textSelEnd : chars.length;
        }
        if (SpriteSheet.textLimit >= 0 && end > SpriteSheet.textLimit) {
            end = SpriteSheet.textLimit;
        }
        for (int i = start; i < end; ++i) {
            final char c = fromString ? text.charAt(i) : chars[i];
            if (c == '\\') {
                ++i;
                final char code = fromString ? text.charAt(i) : chars[i];
                if (code == '_') {
                    this.underlined = !this.underlined;
                }
                else if (code == '^') {
                    this.italic = !this.italic;
                }
                else {
                    this.setActiveFrame((code & 0xFF) - 48);
                }
            }
            else if (c != SpriteSheet.separatorChar) {
                int glyph;
                if (c > ' ') {
                    glyph = this.getKerning(c);
                }
                else {
                    if (c == ' ') {
                        if (this.underlined) {
                            final int bar = this.getKerning(95);
                            final int barX = penX + (this.getScaledAdvance() - this.getCharAdvance(bar) >> 1);
                            this.drawGlyph(graphics, bar, barX, penY, 0, 0, 0);
                        }
                        penX += this.getScaledAdvance();
                        continue;
                    }
                    if (c == '\n') {
                        penX = x;
                        penY += this.getScaledLineSpacing() + this.getScaledLineGap();
                        continue;
                    }
                    if (c == '\u0001') {
                        ++i;
                        final char code = fromString ? text.charAt(i) : chars[i];
                        if (code < this.frameSlotCount) {
                            this.setActiveFrame(code);
                        }
                        if (code == '\u00ff') {
                            this.activeFrame = SpriteSheet.drawFrame;
                        }
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++i;
                    glyph = fromString ? text.charAt(i) : chars[i];
                }
                this.drawGlyph(graphics, glyph, penX, penY, 0, 0, 0);
                if (this.underlined) {
                    final int bar = this.getKerning(95);
                    final int barX = penX + (this.getCharAdvance(glyph) - this.getCharAdvance(bar) >> 1);
                    this.drawGlyph(graphics, bar, barX, penY, 0, 0, 0);
                }
                if (this.italic) {
                    ++penX;
                    this.drawGlyph(graphics, glyph, penX, penY, 0, 0, 0);
                }
                penX += this.getCharAdvance(glyph) + this.getScaledSpacing();
            }
        }
        if (saveFrame) {
            this.activeFrame = SpriteSheet.drawFrame;
        }
    }
    
    private final int getCharAdvance(final int glyph) {
        if (this.scaleFactor >= 0) {
            return this.getTileOffsetX(glyph, 0) * this.scaleFactor >> 8;
        }
        return this.getTileOffsetX(glyph, 0);
    }
    
    public final void setActiveFrame(final int activeFrame) {
        if (activeFrame < this.frameSlotCount && activeFrame >= 0) {
            this.activeFrame = activeFrame;
        }
    }
    
    final int getActiveFrame() {
        return this.activeFrame;
    }
    
    private static int readShorts(final byte[] data, int pos, final short[] out, final int outOffset, final int count, final boolean signedBytes) {
        for (int j = 0; j < count; ++j) {
            out[j] = (short)(signedBytes ? data[pos++] : ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
        }
        return pos;
    }
    
    static final int[] getRectPixels(final int[] pixels, final int width, final int height, final int transform, final int[] target) {
        if ((transform & 0x7) == 0x0) {
            return pixels;
        }
        final int[] out = getScratchArray(pixels);
        int outIndex = 0;
        int inIndex = 0;
        switch (transform & 0x7) {
            case 1: {
                int dst = width * height;
                int src = width * (height - 1);
                int row = height;
                while (--row >= 0) {
                    int col = width;
                    while (--col >= 0) {
                        --dst;
                        out[dst] = pixels[src++];
                    }
                    src -= width << 1;
                }
                break;
            }
            case 2: {
                int dst = (height - 1) * width;
                int row = height;
                while (--row >= 0) {
                    System.arraycopy(pixels, inIndex, out, dst, width);
                    dst -= width;
                    inIndex += width;
                }
                break;
            }
            case 3: {
                int src = width * height - 1;
                while (src >= 0) {
                    out[outIndex++] = pixels[src--];
                }
                break;
            }
            case 4: {
                int dst = width * height;
                int column = height;
                while (--column >= 0) {
                    int src = column;
                    int remaining = width;
                    while (--remaining >= 0) {
                        --dst;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 5: {
                int dst = width * height;
                int column = height;
                while (--column >= 0) {
                    int src = height - 1 - column;
                    int remaining = width;
                    while (--remaining >= 0) {
                        --dst;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 6: {
                int dst = width * height;
                int start = dst - 1;
                int column = height;
                while (--column >= 0) {
                    int src = start--;
                    int remaining = width;
                    while (--remaining >= 0) {
                        --dst;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            case 7: {
                int dst = width * height;
                int start = dst - height;
                int column = height;
                while (--column >= 0) {
                    int src = start++;
                    int remaining = width;
                    while (--remaining >= 0) {
                        --dst;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return out;
    }
    
    static final int[] rotateFrameDefault(final int[] pixels, final int width, final int height) {
        final int[] scratchArray = getScratchArray(pixels);
        return scratchArray;
    }
}
