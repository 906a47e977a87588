/*
 * Renders game actors as lit sprite discs using Q14 fixed-point math, where 16384 stands for 1.0
 * and (a * b + 8192) >> 14 is a rounded multiply. The constructor builds the camera matrices and a
 * per-size cache of TransformedVector objects. paint walks the Actor list and calls projectActor,
 * which leaves its result in the shared screenX, screenY and scale fields; paint copies those onto
 * the actor before drawActor reads them, so the two calls must stay in that order. drawSprite
 * shades a precomputed pixel grid into a per-region buffer, blits it and records its box in
 * FixedMath2.actorBounds, which paint then uses to clip overlay glyphs. placeActor and
 * drawCentered start from screen coordinates by mapping them back into world space.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The fields screenX, screenY and scale are scratch output of projectActor, so one instance must
 * not project two actors at once.
 */
final class Renderer3D implements LayerRange, ProjectionConstants {
    /**
     * Product of a fixed axis-angle rotation and the normalized, rescaled rotation; drawSprite
     * multiplies each sprite's own rotation by it before building the palette matrix.
     */
    private Quaternion view;
    private Matrix3 cameraMatrix;
    /**
     * Holds the adjugate of cameraMatrix. For an orthonormal rotation this equals the transpose,
     * which is the inverse rotation.
     */
    public Matrix3 rotationMatrix;
    private int centerX;
    private int centerY;
    /**
     * Q14 depth of the camera point (-8060928 is -492.0). drawSprite measures view directions from
     * (centerX, centerY, focalDistance), and projectActor uses it as the reference depth for jump
     * scaling.
     */
    public int focalDistance;
    private int shadowDepth;
    private int lightDirX;
    private int lightDirY;
    private int lightDirZ;
    private int screenX;
    private int screenY;
    /**
     * Q14 sprite extent in pixels. drawActor rounds it, so 110704 gives (110704 + 8192) >> 14 = 7
     * pixels. A value of 0 marks an actor that is not drawn.
     */
    private int scale;
    private int clipLeft;
    private int clipTop;
    private int viewWidth;
    private int viewHeight;
    /**
     * Q14 screen centre used only by the non-perspective projection. paint recomputes the X value
     * from clipLeft on every call.
     */
    private int screenCenterX;
    private int screenCenterY;
    /**
     * Indexed by sprite size minus 2, matching FixedMath2.pixelGrids. In perspective mode only the
     * indexes drawSprite can reach after clamping are filled, and the rest stay null.
     */
    private TransformedVector[][] spriteCache;
    /**
     * One row per region (18 rows, so region must be below 18) holding the screenX, screenY and
     * size of the last render. drawSprite skips shading when a new request matches the row.
     */
    private int[][] lastParams;
    private boolean perspective;

    public Renderer3D(int horizonOffset, int eyeHeight, int cameraHeight, int trackX, Quaternion rotation, int paletteOffset, int fogNear, int fogFar, int fogValue) {
        this.cameraMatrix = rotation.toMatrix();
        // Each entry is the difference of two rounded Q14 products of the other two rows and
        // columns, so each entry is a cofactor, placed in transposed order.
        this.rotationMatrix = new Matrix3((int)((long)this.cameraMatrix.m11 * this.cameraMatrix.m22 + 8192L >> 14) - (int)((long)this.cameraMatrix.m12 * this.cameraMatrix.m21 + 8192L >> 14), (int)((long)this.cameraMatrix.m02 * this.cameraMatrix.m21 + 8192L >> 14) - (int)((long)this.cameraMatrix.m01 * this.cameraMatrix.m22 + 8192L >> 14), (int)((long)this.cameraMatrix.m01 * this.cameraMatrix.m12 + 8192L >> 14) - (int)((long)this.cameraMatrix.m02 * this.cameraMatrix.m11 + 8192L >> 14), (int)((long)this.cameraMatrix.m12 * this.cameraMatrix.m20 + 8192L >> 14) - (int)((long)this.cameraMatrix.m10 * this.cameraMatrix.m22 + 8192L >> 14), (int)((long)this.cameraMatrix.m00 * this.cameraMatrix.m22 + 8192L >> 14) - (int)((long)this.cameraMatrix.m02 * this.cameraMatrix.m20 + 8192L >> 14), (int)((long)this.cameraMatrix.m02 * this.cameraMatrix.m10 + 8192L >> 14) - (int)((long)this.cameraMatrix.m00 * this.cameraMatrix.m12 + 8192L >> 14), (int)((long)this.cameraMatrix.m10 * this.cameraMatrix.m21 + 8192L >> 14) - (int)((long)this.cameraMatrix.m11 * this.cameraMatrix.m20 + 8192L >> 14), (int)((long)this.cameraMatrix.m01 * this.cameraMatrix.m20 + 8192L >> 14) - (int)((long)this.cameraMatrix.m00 * this.cameraMatrix.m21 + 8192L >> 14), (int)((long)this.cameraMatrix.m00 * this.cameraMatrix.m11 + 8192L >> 14) - (int)((long)this.cameraMatrix.m01 * this.cameraMatrix.m10 + 8192L >> 14));
        // Every row starts at zeros. A first request with screenX, screenY and size all zero would
        // therefore match and skip shading.
        this.lastParams = new int[18][3];
        this.centerX = horizonOffset;
        this.centerY = eyeHeight;
        // This depth must agree with the value drawSprite uses for view vectors, because
        // projectActor's jump ratio divides by focalDistance - 2 * height.
        this.focalDistance = -8060928;
        this.clipLeft = 0;
        this.clipTop = 0;
        this.viewWidth = 320;
        this.viewHeight = 240;
        this.screenCenterX = 40 << 16;
        this.screenCenterY = 30 << 16;
        this.perspective = true;
        Quaternion q = Quaternion.multiply(Quaternion.fromAxisAngle(0, 0, 16384, -4096), Quaternion.fromAxisAngle(0, 16384, 0, 8192));
        // reciprocal of the squared norm, used to invert the rotation
        int mag = (int)(536870912L / ((int)((long)rotation.w * rotation.w + 8192L >> 14) + (int)((long)rotation.x * rotation.x + 8192L >> 14) + (int)((long)rotation.y * rotation.y + 8192L >> 14) + (int)((long)rotation.z * rotation.z + 8192L >> 14)) + 1L) >> 1;
        Quaternion inv = new Quaternion(-(int)((long)mag * rotation.w + 8192L >> 14), -(int)((long)mag * rotation.x + 8192L >> 14), -(int)((long)mag * rotation.y + 8192L >> 14), (int)((long)mag * rotation.z + 8192L >> 14));
        // Normalizing removes the rounding error left by the scaled components before the
        // quaternion is combined into view.
        inv.normalize();
        this.view = q.multiplyInPlace(inv);
        FixedMath2.vectorLength(horizonOffset, eyeHeight, -8060928);

        this.spriteCache = new TransformedVector[FixedMath2.pixelGrids.length][];

        // Cache indexes are size minus 2. In perspective mode only the layer range is built,
        // because drawSprite clamps sizes into it.
        int minIdx = this.perspective ? LayerRange.minLayer - 2 : 0;
        int maxIdx = this.perspective ? LayerRange.maxLayer - 2 : FixedMath2.pixelGrids.length - 1;

        for (int layer = minIdx; layer <= maxIdx; ++layer) {
            TransformedVector[] cache = new TransformedVector[FixedMath2.pixelGrids[layer].length];
            int k = 0;

            while (true) {
                if (k >= cache.length) {
                    this.spriteCache[layer] = cache;
                    break;
                }

                cache[k] = new TransformedVector(FixedMath2.pixelGrids[layer][k], this);
                ++k;
            }
        }

        // Index 12 is size 14. drawSprite lets size 14 bypass the layer clamp, so its cache has to
        // exist even when 14 lies outside the layer range.
        if (this.perspective) {
            TransformedVector[] cache;
            cache = new TransformedVector[FixedMath2.pixelGrids[12].length];
            int k = 0;

            while (true) {
                if (k >= cache.length) {
                    this.spriteCache[12] = cache;
                    break;
                }

                cache[k] = new TransformedVector(FixedMath2.pixelGrids[12][k], this);
                ++k;
            }
        }
    }

    private void projectActor(Actor actor) {
        if (this.perspective) {
            // fixed isometric mapping of world coordinates onto the screen
            this.screenX = 320 - (((int)((long)(-actor.posY) * 6512L + 8192L >> 14) + 8192 >> 14) - FixedMath2.horizonOffset) - 1;
            this.screenY = ((int)((long)actor.posX * 6512L + 8192L >> 14) + 8192 >> 14) - 62 + 99;
            this.scale = 110704;

            // Only actors in a jump (timer > 0) or destroyed actors get past this test to reach
            // depth scaling. A living, grounded actor is snapped to -Tuning.radius and keeps the
            // base scale.
            if (actor.timer > 0) {
                // jumping actors follow a parabola over their timer
                int peak = actor.maxTimer * 3 << 14 >> 10;
                int delta = peak - (actor.timer << 14 >> 10);
                // A timer above three times maxTimer would give a negative delta. Clamping keeps
                // the arc at its starting height.
                if (delta < 0) {
                    delta = 0;
                }
                actor.height = -Tuning.radius + (int)(0x258000L * ((int)((long)delta * delta + 8192L >> 14) - (int)((long)delta * peak + 8192L >> 14)) + 8192L >> 14);
            } else if (!actor.destroyed) {
                actor.height = -Tuning.radius;
                return;
            }

            // Rounded Q14 quotient focalDistance / (focalDistance - 2 * height). Because
            // focalDistance is negative, a more negative height makes the denominator smaller in
            // magnitude and the sprite larger.
            int ratio = (int)(((long)this.focalDistance << 14 << 1) / (this.focalDistance - (actor.height << 1)) + 1L) >> 1;
            this.scale = (int)((long)this.scale * ratio + 8192L >> 14);
            // Once the rounded extent reaches 14 pixels, scale is pinned to 13.0 (212992).
            // drawActor adds one pixel, so the largest size passed on is 14.
            if (this.scale + 8192 >> 14 >= 14) {
                this.scale = 212992;
            }
            return;
        } else {
            // Offsets run from the camera point, so sx, sy and sz below are camera-space
            // coordinates.
            int dx = actor.posX - this.centerX;
            int dy = actor.posY - this.centerY;
            int dz = actor.height - this.focalDistance;

            if (actor.timer > 0) {
                int peak = actor.maxTimer * 3 << 14 >> 10;
                int delta = peak - (actor.timer << 14 >> 10);
                if (delta < 0) {
                    delta = 0;
                }
                actor.height = -Tuning.radius + (int)(0x258000L * ((int)((long)delta * delta + 8192L >> 14) - (int)((long)delta * peak + 8192L >> 14)) + 8192L >> 14);
                dz = actor.height - this.focalDistance;
            } else if (!actor.destroyed) {
                actor.height = -Tuning.radius;
            }

            int sx = (int)((long)this.cameraMatrix.m00 * dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m01 * dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m02 * dz + 8192L >> 14);
            int sy = (int)((long)this.cameraMatrix.m10 * dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m11 * dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m12 * dz + 8192L >> 14);
            int sz = (int)((long)this.cameraMatrix.m20 * dx + 8192L >> 14) + (int)((long)this.cameraMatrix.m21 * dy + 8192L >> 14) + (int)((long)this.cameraMatrix.m22 * dz + 8192L >> 14);
            int depth;
            // depth is the offset's component along the light direction fields. Zero or a negative
            // value means the actor lies behind the view plane, and scale 0 makes paint skip it.
            if ((depth = (int)((long)this.lightDirX * dx + 8192L >> 14) + (int)((long)this.lightDirY * dy + 8192L >> 14) + (int)((long)this.lightDirZ * dz + 8192L >> 14)) <= 0) {
                this.scale = 0;
                return;
            }

            // Q14 reciprocal of depth, by the same 2^29 rounding trick as elsewhere, so sx * inv
            // is a perspective divide.
            int inv = 536870912 / depth + 1 >> 1;
            this.screenX = (int)((long)sx * inv + 8192L >> 14) + this.screenCenterX + 8192 >> 14;
            this.screenY = (int)((long)sy * inv + 8192L >> 14) + this.screenCenterY + 8192 >> 14;
            // The extent shrinks in inverse proportion to sz and is multiplied by 17. This
            // division fails if sz is 0.
            this.scale = 17 * ((int)(((long)(-this.shadowDepth) << 14 << 1) / sz + 1L) >> 1);
        }
    }

    public final void paint(Graphics graphics) {
        int index;

        if (this.perspective) {
            // Sheet 1's frame is switched to the theme colour for the first pass only and restored
            // after it.
            index = FixedMath2.sheets[1].getActiveFrame();

            FixedMath2.sheets[1].setActiveFrame(Tuning.themeColors[FixedMath2.themeIndex]);

            Actor actor;
            int[] bounds;

            // Each loop stops at the first actor whose type is above 15, so units must sit at the
            // front of the list.
            for (actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
                // First pass: destroyed actors above the ground (height > 0) get both the sheet-1
                // glyph and the theme glyph, drawn inside their freshly recorded bounds.
                if (actor.destroyed && !actor.removed && actor.height > 0) {
                    this.projectActor(actor);
                    actor.screenX = this.screenX;
                    actor.screenY = this.screenY;
                    actor.screenZ = this.scale;

                    this.drawActor(graphics, actor);

                    bounds = FixedMath2.actorBounds[actor.type];
                    // Clipping to the box that drawSprite just stored keeps the glyphs inside the
                    // sprite. The full 320x240 clip is restored right after.
                    FixedMath2.clipRect(graphics, bounds[0], bounds[1], bounds[2], bounds[3]);
                    FixedMath2.sheets[1].drawGlyph(graphics, 2, FixedMath2.randomRange(5, 3, 2), FixedMath2.randomRange(5, 3, 3), 0, 0, 0);
                    FixedMath2.sheets[Tuning.spriteIndices[FixedMath2.themeIndex]].drawGlyph(graphics, 0, FixedMath2.randomRange(5, 3, 2), FixedMath2.randomRange(5, 3, 3), 0, 0, 0);
                    FixedMath2.clipRect(graphics, 0, 0, 320, 240);
                }
            }

            FixedMath2.sheets[1].setActiveFrame(index);

            for (actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
                // Second pass: destroyed actors on or below the ground get only the theme glyph,
                // and it is drawn with sheet 1 back on its own frame.
                if (actor.destroyed && !actor.removed && actor.height <= 0) {
                    this.projectActor(actor);
                    actor.screenX = this.screenX;
                    actor.screenY = this.screenY;
                    actor.screenZ = this.scale;

                    this.drawActor(graphics, actor);

                    bounds = FixedMath2.actorBounds[actor.type];
                    FixedMath2.clipRect(graphics, bounds[0], bounds[1], bounds[2], bounds[3]);
                    FixedMath2.sheets[Tuning.spriteIndices[FixedMath2.themeIndex]].drawGlyph(graphics, 0, FixedMath2.randomRange(5, 3, 2), FixedMath2.randomRange(5, 3, 3), 0, 0, 0);
                    FixedMath2.clipRect(graphics, 0, 0, 320, 240);
                }
            }

            // Every living actor is projected before any of them is drawn, so their screen fields
            // are all current for the passes below.
            for (actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
                if (!actor.destroyed) {
                    this.projectActor(actor);
                    actor.screenX = this.screenX;
                    actor.screenY = this.screenY;
                    actor.screenZ = this.scale;
                }
            }

            for (actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
                // Grounded living actors are drawn here, and airborne ones (timer > 0) in the last
                // loop, so jumping actors end up on top.
                if (!actor.destroyed && actor.timer <= 0) {
                    if (FixedMath2.restricted) {
                        // With FixedMath2.restricted set, only type 0, initial kinds 16 to 18, and
                        // kind 8 on stage 4 level 34 are drawn. The streak and glyph below still
                        // run for the others.
                        if (actor.type == 0 || actor.initialKind == 16 || actor.initialKind == 17 || actor.initialKind == 18 || FixedMath2.stageId == 4 && FixedMath2.levelId == 34 && actor.initialKind == 8) {
                            this.drawActor(graphics, actor);
                        }
                    } else {
                        this.drawActor(graphics, actor);
                    }

                    // 819200 is 50.0 in Q14. Below that speed, or with shadows off, no streak is
                    // drawn.
                    if (actor.speedScale > 819200 && FixedMath2.showShadows) {
                        // shadow streak drawn straight into the frame buffer
                        int extent = (actor.screenZ + 8192 >> 14) + 1;
                        int radius = actor.screenZ / 2;
                        // The tail is the position minus velocity * speedScale scaled by
                        // 2731/16384, about one sixth.
                        int tailX = actor.posX - (int)((long)(int)((long)actor.velocity[0] * actor.speedScale + 8192L >> 14) * 2731L + 8192L >> 14);
                        int tailY = actor.posY - (int)((long)(int)((long)actor.velocity[1] * actor.speedScale + 8192L >> 14) * 2731L + 8192L >> 14);
                        // Both end points use the same mapping as projectActor but stay in Q14, so
                        // the streak keeps sub-pixel precision.
                        int screenX1 = 320 - (((int)((long)(-actor.posY) * 6512L + 8192L >> 14) + 8192 >> 14) - FixedMath2.horizonOffset) - 1 << 14;
                        int screenY1 = ((int)((long)actor.posX * 6512L + 8192L >> 14) + 8192 >> 14) - 62 + 99 << 14;
                        int screenX2 = 320 - (((int)((long)(-tailY) * 6512L + 8192L >> 14) + 8192 >> 14) - FixedMath2.horizonOffset) - 1 << 14;
                        int screenY2 = ((int)((long)tailX * 6512L + 8192L >> 14) + 8192 >> 14) - 62 + 99 << 14;
                        // The bounding box of the two end points is grown by radius on every side,
                        // so the round ends fit inside it.
                        int minX = (screenX1 < screenX2 ? screenX1 : screenX2) - radius + 8192 >> 14;
                        int minY = (screenY1 < screenY2 ? screenY1 : screenY2) - radius + 8192 >> 14;
                        int maxX = (screenX1 > screenX2 ? screenX1 : screenX2) + radius + 8192 >> 14;
                        int maxY = (screenY1 > screenY2 ? screenY1 : screenY2) + radius + 8192 >> 14;
                        int[] streakPixels = SpriteSheet.getScratchArray(null);
                        int streakX = screenX2 - screenX1;
                        int streakY = screenY2 - screenY1;
                        int streakLength = FixedMath2.hypot(streakX, streakY);
                        // This Q14 reciprocal of the streak length divides by streakLength, so it
                        // assumes the two end points differ.
                        int invStreakLength = (int)(536870912L / streakLength + 1L) >> 1;
                        // dir is the Q14 unit vector from head to tail, and perp is that vector
                        // turned 90 degrees.
                        int dirX = (int)((long)streakX * invStreakLength + 8192L >> 14);
                        int dirY = (int)((long)streakY * invStreakLength + 8192L >> 14);
                        int perpX = -dirY;
                        int perpY = dirX;
                        int width = maxX - minX;
                        int height = maxY - minY;
                        // along and across are the Q14 distances of the box's top-left pixel from
                        // the head, measured along dir and perp. The loops then update them by
                        // stepping.
                        int along = dirX * (minX - (screenX1 + 8192 >> 14)) + dirY * (minY - (screenY1 + 8192 >> 14));
                        int across = perpX * (minX - (screenX1 + 8192 >> 14)) + perpY * (minY - (screenY1 + 8192 >> 14));
                        int[] spritePixels = FixedMath2.bufferCache[actor.type];
                        int halfExtent = extent >> 1;
                        // This is the index of the grid's centre cell (row and column halfExtent).
                        // Sample offsets are added to it.
                        int centerOffset = halfExtent * (extent + 1);
                        int radiusSq = (int)((long)radius * radius + 8192L >> 14);

                        for (int y = 0; y < height; ++y) {
                            int offset = width * y;

                            for (int x = 0; x < width; ++x) {
                                // Pixels farther than radius from the streak's axis are left
                                // transparent.
                                if ((across < 0 ? -across : across) < radius) {
                                    // Subtracting the chord half-height sqrt(radius^2 - across^2)
                                    // and adding radius rounds the head of the streak into a
                                    // circular end.
                                    int distance = along + radius - FixedMath2.isqrt(radiusSq - (int)((long)across * across + 8192L >> 14));
                                    if (along > 0 && distance < streakLength) {
                                        int sampleX = (int)((long)across * perpX + 8192L >> 14) + 8192 >> 14;
                                        // The sample is clamped to [-halfExtent, halfExtent - 1],
                                        // so it stays inside the extent-by-extent sprite.
                                        sampleX = sampleX < -halfExtent ? -halfExtent : (sampleX > halfExtent - 1 ? halfExtent - 1 : sampleX);
                                        int sampleY = (int)((long)across * perpY + 8192L >> 14) + 8192 >> 14;
                                        sampleY = sampleY < -halfExtent ? -halfExtent : (sampleY > halfExtent - 1 ? halfExtent - 1 : sampleY);
                                        // The mask keeps the texel's colour and drops its alpha,
                                        // which is replaced below.
                                        int texel = spritePixels[centerOffset + sampleX + sampleY * extent] & 16777215;
                                        // Alpha fades linearly along the streak. At distance 0 the
                                        // top byte is 1556480>>14 = 95, and it falls toward 0 as
                                        // the distance approaches streakLength.
                                        streakPixels[offset] = (1556480 - 95 * (int)((long)distance * invStreakLength + 8192L >> 14) + 8192 >> 14 << 24) + texel;
                                    } else {
                                        streakPixels[offset] = 0;
                                    }
                                } else {
                                    streakPixels[offset] = 0;
                                }

                                // Stepping one pixel right adds the x parts of dir and perp, which
                                // avoids a multiply per pixel.
                                along += dirX;
                                across += perpX;
                                ++offset;
                            }

                            // This undoes the width steps taken along x and adds one step down in
                            // y, which moves to the start of the next row.
                            along += dirY - width * dirX;
                            across += perpY - width * perpX;
                        }

                        // The streak is drawn into the frame buffer, and its box replaces the
                        // actor's bounds, so the glyph clip below covers the streak.
                        FixedMath2.drawRGB(FixedMath2.frameBuffer, streakPixels, 0, width, minX, minY, width, height, true, true, 0, -1, true);
                        FixedMath2.setBounds(FixedMath2.actorBounds[actor.type], minX, minY, width, height);
                    }

                    bounds = FixedMath2.actorBounds[actor.type];
                    FixedMath2.clipRect(graphics, bounds[0], bounds[1], bounds[2], bounds[3]);
                    FixedMath2.sheets[Tuning.spriteIndices[FixedMath2.themeIndex]].drawGlyph(graphics, 0, FixedMath2.randomRange(5, 3, 2), FixedMath2.randomRange(5, 3, 3), 0, 0, 0);
                    FixedMath2.clipRect(graphics, 0, 0, 320, 240);
                }
            }

            // The effect list is drawn while its entries have type 27, at the projectActor screen
            // mapping with no depth scaling.
            for (Actor special = Actor.blockList; special != null && special.type == 27; special = special.nextInList) {
                FixedMath2.effectSprite.drawGlyph(graphics, 0, 320 - (((int)((long)(-special.posY) * 6512L + 8192L >> 14) + 8192 >> 14) - FixedMath2.horizonOffset) - 1,
                        ((int)((long)special.posX * 6512L + 8192L >> 14) + 8192 >> 14) - 62 + 99, 0, 0, 0);
            }

            for (actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
                if (!actor.destroyed && actor.timer > 0) {
                    this.drawActor(graphics, actor);
                }
            }

            FixedMath2.flushCache();

            return;
        }

        // Camera mode 1 moves the viewport's left edge to x = 264, and other modes use x = 6.
        // screenCenterX is recomputed in Q14, for example (6 + 160) << 14 for mode 0.
        if (FixedMath2.cameraMode == 1) {
            this.clipLeft = 264;
            this.screenCenterX = (this.clipLeft + this.viewWidth / 2) << 14;
        } else {
            this.clipLeft = 6;
            this.screenCenterX = (this.clipLeft + this.viewWidth / 2) << 14;
        }

        // The shadow-pass flag is cleared while the view draws and restored before returning.
        // setState 37 and 38, or 39 and 40, bracket the drawing as a pair.
        boolean savedShadowPass = FixedMath2.inShadowPass;

        FixedMath2.inShadowPass = false;
        if (FixedMath2.cameraMode == 0) {
            FixedMath2.setState(37);
        } else {
            FixedMath2.setState(39);
        }

        FixedMath2.clipRect(graphics, this.clipLeft, this.clipTop, this.viewWidth, this.viewHeight);

        // Clearing the array matters because the insertion loop treats the first null as the end
        // of the list.
        int v = 0; while(v < FixedMath2.sortedActors.length) { FixedMath2.sortedActors[v] = null; ++v; }
        for (Actor actor = Actor.firstUnit; actor != null && actor.type <= 15; actor = actor.nextInList) {
            if (!actor.removed) {
                this.projectActor(actor);
                if (this.scale > 0) {
                    int extent = this.scale + 8192 >> 14;
                    int halfLow = extent / 2;
                    int halfHigh = (extent + 1) / 2;
                    // The sprite stays if any part of its box touches the viewport. For extent 7,
                    // halfLow is 3 and halfHigh is 4.
                    if (this.screenX + halfLow >= this.clipLeft && this.screenY + halfLow >= this.clipTop && this.screenX - halfHigh <= this.clipLeft + this.viewWidth && this.screenY - halfHigh <= this.clipTop + this.viewHeight) {
                        actor.screenX = this.screenX;
                        actor.screenY = this.screenY;
                        actor.screenZ = this.scale;
                        int insertIdx = 0;

                        // keep the list ordered by depth, nearest last
                        do {
                            if (insertIdx >= FixedMath2.sortedActors.length) {
                                break;
                            }

                            if (FixedMath2.sortedActors[insertIdx] == null) {
                                FixedMath2.sortedActors[insertIdx] = actor;
                                break;
                            }

                            // The sort goes by ascending screenZ, so smaller (farther) sprites
                            // come first and are drawn underneath. Equal values keep their arrival
                            // order because the test is a strict greater-than.
                            if (FixedMath2.sortedActors[insertIdx].screenZ > actor.screenZ) {
                                // Entries shift one place toward the end, and a full array drops
                                // its last entry. An actor that fits nowhere in a full array is
                                // not drawn.
                                int k = FixedMath2.sortedActors.length - 1;

                                while (true) {
                                    if (k <= insertIdx) {
                                        FixedMath2.sortedActors[insertIdx] = actor;
                                        break;
                                    }

                                    FixedMath2.sortedActors[k] = FixedMath2.sortedActors[k - 1];
                                    --k;
                                }

                                break;
                            }

                            ++insertIdx;
                        } while (true);
                    }
                }
            }
        }

        for (index = 0; index < FixedMath2.sortedActors.length; ++index) {
            if (FixedMath2.sortedActors[index] == null) {
                break;
            }

            // Destroyed, visible actors are drawn first. Living or hidden ones follow, each group
            // in depth order.
            if (FixedMath2.sortedActors[index].destroyed && !FixedMath2.sortedActors[index].hidden) {
                this.drawActor(graphics, FixedMath2.sortedActors[index]);
            }
        }

        for (index = 0; index < FixedMath2.sortedActors.length; ++index) {
            if (FixedMath2.sortedActors[index] == null) {
                break;
            }

            if (!FixedMath2.sortedActors[index].destroyed || FixedMath2.sortedActors[index].hidden) {
                this.drawActor(graphics, FixedMath2.sortedActors[index]);
            }
        }

        FixedMath2.clipRect(FixedMath2.frameBuffer, 0, 0, 320, 240);
        if (FixedMath2.cameraMode == 0) {
            FixedMath2.setState(38);
        } else {
            FixedMath2.setState(40);
        }

        FixedMath2.inShadowPass = savedShadowPass;
    }

    public final void placeActor(Graphics g, Actor actor, int screenX, int screenY, int screenZ, boolean forCurrent) {
        actor.screenX = screenX;
        actor.screenY = screenY;
        // The caller gives screenZ in whole pixels, and it is stored in Q14 like the values
        // projectActor produces.
        actor.screenZ = screenZ << 14;
        int savedWorldX = actor.posX;
        int savedWorldY = actor.posY;
        // map the screen position back to world coordinates for drawing
        actor.posX = (int)((long)ProjectionConstants.focalScale * (screenY + 62 - 99 << 14) + 8192L >> 14);
        actor.posY = (int)((long)ProjectionConstants.focalScale * (screenX - 320 - FixedMath2.horizonOffset + 1 << 14) + 8192L >> 14);

        this.drawActor(g, actor);
        // The world position is restored after drawing, so the lighting uses the screen-derived
        // point only for this one call.
        actor.posX = savedWorldX;
        actor.posY = savedWorldY;

        // Unless keepBounds is set, the bounds-valid flag that drawSprite set is cleared again.
        if (!FixedMath2.keepBounds) {
            FixedMath2.actorBounds[actor.type][4] = 0;
        }
    }

    public final void drawCentered(Graphics g, int centerX, int centerY, int size, int region, int frame, Quaternion rotation, boolean flipH) {
        int startX = centerX - (size >> 1);
        int startY = centerY - (size >> 1);

        // Same inverse mapping as placeActor. The point is placed at ground height,
        // -Tuning.radius.
        int worldX = (int)((long)ProjectionConstants.focalScale * (centerY + 62 - 99 << 14) + 8192L >> 14);
        int worldY = (int)((long)ProjectionConstants.focalScale * (centerX - 320 - FixedMath2.horizonOffset + 1 << 14) + 8192L >> 14);
        if (size == 14) {
            // Size-14 sprites get 240.0 (3932160) added to worldX, which changes the view and
            // light vectors used for their shading.
            worldX += 3932160;
        }

        this.drawSprite(g, startX, startY, size, region, frame, rotation, worldX, worldY, -Tuning.radius);

        if (!FixedMath2.keepBounds) {
            FixedMath2.actorBounds[region][4] = 0;
        }
    }

    private void drawActor(Graphics g, Actor a) {
        int size;
        // For screenZ 110704 the size is 7, so the top-left sits 3 pixels up and left of the
        // centre, and drawSprite receives size 8.
        int startX = (size = a.screenZ + 8192 >> 14) >> 1;
        int startY = size >> 1;
        startX = a.screenX - startX;
        startY = a.screenY - startY;
        this.drawSprite(g, startX, startY, size + 1, a.type, a.initialKind, a.orientation, a.posX, a.posY, a.height);
    }

    private void drawSprite(Graphics g, int screenX, int screenY, int size, int region, int frame, Quaternion rotation, int worldX, int worldY, int worldZ) {
        int[] pixelBuffer;

        if (this.perspective) {
            if (FixedMath2.bufferCache == null) {
                // The buffers are allocated on first use, one maxLayer-squared buffer per region.
                // Region 17 gets a 196-entry (14x14) buffer instead.
                FixedMath2.bufferCache = new int[18][LayerRange.maxLayer * LayerRange.maxLayer];
                FixedMath2.bufferCache[17] = new int[196];
                // -1 never equals a palette frame index, so the first request for regions 16 and
                // 17 re-renders.
                FixedMath2.lastIndices[0] = -1;
                FixedMath2.lastIndices[1] = -1;
            }

            pixelBuffer = FixedMath2.bufferCache[region];
        } else {
            pixelBuffer = FixedMath2.defaultBuffer;
        }

        // Sizes are clamped to 2..14, the range that pixelGrids, offsetTables and spriteCache
        // cover at index size minus 2.
        if (size < 2 || size > 14) {
            size = Math.min(Math.max(size, 2), 14);
        }

        // Perspective sizes are also pulled into the layer range, except 14, because only those
        // cache rows were built.
        if (this.perspective && size != 14 && (size < LayerRange.minLayer || size > LayerRange.maxLayer)) {
            if (size < LayerRange.minLayer) { size = LayerRange.minLayer; } else if (size > LayerRange.maxLayer) { size = LayerRange.maxLayer; }
        }

        // re-render only when the cached sprite no longer matches
        if (!this.perspective || screenX != this.lastParams[region][0] || screenY != this.lastParams[region][1] || size != this.lastParams[region][2] || region >= 16 && frame != FixedMath2.lastIndices[region - 16]) {
            this.lastParams[region][0] = screenX; this.lastParams[region][1] = screenY; this.lastParams[region][2] = size;

            if (region >= 16) {
                FixedMath2.lastIndices[region - 16] = frame;
            }

            int[] palette = FixedMath2.palettes[frame];
            // Pixel normals are rotated by the sprite's rotation combined with view, and the
            // result picks the palette texel.
            Matrix3 rebuildMatrix = Quaternion.multiply(rotation, this.view).toMatrix();

            int dx = this.centerX - worldX;
            int dy = this.centerY - worldY;
            int dz = this.focalDistance - worldZ;

            // The unit vector from the sprite's world point toward the camera point is used for
            // the specular term.
            int viewLength = FixedMath2.vectorLength(dx, dy, dz);
            // Q14 reciprocal of the length. A zero length would divide by zero.
            int scaleFactor = 536870912 / viewLength + 1 >> 1;
            int viewDirX = (int)((long)dx * scaleFactor + 8192L >> 14);
            int viewDirY = (int)((long)dy * scaleFactor + 8192L >> 14);
            int viewDirZ = (int)((long)dz * scaleFactor + 8192L >> 14);
            Pixel[] pixelData = FixedMath2.pixelGrids[size - 2];
            dx = LayerRange.shadowX - worldX;
            dy = LayerRange.shadowY - worldY;
            // The light sits at (shadowX, shadowY, -400.0), and lightDir is the unit vector from
            // the sprite toward it.
            dz = -6553600 - worldZ;

            int lightLength = FixedMath2.vectorLength(dx, dy, dz);
            int lightScale = 536870912 / lightLength + 1 >> 1;
            int lightDirX = (int)((long)dx * lightScale + 8192L >> 14);
            int lightDirY = (int)((long)dy * lightScale + 8192L >> 14);
            int lightDirZ = (int)((long)dz * lightScale + 8192L >> 14);

            // Rows are limited to the part of the sprite inside the viewport and are relative to
            // the sprite's top edge.
            int startRow = (screenY > this.clipTop ? screenY : this.clipTop) - screenY;
            int endRow = (screenY + size < this.clipTop + this.viewHeight ? screenY + size : this.clipTop + this.viewHeight) - 1 - screenY;
            // Each row of offsetTables gives the start and end column of the disc's span. Pixels
            // outside the span are cleared.
            int[][] lookupTable = FixedMath2.offsetTables[size - 2];

            TransformedVector[] cache = this.spriteCache[size - 2];

            // Frames 1 to 15 mirror normalV for back-facing normals. Frame 0 and frames above 15
            // use the plain rotated normal.
            if (frame > 0 && frame <= 15) {
                for (int row = endRow; row >= startRow; --row) {
                    int rowStart = screenX + lookupTable[row][0];
                    int first = (rowStart > this.clipLeft ? rowStart : this.clipLeft) - screenX;
                    int rowEnd = screenX + lookupTable[row][1];
                    int last = (rowEnd < this.clipLeft + this.viewWidth ? rowEnd : this.clipLeft + this.viewWidth) - 1 - screenX;
                    // A span clipped away entirely becomes the empty range 0..-1, so the whole row
                    // is cleared.
                    if (last < first) {
                        first = 0;
                        last = -1;
                    }

                    int rowBase = row * size;
                    int lastIndex = last + rowBase;
                    int firstIndex = first + rowBase;
                    int pixel;

                    // The pixel index runs backward through three loops: it clears past the span,
                    // shades the span, then clears before it.
                    for (pixel = (row + 1) * size - 1; pixel > lastIndex; --pixel) {
                        pixelBuffer[pixel] = 0;
                    }

                    for (; pixel >= firstIndex; --pixel) {
                        Pixel currentPixel = pixelData[pixel];
                        TransformedVector currentTransformed = cache[pixel];
                        int alpha = currentPixel.alpha;

                        // palette lookup by the rotated surface normal
                        int normalU = (int)((long)currentPixel.x * rebuildMatrix.m00 + (long)currentPixel.y * rebuildMatrix.m01 + (long)currentPixel.z * rebuildMatrix.m02 >> 14);
                        int normalV = (int)((long)currentPixel.x * rebuildMatrix.m10 + (long)currentPixel.y * rebuildMatrix.m11 + (long)currentPixel.z * rebuildMatrix.m12 >> 14);
                        if ((int)((long)currentPixel.x * rebuildMatrix.m20 + (long)currentPixel.y * rebuildMatrix.m21 + (long)currentPixel.z * rebuildMatrix.m22 >> 14) < 0) {
                            // A negative rotated z means the normal faces away, so the V axis is
                            // mirrored onto the visible half of the palette.
                            normalV = -normalV;
                        }

                        // (n + 16384) >> 10 & 31 maps -1.0..1.0 onto 32 columns. 0 gives 16,
                        // -16384 gives 0, 16383 gives 31, and exactly 16384 wraps back to 0.
                        int color = palette[(normalU + 16384 >> 10 & 31) + (normalV + 16384 >> 10 & 31) * 32];
                        int red = color >> 16 & 255;
                        int green = color >> 8 & 255;
                        int blue = color & 255;

                        // diffuse and specular lighting
                        int diffuse = (int)((long)currentTransformed.scaledX * lightDirX + (long)currentTransformed.scaledY * lightDirY + (long)currentTransformed.scaledZ * lightDirZ >> 14);
                        // The diffuse dot product is clamped to 0..16383 and doubled, so reflect
                        // below equals 2(n.L)n - L, the light mirrored about the normal.
                        diffuse = 2 * (diffuse < 0 ? 0 : (diffuse > 16383 ? 16383 : diffuse));
                        // diffuse >> 9 ranges over 0..63, so brightness spans 64..253.
                        int brightness = 3 * (diffuse >> 9) + 64;
                        int reflectX = (int)((long)diffuse * currentTransformed.scaledX + 8192L >> 14) - lightDirX;
                        int reflectY = (int)((long)diffuse * currentTransformed.scaledY + 8192L >> 14) - lightDirY;
                        int reflectZ = (int)((long)diffuse * currentTransformed.scaledZ + 8192L >> 14) - lightDirZ;
                        int specular = (int)((long)reflectX * viewDirX + (long)reflectY * viewDirY + (long)reflectZ * viewDirZ >> 14);
                        int highlight = FixedMath2.specularTerm(specular < 0 ? 0 : (specular > 16383 ? 16383 : specular));
                        // Example with highlight 0 and brightness 253: shade is 253 * 65280 >> 16
                        // = 252, and red 200 becomes (200 * 252) & 65280 = 50176, i.e. 196 once
                        // shifted into place.
                        int shade = brightness * (65280 - highlight) >> 16;
                        // Each channel is about c * shade / 256 plus the highlight. Red is shifted
                        // into bits 16-23 and blue into bits 0-7, and the pixel's alpha is added
                        // on top.
                        pixelBuffer[pixel] = alpha + ((red * shade + highlight & 65280) << 8) + (green * shade + highlight & 65280) + (blue * shade + highlight >> 8);
                    }

                    for (; pixel >= rowBase; --pixel) {
                        pixelBuffer[pixel] = 0;
                    }
                }
            } else {
                for (int row = endRow; row >= startRow; --row) {
                    int rowStart = screenX + lookupTable[row][0];
                    int first = (rowStart > this.clipLeft ? rowStart : this.clipLeft) - screenX;
                    int rowEnd = screenX + lookupTable[row][1];
                    int last = (rowEnd < this.clipLeft + this.viewWidth ? rowEnd : this.clipLeft + this.viewWidth) - 1 - screenX;
                    if (last < first) {
                        first = 0;
                        last = -1;
                    }

                    int rowBase = row * size;
                    int lastIndex = last + rowBase;
                    int firstIndex = first + rowBase;
                    int pixel;

                    for (pixel = (row + 1) * size - 1; pixel > lastIndex; --pixel) {
                        pixelBuffer[pixel] = 0;
                    }

                    for (; pixel >= firstIndex; --pixel) {
                        Pixel currentPixel = pixelData[pixel];
                        TransformedVector currentTransformed = cache[pixel];
                        int alpha = currentPixel.alpha;

                        // Same palette lookup without the back-face mirror, so back-facing normals
                        // reuse the front palette cell.
                        int color = palette[((int)((long)currentPixel.x * rebuildMatrix.m00 + (long)currentPixel.y * rebuildMatrix.m01 + (long)currentPixel.z * rebuildMatrix.m02 >> 14) + 16384 >> 10 & 31) + ((int)((long)currentPixel.x * rebuildMatrix.m10 + (long)currentPixel.y * rebuildMatrix.m11 + (long)currentPixel.z * rebuildMatrix.m12 >> 14) + 16384 >> 10 & 31) * 32];
                        int red = color >> 16 & 255;
                        int green = color >> 8 & 255;
                        int blue = color & 255;

                        int diffuse = (int)((long)currentTransformed.scaledX * lightDirX + (long)currentTransformed.scaledY * lightDirY + (long)currentTransformed.scaledZ * lightDirZ >> 14);
                        diffuse = 2 * (diffuse < 0 ? 0 : (diffuse > 16383 ? 16383 : diffuse));
                        int brightness = 3 * (diffuse >> 9) + 64;
                        int reflectX = (int)((long)diffuse * currentTransformed.scaledX + 8192L >> 14) - lightDirX;
                        int reflectY = (int)((long)diffuse * currentTransformed.scaledY + 8192L >> 14) - lightDirY;
                        int reflectZ = (int)((long)diffuse * currentTransformed.scaledZ + 8192L >> 14) - lightDirZ;
                        int specular = (int)((long)reflectX * viewDirX + (long)reflectY * viewDirY + (long)reflectZ * viewDirZ >> 14);
                        int highlight = FixedMath2.specularTerm(specular < 0 ? 0 : (specular > 16383 ? 16383 : specular));
                        int shade = brightness * (65280 - highlight) >> 16;
                        pixelBuffer[pixel] = alpha + ((red * shade + highlight & 65280) << 8) + (green * shade + highlight & 65280) + (blue * shade + highlight >> 8);
                    }

                    for (; pixel >= rowBase; --pixel) {
                        pixelBuffer[pixel] = 0;
                    }
                }
            }
        }

        // The box is stored as x, y, size + 2, size + 3, with flag 1 in slot 4. paint clips to it,
        // and placeActor and drawCentered may clear the flag.
        if (this.perspective) {
            FixedMath2.actorBounds[region][0] = screenX;
            FixedMath2.actorBounds[region][1] = screenY;
            FixedMath2.actorBounds[region][2] = size + 2;
            FixedMath2.actorBounds[region][3] = size + 3;
            FixedMath2.actorBounds[region][4] = 1;
        }

        // The buffer is blitted even when shading was skipped, so a cached sprite is still drawn
        // every call.
        FixedMath2.drawRGB(g, pixelBuffer, 0, size, screenX, screenY, size, size, true, true, 0, -1, true);
    }
}
