/**
 * One class serves every kind. The constructor links an actor into the static list chosen by kind:
 * 1 firstUnit, 2 pocketList, 8 segmentList, 16 jawList, 128 sentinelSmall, 1024 blockList. Kinds
 * 512 and 2048 join no list. Lists are singly linked through nextInList, newest first. Arithmetic
 * is Q14 fixed point: 16384 stands for 1, and (x * y + 8192) >> 14 is a product rounded to
 * nearest. For moving actors, velocity is a direction and speedScale its length.
 */
final class Actor {
    private static int pocketFloor = Tuning.restDist;
    int type;
    int kind;
    Actor linked;
    boolean removed;
    int screenX;
    int screenY;
    int posX;
    int posY;
    private int velX;
    private int velY;
    private int sinkSpeed;
    public boolean returning;
    int state;
    int speedScale;
    private static int fixedOne = 4096;
    private static int fixedHalf = 8192;
    private static int oneThird = 5461;
    private static int sinkAccel = 2457600;
    private static int stopThreshold = 245760;
    int power;
    boolean armed;
    boolean wasTouched;
    boolean destroyed;
    private static int spacing = 262144 - Tuning.radius;
    boolean dirty;
    /**
     * Displacement planned for the current step, rebuilt by integrate and used up by applyDrag.
     */
    int[] impulse;
    /**
     * Extra push that fades under Tuning.frictionK in applyDrag and is blended into velocity.
     */
    int[] pendingImpulse;
    Actor nextInList;
    Actor pairedCopy;
    Actor target;
    int energy;
    int timer;
    int maxTimer;
    int phase;
    int[] pathPoints;
    int[] bounds;
    int[] normal;
    private Actor homeTarget;
    private int listIndex;
    boolean active = true;
    boolean doomed;
    Quaternion orientation;
    int[] velocity;
    int maxSpeed;
    int height;
    boolean marked;
    static int collisionMask;
    static Actor firstUnit;
    SpriteAnimator animator;
    static Actor firstCopy;
    static Actor segmentList;
    private static Actor jawList;
    static Actor pocketList;
    static Actor blockList;
    private static Actor sentinelSmall = new Actor(128);
    private static Actor sentinelLarge = new Actor(256);
    static Actor bestFrom;
    static Actor bestTo;
    /**
     * Segments for findCollision: pathPoints and bounds are the ends and normal the unit normal. Every
     * entry whose mask bit is set is dereferenced, so all must be filled before a scan.
     */
    static Actor[] segments = new Actor[24];
    static Actor[] emptyA = new Actor[0];
    static Actor[] emptyB = new Actor[0];
    static Actor[] jawPoints = new Actor[12];
    boolean needsUpdate;
    boolean hasMoved;
    private boolean frozen;
    private static int mask;
    /**
     * Pending contacts sorted by time; queueSize counts the valid entries, at most 7.
     */
    private static int[] timeQueue = new int[7];
    private static Actor[][] pairQueue = new Actor[7][2];
    private static int pendingMask;
    private static int queueSize;
    private static int skipCounter;
    public int xOffset;
    public int yOffset;
    public int count;
    int initialKind;
    /**
     * Sprite size in Q14 pixels, set by Renderer3D when it projects the actor.
     */
    int screenZ;
    boolean hidden;
    int linkIndex;
    static Actor[] actors;

    /**
     * Builds the paired copy of a unit, and null arrays stay null. pairedCopy, nextInList,
     * homeTarget and type are not taken over. A copy's pairedCopy is therefore always null,
     * which integrate uses to tell copies from units.
     */
    private Actor(Actor d) {
        state = d.state;
        phase = d.phase;
        screenX = d.screenX;
        screenY = d.screenY;
        linked = d.linked;
        removed = d.removed;
        if (d.orientation != null)
            orientation = new Quaternion(d.orientation);
        listIndex = d.listIndex;
        kind = d.kind;
        posX = d.posX;
        posY = d.posY;
        destroyed = d.destroyed;
        timer = d.timer;
        maxTimer = d.maxTimer;
        energy = d.energy;
        target = d.target;
        frozen = d.frozen;
        power = d.power;
        armed = d.armed;
        wasTouched = d.wasTouched;
        speedScale = d.speedScale;
        if (d.velocity != null)
            velocity = FixedMath.copyVector(d.velocity);
        if (d.impulse != null)
            impulse = FixedMath.copyVector(d.impulse);
        if (d.pendingImpulse != null)
            pendingImpulse = FixedMath.copyVector(d.pendingImpulse);
        if (d.pathPoints != null)
            pathPoints = FixedMath.copyVector(d.pathPoints);
        if (d.bounds != null)
            bounds = FixedMath.copyVector(d.bounds);
        if (d.normal != null)
            normal = FixedMath.copyVector(d.normal);
    }

    Actor(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                this.orientation = Quaternion.random();
                this.velocity = FixedMath.newVector(0, 0);
                this.impulse = new int[2];
                this.pendingImpulse = new int[2];
                this.pathPoints = new int[2];
                this.bounds = new int[2];
                // listIndex counts up in creation order while firstUnit is the newest, so the list
                // runs from the highest index down to 0.
                if (firstUnit != null)
                    this.listIndex = firstUnit.listIndex + 1;
                else
                    this.listIndex = 0;
                this.nextInList = firstUnit;
                firstUnit = this;
                // The copy is taken after the arrays above are filled, because snapshotState
                // writes into the copy's velocity, impulse and pendingImpulse without allocating
                // them.
                this.pairedCopy = new Actor(this);
                this.pairedCopy.nextInList = firstCopy;
                firstCopy = this.pairedCopy;
                this.maxSpeed = 1605632;
                this.height = -Tuning.radius;
                break;
            case 2:
                this.pathPoints = new int[2];
                this.nextInList = pocketList;
                pocketList = this;
                break;
            case 8:
                this.pathPoints = new int[2];
                this.bounds = new int[2];
                this.normal = new int[2];
                this.velocity = FixedMath.newVector(0, 0);
                this.nextInList = segmentList;
                segmentList = this;
                break;
            case 16:
                this.nextInList = jawList;
                jawList = this;
                break;
            case 128:
                this.nextInList = sentinelSmall;
                sentinelSmall = this;
                break;
            case 512:
                this.pathPoints = new int[2];
                this.bounds = new int[2];
                break;
            case 1024:
                this.posX = 0;
                this.posY = 0;
                this.nextInList = blockList;
                blockList = this;
                break;
            case 2048:
                this.pathPoints = new int[2];
                break;
        }
        // initialKind has not been assigned yet, so every actor starts at type 0.
        type = initialKind;
    }

    public final void update() {
        if (this.kind == 1) {
            motion: {
                if (this.timer > 0 && this == FixedMath2.cueBall) {
                    if (phase == 1)
                        phase = 2;
                    // With timer 1500 and maxTimer 500 from pickHomeTarget, state is 28 while
                    // timer is in 501..1000 and 27 otherwise.
                    if (this.timer <= maxTimer << 1 && this.timer > maxTimer)
                        state = 28;
                    else
                        state = 27;
                } else if (destroyed) {
                    // A captured unit (see captureBy) moves relative to target, driven by velX,
                    // velY, sinkSpeed, height and returning. Under slowMotion it is removed at
                    // once instead.
                    if (!this.removed && !this.doomed) {
                        if (FixedMath2.slowMotion) {
                            this.removed = true;
                        } else {
                            int frameMs = FixedMath2.deltaTime;
                            if (frameMs > 120)
                                frameMs = 120;
                            // frameMs is capped at 120, so dt is at most 120 * 16384 / 1000 = 1966.
                            int dt = frameMs * 16384 / 1000;
                            int offX = this.posX - this.target.posX;
                            int offY = this.posY - this.target.posY;
                            int dist = FixedMath2.hypot(offX, offY);
                            // rimReach is the rim radius used by every boundary test in this block.
                            int rimReach = 294912 - Tuning.radius;
                            int toCentreX = 4358144 - this.target.posX;
                            int toCentreY = -6553600 - this.target.posY;
                            int centreDist = FixedMath2.hypot(toCentreX, toCentreY);
                            // (dirX, dirY) is the Q14 unit direction from target toward the point
                            // (4358144, -6553600). ((x << 15) / y + 1) >> 1 divides with rounding;
                            // for example, x = 3·16384 and y = 5·16384 give 9830, which is 0.6.
                            int dirX = (int) (((long) toCentreX << 14 << 1) / centreDist + 1L) >> 1;
                            int dirY = (int) (((long) toCentreY << 14 << 1) / centreDist + 1L) >> 1;
                            // Only pockets[2] and pockets[3] keep the exact direction. For other
                            // targets each component becomes a value below 16384 with the same
                            // sign, so the vector is no longer unit length.
                            int sidePocket = this.target != FixedMath2.pockets[2] && this.target != FixedMath2.pockets[3] ? 0 : 1;
                            if (sidePocket == 0) {
                                dirX = FixedMath.randomBelow(32768) / 2 * (dirX >= 0 ? 1 : -1);
                                dirY = FixedMath.randomBelow(32768) / 2 * (dirY >= 0 ? 1 : -1);
                            }
                            // Beyond the rim with a negative height, the actor is pulled
                            // toward the target. The pull acts only inside 294912 of the centre,
                            // because inside is clamped at 0.
                            if (this.height < 0 && dist > rimReach) {
                                int outX = (int) (((long) offX << 14 << 1) / dist + 1L) >> 1;
                                int outY = (int) (((long) offY << 14 << 1) / dist + 1L) >> 1;
                                int inside = 294912 - dist;
                                if (inside < 0)
                                    inside = 0;
                                int pull = (int) ((long) inside * 2457600L + 8192L >> 14);
                                int pullScale = -((int) (((long) pull << 14 << 1) / Tuning.radius + 1L) >> 1);
                                this.velX += (int) ((long) (int) ((long) outX * pullScale + 8192L >> 14) * dt + 8192L >> 14);
                                this.velY += (int) ((long) (int) ((long) outY * pullScale + 8192L >> 14) * dt + 8192L >> 14);
                            } else {
                                // Leaving the motion block skips the write-back of posX and posY,
                                // but the screen projection still runs.
                                if (!this.returning && dist > 294912 + 4 * Tuning.radius) {
                                    this.removed = true;
                                    break motion;
                                }
                                if (this.returning)
                                    this.sinkSpeed += (int) ((long) sinkAccel * dt + 8192L >> 14);
                            }
                            // relX and relY carry the offset from target through the sub-steps; the
                            // position is written once after the loop.
                            int relX = offX;
                            int relY = offY;
                            int rimReachSq = (int) ((long) rimReach * rimReach + 8192L >> 14);
                            int elapsed = 0;
                            // Sub-steps split the frame at rim crossings and where height
                            // would reach pocketFloor. slice is always positive (a positive root or
                            // the remaining dt - elapsed), so the loop ends.
                            while (elapsed < dt) {
                                int slice;
                                int reflect = 0;
                                int bounce = 0;
                                if (this.returning) {
                                    // time until the orbit leaves the inner radius
                                    long qa = ((long) this.velX * this.velX + 8192L >> 14)
                                            + ((long) this.velY * this.velY + 8192L >> 14);
                                    long qb = ((long) relX * this.velX + 8192L >> 14)
                                            + ((long) relY * this.velY + 8192L >> 14);
                                    long qc = ((long) relX * relX + 8192L >> 14) + ((long) relY * relY + 8192L >> 14) - rimReachSq;
                                    long disc = (qb * qb + 8192L >> 14) - (qa * qc + 8192L >> 14);
                                    // No real root or zero speed means no crossing this frame, so
                                    // the rest of the frame is taken.
                                    if (disc >= 0L && qa != 0L) {
                                        int rootA = (int) (((-qb - FixedMath2.isqrt(disc)) << 14 << 1) / qa + 1L >> 1);
                                        int rootB = (int) (((-qb + FixedMath2.isqrt(disc)) << 14 << 1) / qa + 1L >> 1);
                                        // The earliest positive root inside the remaining time is
                                        // taken, and reflect triggers the rim reflection after the
                                        // sub-step.
                                        if (rootA > 0 && rootA <= dt - elapsed) {
                                            if (rootB < rootA && rootB > 0)
                                                slice = rootB;
                                            else
                                                slice = rootA;
                                            reflect = 1;
                                        } else if (rootB > 0 && rootB <= dt - elapsed) {
                                            slice = rootB;
                                            reflect = 1;
                                        } else {
                                            slice = dt - elapsed;
                                        }
                                    } else {
                                        slice = dt - elapsed;
                                    }
                                    // This is the time for height to reach pocketFloor at the
                                    // current sinkSpeed. If it comes first, the sub-step ends there
                                    // and bounce triggers the bounce instead of the reflection. A
                                    // zero time ends the return at once.
                                    if (this.sinkSpeed > 0) {
                                        int toFloor = pocketFloor - this.height;
                                        int floorTime = (int) (((long) toFloor << 14 << 1) / this.sinkSpeed + 1L) >> 1;
                                        if (floorTime < slice && floorTime > 0) {
                                            slice = floorTime;
                                            reflect = 0;
                                            bounce = 1;
                                        } else if (floorTime == slice) {
                                            bounce = 1;
                                        } else if (floorTime == 0) {
                                            this.returning = false;
                                            this.sinkSpeed = 0;
                                            this.height = pocketFloor;
                                        }
                                    }
                                } else {
                                    slice = dt - elapsed;
                                }
                                relX = relX + (int) ((long) slice * this.velX + 8192L >> 14);
                                relY = relY + (int) ((long) slice * this.velY + 8192L >> 14);
                                int relDist = FixedMath2.hypot(relX, relY);
                                int axisX = -(int) ((long) slice * this.velX + 8192L >> 14);
                                int axisY = (int) ((long) slice * this.velY + 8192L >> 14);
                                int stepLen = FixedMath2.hypot(axisX, axisY);
                                // Rolls the ball. The axis is the step with x negated, made unit
                                // length with the reciprocal 2^29 / stepLen; for stepLen = 32768 the
                                // reciprocal is 8192 (0.5). The angle grows linearly with the step
                                // length.
                                if (stepLen > 0) {
                                    int invLen = (int) (536870912L / stepLen + 1L) >> 1;
                                    axisX = (int) ((long) axisX * invLen + 8192L >> 14);
                                    axisY = (int) ((long) axisY * invLen + 8192L >> 14);
                                    int angle = (int) ((long) stepLen * 16384 * 2L / 875007L + 1L) >> 1;
                                    Quaternion q = Quaternion.fromAxisAngle(axisX, axisY, 0, -angle);
                                    q.normalize();
                                    this.orientation.multiplyInPlace(q);
                                }
                                // In free flight there is constant acceleration along (dirX, dirY),
                                // scaled by 614400.
                                if (!this.returning) {
                                    this.velX = this.velX
                                            + (int) ((long) slice * (int) ((long) dirX * 614400L + 8192L >> 14) + 8192L >> 14);
                                    this.velY = this.velY
                                            + (int) ((long) slice * (int) ((long) dirY * 614400L + 8192L >> 14) + 8192L >> 14);
                                    // Outside the rim, moving back against (dirX, dirY) sets up the
                                    // rim reflection. Otherwise a sideways offset beyond rimReach
                                    // mirrors the velocity component across (dirX, dirY).
                                    if (relDist > rimReach) {
                                        int outward = (int) ((long) this.velX * dirX + 8192L >> 14);
                                        outward += (int) ((long) this.velY * dirY + 8192L >> 14);
                                        if (outward < 0) {
                                            reflect = 1;
                                        } else {
                                            int sideways = (int) ((long) dirX * relY + 8192L >> 14)
                                                    - (int) ((long) dirY * relX + 8192L >> 14);
                                            if (Math.abs(sideways) > rimReach) {
                                                int acrossSpeed = -(int) ((long) dirX * this.velY + 8192L >> 14)
                                                        + (int) ((long) dirY * this.velX + 8192L >> 14);
                                                this.velX = this.velX - 2 * (int) ((long) acrossSpeed * dirY + 8192L >> 14);
                                                this.velY = this.velY + 2 * (int) ((long) acrossSpeed * dirX + 8192L >> 14);
                                            }
                                        }
                                    }
                                } else {
                                    // Returning and outside the rim, the offset is pulled back
                                    // into the allowed region. The jump is added to velocity
                                    // divided by dt, which is positive because the loop ran.
                                    if (relDist > rimReach) {
                                        int clamped = 0;
                                        if (this.height < 0) {
                                            int along = (int) ((long) relX * dirX + 8192L >> 14)
                                                    + (int) ((long) relY * dirY + 8192L >> 14);
                                            if (sidePocket != 0) {
                                                if (along < 0) {
                                                    // Behind the target along (dirX, dirY), the
                                                    // offset is snapped radially onto the rim at
                                                    // distance rimReach.
                                                    int scaledX = (int) ((long) relX * rimReach + 8192L >> 14);
                                                    int snapX = (int) (((long) scaledX << 14 << 1) / relDist + 1L) >> 1;
                                                    int scaledY = (int) ((long) relY * rimReach + 8192L >> 14);
                                                    int snapY = (int) (((long) scaledY << 14 << 1) / relDist + 1L) >> 1;
                                                    this.velX = this.velX + ((int) (((long) (snapX - relX) << 14 << 1) / dt + 1L) >> 1);
                                                    this.velY = this.velY + ((int) (((long) (snapY - relY) << 14 << 1) / dt + 1L) >> 1);
                                                    relX = snapX;
                                                    relY = snapY;
                                                } else {
                                                    int across = (int) ((long) relX * dirY + 8192L >> 14)
                                                            - (int) ((long) relY * dirX + 8192L >> 14);
                                                    // For pockets[2] and pockets[3] the sideways limit
                                                    // is rimReach plus a slack equal to along less a
                                                    // random amount below Tuning.radius. Only velY and
                                                    // relY are corrected.
                                                    int slack = along + (int) ((long) Tuning.radius
                                                            * (FixedMath.randomBelow(32768) - 32768) + 8192L >> 14);
                                                    if (across > rimReach + slack) {
                                                        int edge = (int) ((long) (rimReach + slack) * -dirX + 8192L >> 14);
                                                        this.velY = this.velY + ((int) (((long) (edge - relY) << 14 << 1) / dt + 1L) >> 1);
                                                        relY = edge;
                                                        clamped = 1;
                                                    } else if (across < -rimReach - slack) {
                                                        int edge = (int) ((long) (-rimReach - slack) * -dirX + 8192L >> 14);
                                                        this.velY = this.velY + ((int) (((long) (edge - relY) << 14 << 1) / dt + 1L) >> 1);
                                                        relY = edge;
                                                        clamped = 1;
                                                    }
                                                }
                                            } else if (along < 0) {
                                                int scaledX = (int) ((long) relX * rimReach + 8192L >> 14);
                                                int snapX = (int) (((long) scaledX << 14 << 1) / relDist + 1L) >> 1;
                                                int scaledY = (int) ((long) relY * rimReach + 8192L >> 14);
                                                int snapY = (int) (((long) scaledY << 14 << 1) / relDist + 1L) >> 1;
                                                this.velX = this.velX + ((int) (((long) (snapX - relX) << 14 << 1) / dt + 1L) >> 1);
                                                this.velY = this.velY + ((int) (((long) (snapY - relY) << 14 << 1) / dt + 1L) >> 1);
                                                relX = snapX;
                                                relY = snapY;
                                            } else {
                                                int across = (int) ((long) relX * dirY + 8192L >> 14)
                                                        - (int) ((long) relY * dirX + 8192L >> 14);
                                                // For other targets the sideways offset is clamped
                                                // to ±spacing by moving back along the normal of
                                                // (dirX, dirY).
                                                if (across > spacing) {
                                                    int over = across - spacing;
                                                    int pushedX = relX - (int) ((long) over * dirY + 8192L >> 14);
                                                    int pushedY = relY + (int) ((long) over * dirX + 8192L >> 14);
                                                    this.velX = this.velX + ((int) (((long) (pushedX - relX) << 14 << 1) / dt + 1L) >> 1);
                                                    this.velY = this.velY + ((int) (((long) (pushedY - relY) << 14 << 1) / dt + 1L) >> 1);
                                                    relX = pushedX;
                                                    relY = pushedY;
                                                } else if (across < -spacing) {
                                                    int over = -(spacing + across);
                                                    int pushedX = relX + (int) ((long) over * dirY + 8192L >> 14);
                                                    int pushedY = relY - (int) ((long) over * dirX + 8192L >> 14);
                                                    this.velX = this.velX + ((int) (((long) (pushedX - relX) << 14 << 1) / dt + 1L) >> 1);
                                                    this.velY = this.velY + ((int) (((long) (pushedY - relY) << 14 << 1) / dt + 1L) >> 1);
                                                    relX = pushedX;
                                                    relY = pushedY;
                                                }
                                            }
                                            // Without a clamp in this sub-step, sinkSpeed steers
                                            // height toward a random negative depth. That
                                            // depth is bounded by Tuning.maxLen less the square of
                                            // the distance inside 294912. rate is the rate that
                                            // reaches it in exactly slice.
                                            if (clamped == 0) {
                                                int insideRim = 294912 - relDist;
                                                int maxDepth = Tuning.maxLen;
                                                maxDepth = maxDepth - (int) ((long) insideRim * insideRim + 8192L >> 14);
                                                if (maxDepth < 0)
                                                    maxDepth = 0;
                                                int depthLeft = -FixedMath.randomBelow(maxDepth) - this.height;
                                                int rate = (int) (((long) depthLeft << 14 << 1) / slice + 1L) >> 1;
                                                if (rate < 0) {
                                                    this.sinkSpeed = 0;
                                                } else {
                                                    // sinkSpeed grows by sinkAccel per unit time,
                                                    // capped at rate so height does not pass the
                                                    // chosen depth within this sub-step.
                                                    int grown = this.sinkSpeed + (int) ((long) sinkAccel * slice + 8192L >> 14);
                                                    this.sinkSpeed = grown < rate ? grown : rate;
                                                }
                                            }
                                        }
                                        reflect = 1;
                                    }
                                    this.height += (int) ((long) slice * this.sinkSpeed + 8192L >> 14);
                                }
                                if (reflect != 0) {
                                    // reflect off the rim and halve the speed
                                    int invDist = (int) (536870912L / relDist + 1L) >> 1;
                                    int normX = (int) ((long) relX * invDist + 8192L >> 14);
                                    int normY = (int) ((long) relY * invDist + 8192L >> 14);
                                    int outSpeed = (int) ((long) this.velX * normX + 8192L >> 14);
                                    outSpeed += (int) ((long) this.velY * normY + 8192L >> 14);
                                    // Only outward motion is reflected, and the result is halved:
                                    // (x << 13) with Q14 rounding is x / 2, so 16384 becomes 8192.
                                    if (outSpeed > 0) {
                                        int nx = this.velX - 2 * (int) ((long) outSpeed * normX + 8192L >> 14);
                                        this.velX = (int) (((long) nx << 13) + 8192L >> 14);
                                        int ny = this.velY - 2 * (int) ((long) outSpeed * normY + 8192L >> 14);
                                        this.velY = (int) (((long) ny << 13) + 8192L >> 14);
                                    }
                                }
                                // When height reaches pocketFloor, velocity gets a kick of about
                                // sinkSpeed / 12 along (dirX, dirY) (a third, then << 12 >> 14 quarters
                                // it). sinkSpeed reverses at a third of its size, and the return
                                // ends once it falls below stopThreshold.
                                if (bounce != 0) {
                                    int kick = (int) (((long) (int) ((long) this.sinkSpeed * oneThird + 8192L >> 14) << 12)
                                            + 8192L >> 14);
                                    this.velX += (int) ((long) kick * dirX + 8192L >> 14);
                                    this.velY += (int) ((long) kick * dirY + 8192L >> 14);
                                    this.sinkSpeed = -(int) ((long) this.sinkSpeed * oneThird + 8192L >> 14);
                                    // relDist is reused as a scratch absolute value; it is set again at
                                    // the next sub-step.
                                    if ((relDist = this.sinkSpeed) < 0)
                                        relDist = -relDist;
                                    if (relDist < stopThreshold) {
                                        this.sinkSpeed = 0;
                                        this.height = pocketFloor;
                                        this.returning = false;
                                    }
                                }
                                elapsed += slice;
                            }
                            // The offset is applied to the target's current position, so the unit
                            // follows a moving target.
                            this.posX = this.target.posX + relX;
                            this.posY = this.target.posY + relY;
                        }
                    }
                } else if (this.speedScale == 0 && pendingImpulse[0] == 0 && pendingImpulse[1] == 0) {
                    // An idle unit takes state 5, or a random state from 5 to 8 when type is
                    // above 8. The cue ball is forced back to 5, and any movement or pending push
                    // resets the state to 0.
                    if (state == 0) {
                        if (this.type > 8)
                            state = (FixedMath.nextRandom() & 3) + 5;
                        else
                            state = 5;
                    } else if (this == FixedMath2.cueBall && state != 5) {
                        state = 5;
                    }
                } else if (state != 0) {
                    state = 0;
                }
            }
            // World to screen, with y flipped and shifted by FixedMath2.horizonOffset. Each product is
            // rounded twice, in Q14 and then to whole pixels; posX 0 gives screenY 37 (-62 + 99).
            // The inverse in the depth-66 branch has to stay in step with this.
            this.screenX = (int) ((long) -this.posY * 6512L + 8192L >> 14);
            this.screenX = 8192 + this.screenX >> 14;
            this.screenX = 320 - (this.screenX - FixedMath2.horizonOffset) - 1;
            this.screenY = (int) ((long) this.posX * 6512L + 8192L >> 14);
            this.screenY = 8192 + this.screenY >> 14;
            this.screenY = this.screenY - 62 + 99;
            return;
        } else {
            if (this.type == 27) {
                this.screenX = (int) ((long) -this.posY * 6512L + 8192L >> 14);
                this.screenX = 8192 + this.screenX >> 14;
                this.screenX = 320 - (this.screenX - FixedMath2.horizonOffset) - 1;
                this.screenY = (int) ((long) this.posX * 6512L + 8192L >> 14);
                this.screenY = 8192 + this.screenY >> 14;
                this.screenY = this.screenY - 62 + 99;
                return;
            }
            if (this.type == 25) {
                this.screenX = (int) ((long) -this.posY * 6512L + 8192L >> 14);
                this.screenX = 8192 + this.screenX >> 14;
                this.screenX = 320 - (this.screenX - FixedMath2.horizonOffset) - 1;
                this.screenY = (int) ((long) this.posX * 6512L + 8192L >> 14);
                this.screenY = 8192 + this.screenY >> 14;
                this.screenY = this.screenY - 62 + 99;
                return;
            }
            if (this.type == 66) {
                if (state == 0) {
                    int focusX = (int) ((long) -FixedMath2.focus.posY * 6512L + 8192L >> 14);
                    focusX = 8192 + focusX >> 14;
                    focusX = 320 - (focusX - FixedMath2.horizonOffset) - 1;
                    // Moves a third of the remaining screen distance per update. Integer division
                    // stops below 3 pixels: 10, 7, 5, 4, 3, 2, then the step is 0, it snaps onto
                    // focus and goes to state 1.
                    int stepX = (focusX - this.screenX) / 3;
                    int focusY = (int) ((long) FixedMath2.focus.posX * 6512L + 8192L >> 14);
                    focusY = 8192 + focusY >> 14;
                    focusY = focusY - 62 + 99;
                    int stepY = (focusY - this.screenY) / 3;
                    this.screenX = this.screenX + stepX;
                    this.screenY = this.screenY + stepY;
                    if (stepX == 0 && stepY == 0) {
                        focusX = (int) ((long) -FixedMath2.focus.posY * 6512L + 8192L >> 14);
                        focusX = 8192 + focusX >> 14;
                        focusX = 320 - (focusX - FixedMath2.horizonOffset) - 1;
                        this.screenX = focusX;
                        focusY = (int) ((long) FixedMath2.focus.posX * 6512L + 8192L >> 14);
                        focusY = 8192 + focusY >> 14;
                        this.screenY = focusY - 62 + 99;
                        state = 1;
                    }
                } else if (state == 1) {
                    if (!FixedMath2.focusArrived) {
                        int focusX = (int) ((long) -FixedMath2.focus.posY * 6512L + 8192L >> 14);
                        focusX = 8192 + focusX >> 14;
                        focusX = 320 - (focusX - FixedMath2.horizonOffset) - 1;
                        int stepX = (focusX - this.screenX) / 3;
                        int focusY = (int) ((long) FixedMath2.focus.posX * 6512L + 8192L >> 14);
                        focusY = 8192 + focusY >> 14;
                        focusY = focusY - 62 + 99;
                        int stepY = (focusY - this.screenY) / 3;
                        // Moves FixedMath2.focus by the eased screen step, mapped back to world units
                        // through ProjectionConstants.focalScale.
                        FixedMath2.focus.setPos(
                                (int) ((long) ProjectionConstants.focalScale
                                        * (FixedMath2.focus.screenY + stepY + 62 - 99 << 14) + 8192L >> 14),
                                (int) ((long) ProjectionConstants.focalScale
                                        * (FixedMath2.focus.screenX + stepX - 320 - FixedMath2.horizonOffset + 1 << 14) + 8192L >> 14));
                        if (FixedMath2.focus != null) {
                            if (stepX == 0 && stepY == 0) {
                                int toPathX = FixedMath2.focus.pathPoints[0] - FixedMath2.focus.posX;
                                int toPathY = FixedMath2.focus.pathPoints[1] - FixedMath2.focus.posY;
                                int pathDist = FixedMath2.hypot(toPathX, toPathY);
                                // Once the easing has settled, focus walks toward its pathPoints
                                // by 32768 per unit of deltaTime. It snaps there when within one
                                // step and sets FixedMath2.focusArrived.
                                int walk = 32768 * FixedMath2.deltaTime;
                                if (pathDist <= walk) {
                                    FixedMath2.focus.setPos(FixedMath2.focus.pathPoints[0], FixedMath2.focus.pathPoints[1]);
                                    FixedMath2.focusArrived = true;
                                } else {
                                    int walkScale = (int) (((long) walk << 14 << 1) / pathDist + 1L) >> 1;
                                    FixedMath2.focus.moveBy((int) ((long) toPathX * walkScale + 8192L >> 14),
                                            (int) ((long) toPathY * walkScale + 8192L >> 14));
                                }
                            }
                            focusX = (int) ((long) -FixedMath2.focus.posY * 6512L + 8192L >> 14);
                            focusX = 8192 + focusX >> 14;
                            focusX = 320 - (focusX - FixedMath2.horizonOffset) - 1;
                            this.screenX = focusX;
                            focusY = (int) ((long) FixedMath2.focus.posX * 6512L + 8192L >> 14);
                            focusY = 8192 + focusY >> 14;
                            this.screenY = focusY - 62 + 99;
                        }
                    } else {
                        int focusX = (int) ((long) -FixedMath2.focus.posY * 6512L + 8192L >> 14);
                        focusX = 8192 + focusX >> 14;
                        focusX = 320 - (focusX - FixedMath2.horizonOffset) - 1;
                        this.screenX = focusX;
                        int focusY = (int) ((long) FixedMath2.focus.posX * 6512L + 8192L >> 14);
                        focusY = 8192 + focusY >> 14;
                        this.screenY = focusY - 62 + 99;
                    }
                }
                return;
            }
            // State machine on FixedMath2.cueDistance. State 3 grows it, 4 shrinks it down to
            // Tuning.radius and 5 sets it from shotPower. 8 shrinks it and hands over to 9, which grows it to
            // the cap and holds there for timer before switching to 4. 10 applies stepAmount once
            // and parks in 11.
            if (this.kind == 512) {
                int amount;
                switch (state) {
                    case 3:
                        FixedMath2.cueDistance += 49152;
                        break;

                    case 4:
                        amount = (int) ((long) (FixedMath2.shotPower * 20 + Tuning.baseMul) * 24576L + 8192L >> 14);
                        FixedMath2.cueDistance -= amount * FixedMath2.deltaTime / 150;
                        if (FixedMath2.cueDistance < Tuning.radius)
                            FixedMath2.cueDistance = Tuning.radius;
                        break;

                    case 5:
                        FixedMath2.cueDistance = 20 * FixedMath2.shotPower + Tuning.baseMul;
                        break;

                    case 8:
                        amount = Tuning.accel * FixedMath2.deltaTime / 1000;
                        FixedMath2.cueDistance -= amount;
                        if (FixedMath2.cueDistance < Tuning.radius) {
                            FixedMath2.cueDistance = Tuning.radius;
                            state = 9;
                        }
                        break;

                    case 9:
                        amount = Tuning.accel * FixedMath2.deltaTime / 1000;
                        FixedMath2.cueDistance += amount;
                        // The cap is (shotPower · 20 + Tuning.baseMul) times 1.5 (24576 in Q14),
                        // the same value state 4 scrolls cueX.
                        if (FixedMath2.cueDistance >= (int) ((long) (FixedMath2.shotPower * 20 + Tuning.baseMul) * 24576L + 8192L >> 14)) {
                            // System.gc runs only on a frame where timer is exactly 350 before the
                            // decrement.
                            if (this.timer == 350)
                                System.gc();
                            this.timer -= FixedMath2.deltaTime;
                            FixedMath2.cueDistance = (int) ((long) (FixedMath2.shotPower * 20 + Tuning.baseMul) * 24576L + 8192L >> 14);
                            if (this.timer <= 0)
                                state = 4;
                        }
                        break;

                    case 10:
                        FixedMath2.accumA -= FixedMath2.stepAmount;
                        FixedMath2.accumB = 0;
                        state = 11;
                        break;
                }
                // Placed at distance cueDistance from the cue ball, opposite the direction built from
                // the two FixedMath2.sin values. States 10 and 11 leave the screen position as
                // it was.
                if (state != 10 && state != 11) {
                    int ax = FixedMath2.sin(FixedMath2.aimAngle);
                    int ay = FixedMath2.sin(FixedMath2.angleTarget - FixedMath2.aimAngle);
                    int toCue[] = FixedMath.newVector(ax, ay);
                    FixedMath.normalize(toCue);
                    FixedMath.scaleVector(toCue, -FixedMath2.cueDistance);
                    int cueX = -(FixedMath2.cueBall.posY + toCue[1]);
                    cueX = (int) ((long) cueX * 6512L + 8192L >> 14);
                    cueX = 8192 + cueX >> 14;
                    cueX = 320 - (cueX - FixedMath2.horizonOffset) - 1;
                    int cueY = FixedMath2.cueBall.posX + toCue[0];
                    cueY = (int) ((long) cueY * 6512L + 8192L >> 14);
                    cueY = 8192 + cueY >> 14;
                    cueY = cueY - 62 + 99;
                    this.screenX = cueX;
                    this.screenY = cueY;
                }
            }
        }
    }

    /**
     * Recursively releases everything reachable through nextInList, pairedCopy and target.
     * Releasing a list head frees the whole list, and releasing a captured unit also releases its
     * target and that target's tail. Recursion depth grows with list length. Afterwards the arrays
     * are null, so integrate, applyDrag and snapshotState would throw on this actor.
     */
    final void release() {
        if (this.nextInList != null) {
            this.nextInList.release();
            this.nextInList = null;
        }
        if (this.pairedCopy != null) {
            this.pairedCopy.release();
            this.pairedCopy = null;
        }
        this.animator = null;
        this.velocity = null;
        this.impulse = null;
        this.pendingImpulse = null;
        if (this.target != null) {
            this.target.release();
            this.target = null;
        }
        this.pathPoints = null;
        this.bounds = null;
        this.normal = null;
        this.orientation = null;
    }

    final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Sets impulse, the displacement for the next ticks, where velocity times speedScale is the
     * speed per 1024 ticks. For example, velocity (16384, 0), speedScale 1024000 and 64 ticks give
     * impulse (64000, 0). At the cap 7372800 the int product fits only up to 291 ticks. While
     * timer runs, speed is a third and the timer logic below also consumes time.
     */
    private void integrate(int ticks) {
        if (this.timer == 0) {
            this.impulse[0] = ((int) (this.velocity[0] * (long) this.speedScale >> 14)) * ticks >> 10;
            this.impulse[1] = ((int) (this.velocity[1] * (long) this.speedScale >> 14)) * ticks >> 10;
        } else {
            this.impulse[0] = ((int) (this.velocity[0] * (long) this.speedScale >> 14) / 3) * ticks >> 10;
            this.impulse[1] = ((int) (this.velocity[1] * (long) this.speedScale >> 14) / 3) * ticks >> 10;
            // A homing unit that reaches homeTarget within this step, or whose timer runs out, is
            // captured by it.
            if (this.homeTarget != null) {
                if (computeBlockTime(ticks, this, this.homeTarget) <= ticks) {
                    FixedMath2.recordPair(this, this.homeTarget);
                    captureBy(this, this.homeTarget);
                    this.destroyed = true;
                    this.timer = 0;
                    this.homeTarget = null;
                    return;
                }
            }
            // On expiry the unit stays on the timer (timer = 1) while it still overlaps a block or
            // another actor, and it retries next step.
            if (this.timer <= ticks) {
                if (this.homeTarget != null) {
                    FixedMath2.recordPair(this, this.homeTarget);
                    captureBy(this, this.homeTarget);
                    this.destroyed = true;
                    this.timer = 0;
                    this.homeTarget = null;
                    return;
                }
                boolean lands = true;
                for (Actor a = blockList; a != null; a = a.nextInList) {
                    if (computeCircleTime(0, this, a) == 1) {
                        lands = false;
                        this.timer = 1;
                        break;
                    }
                }
                // A copy is checked against the copy list and a unit against the unit list, so the
                // two sets never meet here.
                Actor a = firstUnit;
                if (this.pairedCopy == null)
                    a = firstCopy;
                for (; a != null; a = a.nextInList) {
                    if (this != a && predictCollision(0, this, a) == 0) {
                        lands = false;
                        this.timer = 1;
                        break;
                    }
                }
                if (lands) {
                    this.timer = 0;
                    this.maxTimer = 0;
                    if (!FixedMath2.paused)
                        FixedMath2.logEvent(17, 4);
                    this.target = null;
                    for (a = pocketList; a != null; a = a.nextInList)
                        if (computeBlockTime(this.timer, this, a) == 0) {
                            FixedMath2.recordPair(this, a);
                            captureBy(this, a);
                            this.destroyed = true;
                            break;
                        }
                    // Outside the play box (each edge moved in by Tuning.radius, y taken negated),
                    // the unit is taken out at once with sentinelSmall recorded as partner.
                    // Inside, it keeps half its speed and sentinelLarge is recorded.
                    if (!this.destroyed && (this.posX - Tuning.radius <= 2015232 || this.posX + Tuning.radius >= 6684672
                            || -this.posY - Tuning.radius <= 2015232 || -this.posY + Tuning.radius >= 11091968)) {
                        this.speedScale = 0;
                        FixedMath2.recordPair(FixedMath2.cueBall, sentinelSmall);
                        this.destroyed = true;
                        this.doomed = true;
                        this.removed = true;
                    } else if (!this.destroyed) {
                        FixedMath2.recordPair(FixedMath2.cueBall, sentinelLarge);
                        this.speedScale >>= 1;
                    }
                }
            } else
                this.timer -= ticks;
        }
        // Rolls the ball by this step, with the same axis and angle rule as the orbit code in
        // update.
        int axisX = -this.impulse[0];
        int axisY = this.impulse[1];
        int stepLen = FixedMath2.hypot(axisX, axisY);
        if (stepLen > 0) {
            int l = (int) (536870912L / stepLen + 1L) >> 1;
            axisX = (int) ((long) axisX * l + 8192L >> 14);
            axisY = (int) ((long) axisY * l + 8192L >> 14);
            l = (int) ((long) stepLen * 16384 * 2L / 875007L + 1L) >> 1;
            Quaternion q = Quaternion.fromAxisAngle(axisX, axisY, 0, -l);
            q.normalize();
            this.orientation.multiplyInPlace(q);
        }
    }

    /**
     * Moves by the impulse from the last integrate, so integrate for the same ticks must run
     * first.
     */
    private void applyDrag(int ticks) {
        posX += this.impulse[0];
        posY += this.impulse[1];
        // This equals ticks · 16, and ticks must stay below 131072 for the shift to fit in an int.
        ticks = ticks << 14 >> 10;
        // Drag applies only without a timer. Falling below FixedMath.ONE stops the actor outright.
        if (this.speedScale != 0 && this.timer == 0) {
            this.speedScale -= (int) ((long) Tuning.drag * ticks >> 14);
            if (this.speedScale < FixedMath.ONE) {
                this.speedScale = 0;
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }
        }
        if (this.pendingImpulse[0] != 0 || this.pendingImpulse[1] != 0) {
            int pushLen = FixedMath.vectorLength(this.pendingImpulse);
            if (pushLen != 0) {
                int slow[] = new int[2];
                slow[0] = -this.pendingImpulse[0];
                slow[1] = -this.pendingImpulse[1];
                FixedMath.divideVector(slow, pushLen);
                // Friction shortens pendingImpulse by frictionK · ticks along its own direction. A
                // longer step sets it to zero rather than reversing it.
                int friction = (int) ((long) Tuning.frictionK * ticks >> 14);
                FixedMath.scaleVector(slow, friction);
                if (friction <= pushLen)
                    FixedMath.addVector(this.pendingImpulse, slow);
                else {
                    this.pendingImpulse[0] = 0;
                    this.pendingImpulse[1] = 0;
                }
            } else {
                this.pendingImpulse[0] = 0;
                this.pendingImpulse[1] = 0;
            }
            int push[] = new int[2];
            push[0] = this.pendingImpulse[0];
            push[1] = this.pendingImpulse[1];
            FixedMath.scaleVector(push, ticks);
            // Blends direction times speed with pendingImpulse times ticks, then splits the result
            // back into direction and speedScale.
            FixedMath.scaleVector(this.velocity, this.speedScale);
            FixedMath.addVector(this.velocity, push);
            this.speedScale = FixedMath.vectorLength(this.velocity);
            if (this.speedScale != 0)
                FixedMath.divideVector(this.velocity, this.speedScale);
        }
    }

    static void stepAll(int ticks) {
        simulate(firstUnit, ticks);
    }

    private static void resetQueue() {
        pendingMask = -1;
        queueSize = 0;
        skipCounter = -1;
    }

    // Advances the list through the given ticks, resolving the earliest queued contact at each step.
    static void simulate(Actor head, int ticks) {
        // Each pass queues up to 7 contacts in time order and handles only the earliest. After
        // that, pendingMask limits the next scan to the actors that event touched.
        int remaining = ticks;
        resetQueue();
        do {
            if (remaining <= 0)
                break;
            findCollision(head, remaining, true, true, true);
            int nextTime = timeQueue[0];
            bestFrom = pairQueue[0][0];
            bestTo = pairQueue[0][1];
            // timeQueue[0] can be stale when the queue is empty, so the size test must come first.
            // With no contact inside remaining, every actor drifts the rest of the way and gets
            // its per-frame update, which ends the call.
            boolean advance = queueSize > 0 && nextTime <= remaining;
            for (Actor a = head; a != null; a = a.nextInList) {
                if (advance) {
                    // integrate must run before applyDrag, because it rebuilds impulse for exactly
                    // nextTime and applyDrag moves by that impulse. needsUpdate then makes the
                    // next scan rebuild impulse for the shorter remaining time. The scan counted
                    // all of remaining off a running timer (and cleared needsUpdate); it gets that
                    // back, as only nextTime passes here and the next scan counts the rest.
                    if (a.timer > 0 && !a.needsUpdate)
                        a.timer += remaining;
                    a.integrate(nextTime);
                    a.applyDrag(nextTime);
                } else {
                    a.applyDrag(remaining);
                    a.update();
                }
                a.needsUpdate = true;
            }

            if (!advance)
                break;
            FixedMath2.recordPair(bestFrom, bestTo);
            switch (bestTo.kind) {
                case 1:
                    resolveCollision(bestFrom, bestTo);
                    break;

                case 2:
                    captureBy(bestFrom, bestTo);
                    break;

                case 8:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 16:
                    dampen(bestFrom, bestTo);
                    break;

                case 32:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 64:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 1024:
                    repel(bestFrom, bestTo);
                    break;
            }
            // skipCounter is armed to 7 when insertEvent discards an event from a full queue.
            // After that many handled events the queue is dropped and the next scan covers every
            // pair again (pendingMask -1).
            if (skipCounter != -1 && --skipCounter == 0) {
                resetQueue();
                remaining -= nextTime;
                continue;
            }
            // Bits come from 1 << type, and Java uses only the low five bits of a shift
            // count, so depthLevels that agree mod 32 share a bit. Only a unit partner gets a bit
            // here.
            pendingMask = 1 << pairQueue[0][0].type;
            if (pairQueue[0][1].kind == 1)
                pendingMask |= 1 << pairQueue[0][1].type;
            Actor handledFrom = pairQueue[0][0];
            Actor handledTo = pairQueue[0][1];
            // drop the handled event and any queued event involving the same actors
            int j = 0;
            int size = queueSize;
            int i = 0;
            while (i < size) {
                j++;
                // An entry is dropped when its second actor is handledFrom, or when handledTo is a
                // unit and the entry names handledTo on either side. Kept entries shift down over
                // index 0, which also removes the handled event. Their times become relative to the
                // new start.
                while (j < size && (pairQueue[j][1] == handledFrom || handledTo.kind == 1
                        && (pairQueue[j][0] == handledTo || pairQueue[j][1] == handledTo))) {
                    j++;
                    queueSize--;
                }
                if (j != size) {
                    timeQueue[i] = timeQueue[j] - nextTime;
                    pairQueue[i][0] = pairQueue[j][0];
                    pairQueue[i][1] = pairQueue[j][1];
                    i++;
                    continue;
                }
                // Slots behind the last kept entry become 0x7fffffff so later inserts never sort
                // after a stale time.
                for (; i < size; i++)
                    timeQueue[i] = 0x7fffffff;
                break;
            }
            // This counts the handled event itself; the loop above already counted the dropped
            // ones.
            queueSize--;
            remaining -= nextTime;
        } while (true);
    }

    /**
     * Keeps timeQueue ascending with at most 7 entries. On a full queue a new event must be
     * earlier than the last one, which it then pushes out; otherwise it is discarded. An event
     * tied in time with a queued one goes after it.
     */
    private static void insertEvent(int time, Actor a, Actor b) {
        int i = queueSize - 1;
        if (queueSize == 7) {
            // Only the first overflow arms the countdown; later overflows do not restart it.
            if (skipCounter == -1)
                skipCounter = 7;
            if (time >= timeQueue[i])
                return;
            i--;
        }
        for (; i >= 0 && time < timeQueue[i]; i--) {
            timeQueue[i + 1] = timeQueue[i];
            pairQueue[i + 1][0] = pairQueue[i][0];
            pairQueue[i + 1][1] = pairQueue[i][1];
        }

        i++;
        timeQueue[i] = time;
        pairQueue[i][0] = a;
        pairQueue[i][1] = b;
        if (queueSize < 7)
            queueSize++;
    }

    // Finds the earliest contact time within ticks; with collectAll the contacts are queued instead.
    static int findCollision(Actor head, int ticks, boolean includeVel, boolean allowPockets, boolean collectAll) {
        // minTime, bestFrom and bestTo carry the best contact found so far. 0x7fffffff means none.
        int minTime = 0x7fffffff;
        // bit is shifted before use, so the first actor gets bit 2, the second bit 4, and so on.
        // The 31st gets the sign bit and later actors get 0.
        int bit = 1;
        for (Actor a = head; a != null; a = a.nextInList) {
            bit <<= 1;
            // integrate is not a pure query. Besides rebuilding impulse for ticks, it counts down
            // timer and can capture or take out the actor. needsUpdate keeps it to one call per
            // actor per pass.
            if (includeVel && a.needsUpdate) {
                a.integrate(ticks);
                a.needsUpdate = false;
            }
            // With collectAll each mover queues only its own earliest contact, pushed when the
            // scan moves on. The last mover's contact is pushed after the loop.
            if (collectAll && minTime != 0x7fffffff) {
                insertEvent(minTime, bestFrom, bestTo);
                minTime = 0x7fffffff;
            }
            // With pendingMask set, only actors whose depth bit is pending are rescanned as
            // movers. pendingMask -1 means all of them.
            if (collectAll && (pendingMask & 1 << a.type) == 0)
                continue;
            // collisionMask only ever gains bits here. It marks actors that move, run a timer, or
            // are destroyed but not yet removed.
            if (a.destroyed) {
                if (!a.removed)
                    collisionMask |= bit;
                continue;
            }
            if (a.timer > 0) {
                collisionMask |= bit;
                continue;
            }
            boolean moving = a.speedScale != 0 || a.pendingImpulse[0] != 0 || a.pendingImpulse[1] != 0;
            if (moving)
                collisionMask |= bit;
            // Swept box for this step, from the start position to start plus impulse on each axis.
            int xMaxA = a.impulse[0] <= 0 ? a.posX : a.posX + a.impulse[0];
            int xMinA = a.impulse[0] <= 0 ? a.posX + a.impulse[0] : a.posX;
            int yMaxA = a.impulse[1] <= 0 ? a.posY : a.posY + a.impulse[1];
            int yMinA = a.impulse[1] <= 0 ? a.posY + a.impulse[1] : a.posY;
            // A full scan pairs each actor only with those after it. A partial scan starts at head
            // so pending actors also meet earlier ones. The next test skips a pair of two pending
            // actors unless a has the higher type, so each such pair is tried once.
            for (Actor b = !collectAll || pendingMask == -1 ? a.nextInList : head; b != null; b = b.nextInList) {
                if (collectAll && pendingMask != -1 && a.type <= b.type
                        && (pendingMask & 1 << b.type) != 0)
                    continue;
                if (includeVel && b.needsUpdate) {
                    b.integrate(ticks);
                    b.needsUpdate = false;
                }
                if (b.destroyed || b == a || b.timer > 0)
                    continue;
                boolean otherMoving = b.speedScale != 0 || b.pendingImpulse[0] != 0 || b.pendingImpulse[1] != 0;
                // Two resting actors cannot meet within the step.
                if (!otherMoving && !moving)
                    continue;
                int xMaxB = b.impulse[0] <= 0 ? b.posX : b.posX + b.impulse[0];
                int xMinB = b.impulse[0] <= 0 ? b.posX + b.impulse[0] : b.posX;
                int yMaxB = b.impulse[1] <= 0 ? b.posY : b.posY + b.impulse[1];
                int yMinB = b.impulse[1] <= 0 ? b.posY + b.impulse[1] : b.posY;
                // Boxes are padded by Tuning.radius on each side. Disjoint boxes mean no contact,
                // so predictCollision is skipped.
                if (xMaxA + Tuning.radius < xMinB - Tuning.radius || xMaxB + Tuning.radius < xMinA - Tuning.radius
                        || yMaxA + Tuning.radius < yMinB - Tuning.radius || yMaxB + Tuning.radius < yMinA - Tuning.radius)
                    continue;
                int time = predictCollision(ticks, a, b);
                if (time >= 0x7fffffff)
                    continue;
                if (time < minTime) {
                    minTime = time;
                    bestFrom = a;
                    bestTo = b;
                }
                // Without collectAll a zero time cannot be beaten, so the search stops.
                if (minTime == 0 && !collectAll)
                    return minTime;
            }

            // Once no contact has been found here, allowPockets stays true for every later actor.
            // Static obstacles are tested only for actors that move.
            if (minTime == 0x7fffffff)
                allowPockets = true;
            if (!moving || !allowPockets)
                continue;
            // Only the leading run of pockets with type 25 is tried, because the scan stops
            // at the first other depth. This makes list order matter. The box uses 294912 instead
            // of Tuning.radius as the pocket's reach.
            for (Actor b = pocketList; b != null && b.type == 25; b = b.nextInList) {
                if (xMaxA + Tuning.radius < b.posX - 294912 || b.posX + 294912 < xMinA - Tuning.radius
                        || yMaxA + Tuning.radius < b.posY - 294912 || b.posY + 294912 < yMinA - Tuning.radius)
                    continue;
                int time = computeBlockTime(ticks, a, b);
                if (time >= 0x7fffffff)
                    continue;
                if (time < minTime) {
                    minTime = time;
                    bestFrom = a;
                    bestTo = b;
                }
                if (minTime == 0 && !collectAll)
                    return minTime;
            }

            // Same leading-run rule for blocks with type 27.
            for (Actor b = blockList; b != null && b.type == 27; b = b.nextInList) {
                int time = computeCircleTime(ticks, a, b);
                if (time >= 0x7fffffff)
                    continue;
                if (time < minTime) {
                    minTime = time;
                    bestFrom = a;
                    bestTo = b;
                }
                if (minTime == 0 && !collectAll)
                    return minTime;
            }

            // pick the wall pieces that can be reached given position and heading
            mask = 0x00FFFFFF;
            int edgeXMax = a.posX + Tuning.radius;
            int edgeXMin = a.posX - Tuning.radius;
            int edgeYMax = a.posY + Tuning.radius;
            int edgeYMin = a.posY - Tuning.radius;
            // Bits 12 to 23 stand for jawPoints[0..11] and bits 0 to 11 for groups of
            // segments. Each branch clears pieces according to the side of the reference walls
            // the actor is on and the sign of its heading. Entries 0 to 5 of jawPoints are
            // read unconditionally and must be set before any scan.
            if (a.velocity[0] < 0)
                mask &= edgeXMax < jawPoints[1].posX ? 16260728 : 16776831;
            else
                mask &= edgeXMin > jawPoints[0].posX ? 517063 : 16774143;
            if (a.velocity[1] < 0) {
                if (edgeYMax < jawPoints[4].posY)
                    mask &= 0x1e070c;
                else if (edgeYMax < jawPoints[3].posY)
                    mask &= 0x3f071e;
                else if (edgeYMax < jawPoints[2].posY)
                    mask &= 0x7f8f9e;
                else
                    mask &= 0xffffbf;
            } else if (edgeYMin > jawPoints[3].posY)
                mask &= 0x8078e1;
            else if (edgeYMin > jawPoints[4].posY)
                mask &= 0xc0f8f3;
            else if (edgeYMin > jawPoints[5].posY)
                mask &= 0xe1fdf3;
            else
                mask &= 0xfffdff;
            int jawIndex = 0;
            int jawBit = 12;
            while (jawIndex < 12) {
                // jawBit runs from 12 to 23 alongside jawIndex, so jawPoints[jawIndex] is bit
                // jawIndex + 12.
                if ((mask & 1 << jawBit) != 0) {
                    Actor jaw = jawPoints[jawIndex];
                    int[] from = new int[2];
                    int[] rel = new int[2];
                    from[0] = a.posX;
                    from[1] = a.posY;
                    rel[0] = jaw.posX;
                    rel[1] = jaw.posY;
                    FixedMath.subtractVector(rel, from);
                    int moveSq = FixedMath.vectorLengthSquared(a.impulse);
                    int distSq = FixedMath.vectorLengthSquared(rel);
                    int jawTime;
                    // Too far away to come within reach during this step.
                    if (distSq - Tuning.maxLen > moveSq) {
                        jawTime = 0x7fffffff;
                    } else {
                        int[] dir = new int[2];
                        dir[0] = a.impulse[0];
                        dir[1] = a.impulse[1];
                        int moveLen = FixedMath2.isqrt(moveSq);
                        if (moveLen != 0)
                            FixedMath.divideVector(dir, moveLen);
                        int along = FixedMath.dot(dir, rel);
                        if (along < 0) {
                            jawTime = 0x7fffffff;
                        } else {
                            // offSq is the squared sideways distance from the line of motion.
                            // Beyond Tuning.maxLen the path misses.
                            int offSq = distSq - (int) ((long) along * along >> 14);
                            if (offSq > Tuning.maxLen) {
                                jawTime = 0x7fffffff;
                            } else {
                                int reach = along - FixedMath2.isqrt(Tuning.maxLen - offSq);
                                if (reach > moveLen) {
                                    jawTime = 0x7fffffff;
                                } else {
                                    // The fraction reach / moveLen of the step, turned into ticks.
                                    // Negative times come back as 1.
                                    jawTime = ticks * (int) (((long) reach << 28) / moveLen >> 14) >> 14;
                                    if (jawTime < 0)
                                        jawTime = 1;
                                }
                            }
                        }
                    }
                    if (jawTime < 0x7fffffff) {
                        if (jawTime < minTime) {
                            minTime = jawTime;
                            bestFrom = a;
                            bestTo = jaw;
                        }
                        if (minTime == 0 && !collectAll)
                            return minTime;
                    }
                }
                jawIndex++;
                jawBit++;
            }

            int bitIndex = -1;
            for (int slot = 0; slot < 24; slot++) {
                // Slots 0 to 17 share bits 0 to 5 in threes, and slots 18 to 23 take bits 6 to 11
                // one each. For example, slot 4 uses bit 1 and slot 19 uses bit 7.
                if (bitIndex >= 6 || slot % 3 == 0)
                    bitIndex++;
                if ((mask & 1 << bitIndex) == 0)
                    continue;
                Actor seg = segments[slot];
                // Bounding box of the segment between pathPoints and bounds.
                int segXMax = seg.pathPoints[0] <= seg.bounds[0] ? seg.bounds[0] : seg.pathPoints[0];
                int segXMin = seg.pathPoints[0] <= seg.bounds[0] ? seg.pathPoints[0] : seg.bounds[0];
                int segYMax = seg.pathPoints[1] <= seg.bounds[1] ? seg.bounds[1] : seg.pathPoints[1];
                int segYMin = seg.pathPoints[1] <= seg.bounds[1] ? seg.pathPoints[1] : seg.bounds[1];
                if (xMaxA + Tuning.radius < segXMin || segXMax < xMinA - Tuning.radius || yMaxA + Tuning.radius < segYMin
                        || segYMax < yMinA - Tuning.radius)
                    continue;
                // time until the moving actor touches the segment between pathPoints and bounds
                int hit = 0x7fffffff;
                int[] normal = new int[2];
                normal[0] = seg.normal[0];
                normal[1] = seg.normal[1];
                int[] step = new int[2];
                step[0] = a.impulse[0];
                step[1] = a.impulse[1];
                // normal is the segment normal, and only motion with a positive dot against it can
                // hit. gap is the distance to the segment's line less Tuning.radius.
                int approach = FixedMath.dot(normal, step);
                if (approach > 0) {
                    int[] toStart = new int[2];
                    toStart[0] = seg.pathPoints[0] - a.posX;
                    toStart[1] = seg.pathPoints[1] - a.posY;
                    int gap = FixedMath.dot(normal, toStart) - Tuning.radius;
                    if (approach >= gap) {
                        int frac = (int) (((long) gap << 28) / approach >> 14);
                        // Already past the line, this counts as a hit at time 1 only when the
                        // actor lies between the two ends (cross products of opposite sign).
                        if (frac < 0) {
                            if (gap < 0) {
                                int side = FixedMath.cross(normal, toStart);
                                toStart[0] = seg.bounds[0] - a.posX;
                                toStart[1] = seg.bounds[1] - a.posY;
                                if ((int) ((long) side * FixedMath.cross(normal, toStart) + 8192L >> 14) < 0)
                                    hit = 1;
                            }
                        } else {
                            FixedMath.scaleVector(step, frac);
                            int[] contact = new int[2];
                            contact[0] = a.posX + step[0];
                            contact[1] = a.posY + step[1];
                            toStart[0] = seg.pathPoints[0] - contact[0];
                            toStart[1] = seg.pathPoints[1] - contact[1];
                            int side = FixedMath.cross(normal, toStart);
                            int len = FixedMath2.hypot(seg.pathPoints[0] - seg.bounds[0], seg.pathPoints[1] - seg.bounds[1]);
                            // The contact point must lie within the segment length along the line.
                            // The assignment inside the test sets hit, and a negative time becomes
                            // 1.
                            if (side >= 0 && side <= len && (hit = ticks * frac >> 14) < 0)
                                hit = 1;
                        }
                    }
                }
                if (hit >= 0x7fffffff)
                    continue;
                if (hit < minTime) {
                    minTime = hit;
                    bestFrom = a;
                    bestTo = seg;
                }
                if (minTime == 0 && !collectAll)
                    return minTime;
            }

        }

        if (collectAll && minTime != 0x7fffffff)
            insertEvent(minTime, bestFrom, bestTo);
        return minTime;
    }

    /**
     * Earliest time within ticks at which a and b come within the distance whose square is
     * Tuning.nearDist, based on their relative impulse, or 0x7fffffff if never. With ticks 0 it is
     * only an overlap test returning 0 or 0x7fffffff. Only approaching pairs can hit, and a
     * negative time comes back as 1.
     */
    static int predictCollision(int ticks, Actor a, Actor b) {
        int ret = 0x7fffffff;
        int between[] = new int[2];
        between[0] = b.posX - a.posX;
        between[1] = b.posY - a.posY;
        int distSq = FixedMath.vectorLengthSquared(between);
        if (ticks == 0) {
            if (distSq < Tuning.nearDist)
                ret = 0;
        } else {
            int relMove[] = new int[2];
            relMove[0] = a.impulse[0];
            relMove[1] = a.impulse[1];
            FixedMath.subtractVector(relMove, b.impulse);
            int relMoveSq = FixedMath.vectorLengthSquared(relMove);
            int along = FixedMath.dot(relMove, between);
            if (along > 0) {
                int relDir[] = new int[2];
                relDir[0] = relMove[0];
                relDir[1] = relMove[1];
                int relLen = FixedMath2.isqrt(relMoveSq);
                if (relLen != 0) {
                    FixedMath.divideVector(relDir, relLen);
                    along = FixedMath.dot(relDir, between);
                    if (along > 0) {
                        // missSq is the squared closest approach along the relative path, and reach is
                        // how far along that path contact begins.
                        int missSq = distSq - (int) ((long) along * along >> 14);
                        if (missSq <= Tuning.nearDist) {
                            int reach = along - FixedMath2.isqrt(Tuning.nearDist - missSq);
                            if (reach <= relLen) {
                                ret = ticks * (int) (((long) reach << 28) / relLen >> 14) >> 14;
                                if (ret < 0)
                                    ret = 1;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Equal-mass exchange between two units: the components along the line of centres are swapped
     * and tangential parts kept. With FixedMath2.fixedCheck, both are first moved back toward contact
     * distance Tuning.restDist and restitution is applied.
     */
    private static void resolveCollision(Actor a, Actor b) {
        if (FixedMath2.fixedCheck) {
            int gap = Tuning.restDist;
            int reach = Tuning.nearDist;
            int error = FixedMath2.hypot(b.posX - a.posX, b.posY - a.posY) - gap;
            if ((error < 0 ? -error : error) > 2) {
                // move both back along their paths to the contact distance
                long dx = b.posX - a.posX;
                long dy = b.posY - a.posY;
                long ax = (long) a.velocity[0] * a.speedScale + 8192L >> 14;
                long ay = (long) a.velocity[1] * a.speedScale + 8192L >> 14;
                long bx = (long) b.velocity[0] * b.speedScale + 8192L >> 14;
                long by = (long) b.velocity[1] * b.speedScale + 8192L >> 14;
                long sx = ax + bx;
                long sy = ay + by;
                long dx2 = dx * dx + 8192L >> 14;
                long dy2 = dy * dy + 8192L >> 14;
                long sx2 = sx * sx + 8192L >> 14;
                long sy2 = sy * sy + 8192L >> 14;
                long speedSq = sx2 + sy2;
                // Solves a quadratic in t from the summed velocities and takes the root nearer
                // zero. It is skipped when that speed is negligible, and the new positions are
                // kept only when they end nearer the contact distance.
                if (speedSq > 2L) {
                    long sxy = sx * sy + 8192L >> 14;
                    long sxyx = sxy * dx + 8192L >> 14;
                    long root = FixedMath2.isqrt((speedSq * reach + 8192L >> 14) - (sy2 * dx2 + 8192L >> 14)
                            + 2L * (sxyx * dy + 8192L >> 14) - (sx2 * dy2 + 8192L >> 14));
                    long proj = (sx * dx + 8192L >> 14) + (sy * dy + 8192L >> 14);
                    long t1 = ((root + proj) << 14 << 1) / speedSq + 1L >> 1;
                    long t2 = ((root - proj) << 14 << 1) / speedSq + 1L >> 1;
                    long t = t1;
                    if ((t2 < 0L ? -t2 : t2) < (t < 0L ? -t : t))
                        t = t2;
                    int newAX = a.posX - (int) (ax * t + 8192L >> 14);
                    int newAY = a.posY - (int) (ay * t + 8192L >> 14);
                    int newBX = b.posX - (int) (bx * t + 8192L >> 14);
                    int newBY = b.posY - (int) (by * t + 8192L >> 14);
                    int newError = FixedMath2.hypot(newBX - newAX, newBY - newAY) - gap;
                    if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error)) {
                        a.posX = newAX;
                        a.posY = newAY;
                        b.posX = newBX;
                        b.posY = newBY;
                    }
                }
            }
        }
        int exchange[] = new int[2];
        int normal[] = new int[2];
        FixedMath.scaleVector(a.velocity, a.speedScale);
        FixedMath.scaleVector(b.velocity, b.speedScale);
        int va[] = a.velocity;
        int vb[] = b.velocity;
        normal[0] = b.posX - a.posX;
        normal[1] = b.posY - a.posY;
        FixedMath.normalize(normal);
        // approach is the closing speed along the unit normal from a to b. Moving approach · normal
        // from a to b swaps those components.
        int approach = FixedMath.dot(normal, va) - FixedMath.dot(normal, vb);
        exchange[0] = normal[0];
        exchange[1] = normal[1];
        FixedMath.scaleVector(exchange, approach);
        FixedMath.subtractVector(va, exchange);
        FixedMath.addVector(vb, exchange);
        if (FixedMath2.fixedCheck) {
            FixedMath.scaleVector(va, Tuning.restitution);
            FixedMath.scaleVector(vb, Tuning.restitution);
        }
        // A wasTouched unit hands homing to the other unit and clears its flag. Otherwise an armed
        // unit makes its partner's velocity four times larger (0x10000 is 4.0 in Q14).
        if (a.wasTouched) {
            b.pickHomeTarget();
            a.wasTouched = false;
        } else if (b.wasTouched) {
            a.pickHomeTarget();
            b.wasTouched = false;
        } else if (a.armed)
            FixedMath.scaleVector(vb, 0x10000);
        else if (b.armed)
            FixedMath.scaleVector(va, 0x10000);
        // Splits velocity back into direction and speedScale. Speed is capped at 7372800 except
        // while homing.
        a.speedScale = FixedMath.vectorLength(va);
        if (a.speedScale != 0)
            FixedMath.divideVector(va, a.speedScale);
        if (a.speedScale > 7372800 && a.homeTarget == null)
            a.speedScale = 7372800;
        b.speedScale = FixedMath.vectorLength(vb);
        if (b.speedScale != 0)
            FixedMath.divideVector(vb, b.speedScale);
        if (b.speedScale > 7372800 && b.homeTarget == null)
            b.speedScale = 7372800;
    }

    /**
     * Hands a unit over to the orbit motion in update. Linear motion stops, the last velocity
     * moves into velX and velY, and returning starts true.
     */
    private static void captureBy(Actor a, Actor b) {
        a.pendingImpulse[0] = 0;
        a.pendingImpulse[1] = 0;
        a.target = b;
        a.destroyed = true;
        a.velX = (int) ((long) a.velocity[0] * a.speedScale + 8192L >> 14);
        a.velY = (int) ((long) a.velocity[1] * a.speedScale + 8192L >> 14);
        a.sinkSpeed = 0;
        a.returning = true;
        a.speedScale = 0;
        a.velocity[0] = 0;
        a.velocity[1] = 0;
        // Skipped when paused or on turn 1. The first capturing pocket is remembered, a different
        // one later sets otherPocket, and the matching pockets index gets pocketsUsed 1.
        if (!FixedMath2.paused && FixedMath2.turn != 1) {
            Actor pocket = b;
            if (FixedMath2.firstPocket == null)
                FixedMath2.firstPocket = pocket;
            else if (FixedMath2.firstPocket != pocket)
                FixedMath2.otherPocket = true;
            for (int i = 0; i < FixedMath2.pockets.length; i++)
                if (FixedMath2.pockets[i] == pocket) {
                    FixedMath2.pocketsUsed[i] = 1;
                    return;
                }

        }
    }

    /**
     * Pushes back to distance 163840 + Tuning.radius, then reflects velocity about the unit normal
     * from b to a when moving toward b. Speed then drops by 0.3 of the normal share; head-on (along =
     * -16384) it keeps 11469 / 16384, about 0.7.
     */
    static void repel(Actor a, Actor b) {
        applyPushBack(a, b, 163840 + Tuning.radius);
        int dx = a.posX - b.posX;
        int dy = a.posY - b.posY;
        int len = FixedMath2.hypot(dx, dy);
        int nx = (int) (((long) dx << 14 << 1) / len + 1L) >> 1;
        int ny = (int) (((long) dy << 14 << 1) / len + 1L) >> 1;
        int along = (int) ((long) a.velocity[0] * nx + 8192L >> 14);
        along += (int) ((long) a.velocity[1] * ny + 8192L >> 14);
        // Moving away from b, the push-back is all that happens.
        if (along > 0)
            return;
        int bounce[] = new int[2];
        int twice = along << 1;
        bounce[0] = (int) ((long) nx * twice + 8192L >> 14);
        bounce[1] = (int) ((long) ny * twice + 8192L >> 14);
        a.velocity[0] -= bounce[0];
        a.velocity[1] -= bounce[1];
        len = FixedMath2.hypot(a.velocity[0], a.velocity[1]);
        a.velocity[0] = (int) (((long) a.velocity[0] << 14 << 1) / len + 1L) >> 1;
        a.velocity[1] = (int) (((long) a.velocity[1] << 14 << 1) / len + 1L) >> 1;
        along = -(int) ((long) along * 4915L + 8192L >> 14);
        along = 16384 - along;
        a.speedScale = (int) ((long) a.speedScale * along + 8192L >> 14);
    }

    /**
     * Bounce off a surface with normal b.normal. The normal component is reflected and a sideways
     * kick of a.energy is added at 90 degrees to the new direction, using up the energy. The
     * result is scaled by ONE less fricK times the normal share dot / speedScale.
     */
    static void applyFriction(Actor a, Actor b) {
        // A resting actor is left alone, and the division below needs a non-zero speedScale.
        if (a.speedScale == 0)
            return;
        int side[] = new int[2];
        int normal[] = new int[2];
        FixedMath.scaleVector(a.velocity, a.speedScale);
        side[0] = b.velocity[0];
        side[1] = b.velocity[1];
        normal[0] = b.normal[0];
        normal[1] = b.normal[1];
        int dot = FixedMath.dot(a.velocity, normal);
        int loss = (int) (((long) dot << 28) / a.speedScale >> 14);
        loss = (int) ((long) loss * Tuning.fricK >> 14);
        int keep = FixedMath.ONE - loss;
        FixedMath.scaleVector(normal, -(dot << 1));
        FixedMath.addVector(a.velocity, normal);
        side[0] = a.velocity[0];
        side[1] = a.velocity[1];
        FixedMath.rotate90(side);
        FixedMath.scaleVector(side, a.energy);
        FixedMath.addVector(a.velocity, side);
        a.energy = 0;
        FixedMath.scaleVector(a.velocity, keep);
        a.speedScale = FixedMath.vectorLength(a.velocity);
        if (a.speedScale != 0)
            FixedMath.divideVector(a.velocity, a.speedScale);
    }

    /**
     * Like applyFriction, but the normal is the line from a to b and a is first pushed back to
     * distance Tuning.radius.
     */
    private static void dampen(Actor a, Actor b) {
        if (a.speedScale == 0)
            return;
        applyPushBack(a, b, Tuning.radius);
        int normal[] = new int[2];
        normal[0] = b.posX - a.posX;
        normal[1] = b.posY - a.posY;
        FixedMath.normalize(normal);
        FixedMath.scaleVector(a.velocity, a.speedScale);
        int j = FixedMath.dot(normal, a.velocity);
        FixedMath.scaleVector(normal, -(j << 1));
        FixedMath.addVector(a.velocity, normal);
        j = (int) (((long) j << 28) / a.speedScale >> 14);
        j = (int) ((long) j * Tuning.fricK >> 14);
        j = FixedMath.ONE - j;
        FixedMath.scaleVector(a.velocity, j);
        a.speedScale = FixedMath.vectorLength(a.velocity);
        if (a.speedScale != 0)
            FixedMath.divideVector(a.velocity, a.speedScale);
    }

    /**
     * Like predictCollision, but only a moves and the contact distance is the one whose square is
     * Tuning.farDist. With ticks 0 it returns 0 on overlap.
     */
    private static int computeBlockTime(int ticks, Actor a, Actor b) {
        int ret = 0x7fffffff;
        int between[] = new int[2];
        between[0] = b.posX - a.posX;
        between[1] = b.posY - a.posY;
        int distSq = FixedMath.vectorLengthSquared(between);
        if (ticks == 0) {
            if (distSq < Tuning.farDist)
                ret = 0;
        } else {
            int move[] = a.impulse;
            int moveSq = FixedMath.vectorLengthSquared(move);
            // a cannot close the distance within this step.
            if (distSq - Tuning.farDist <= moveSq) {
                int dir[] = new int[2];
                dir[0] = move[0];
                dir[1] = move[1];
                int len = FixedMath2.isqrt(moveSq);
                if (len != 0)
                    FixedMath.divideVector(dir, len);
                int along = FixedMath.dot(dir, between);
                if (along > 0) {
                    int missSq = distSq - (int) ((long) along * along >> 14);
                    if (missSq <= Tuning.farDist) {
                        int reach = along - FixedMath2.isqrt(Tuning.farDist - missSq);
                        if (reach <= len) {
                            ret = ticks * (int) (((long) reach << 28) / len >> 14) >> 14;
                            if (ret < 0)
                                ret = 1;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Contact time of a with a round block of radius 163840 + Tuning.radius. It returns 1 when a
     * is already within the block. It returns 0x7fffffff for a destroyed block, for a resting a,
     * and for a block behind a or out of reach. Otherwise the time includes a random shortening
     * from FixedMath.randomBelow, so repeated calls can differ. With ticks 0, only overlap gives 1 and
     * a reachable block ahead gives 0.
     */
    private static int computeCircleTime(int ticks, Actor a, Actor b) {
        if (b.destroyed)
            return 0x7fffffff;
        int i = b.posX - a.posX;
        int j = b.posY - a.posY;
        int k = 163840 + Tuning.radius;
        int l = k;
        int i1 = (int) ((long) k * l + 8192L >> 14);
        int j1 = FixedMath.lengthSquared(i, j);
        if (j1 < i1)
            return 1;
        k = a.velocity[0];
        int l1 = a.velocity[1];
        int i2 = FixedMath2.hypot(a.impulse[0], a.impulse[1]);
        // j1 is the distance to the block along the heading and j2 the sideways distance. Both
        // assume velocity is a unit direction.
        j1 = (int) ((long) k * i + 8192L >> 14);
        int j2 = (int) ((long) l1 * j + 8192L >> 14);
        j1 += j2;
        if (j1 < 0 || i2 == 0)
            return 0x7fffffff;
        if (j1 > i2 + l)
            return 0x7fffffff;
        j2 = (int) ((long) k * -j + 8192L >> 14);
        int k2 = (int) ((long) l1 * i + 8192L >> 14);
        j2 += k2;
        if (j2 < 0)
            j2 = -j2;
        if (j2 > l)
            return 0x7fffffff;
        k2 = (int) ((long) j2 * j2 + 8192L >> 14);
        k2 = i1 - k2;
        int l2 = FixedMath.randomBelow(k2);
        j1 -= l2;
        if (j1 > i2)
            return 0x7fffffff;
        j1 = (int) (((long) j1 << 14 << 1) / i2 + 1L) >> 1;
        j1 = ticks * j1;
        j1 += 8192;
        j1 >>= 14;
        if (j1 < 0)
            j1 = 1;
        return j1;
    }

    /**
     * Checks a against the copy list and the blocks; isUnitBlocked does the same against the unit
     * list.
     */
    static boolean isBlockedFor(Actor a) {
        for (Actor b = firstCopy; b != null; b = b.nextInList)
            if (b != a && !b.destroyed && predictCollision(0, a, b) == 0)
                return true;

        for (Actor b = pocketList; b != null; b = b.nextInList)
            if (b != a)
                computeBlockTime(0, a, b);

        Actor b = blockList;
        int i = 0;
        do {
            if (b == null)
                break;
            if (b != a) {
                i = computeCircleTime(0, a, b);
                if (i == 1)
                    return true;
            }
            b = b.nextInList;
        } while (true);
        return false;
    }

    static boolean isUnitBlocked(Actor a) {
        for (Actor b = firstUnit; b != null; b = b.nextInList)
            if (b != a && !b.destroyed && predictCollision(0, a, b) == 0)
                return true;

        for (Actor b = pocketList; b != null; b = b.nextInList)
            if (b != a)
                computeBlockTime(0, a, b);

        Actor b = blockList;
        int i = 0;
        do {
            if (b == null)
                break;
            if (b != a) {
                i = computeCircleTime(0, a, b);
                if (i == 1)
                    return true;
            }
            b = b.nextInList;
        } while (true);
        return false;
    }

    /**
     * Copies each unit's state into its pairedCopy. Every unit in firstUnit must still have its
     * copy, which released units do not, and the copy's arrays must exist. orientation and homeTarget
     * are not copied.
     */
    static void snapshotState() {
        Actor a = firstUnit;
        do {
            if (a == null)
                break;
            Actor copy = a.pairedCopy;
            copy.state = a.state;
            copy.phase = a.phase;
            copy.screenX = a.screenX;
            copy.screenY = a.screenY;
            copy.initialKind = a.initialKind;
            copy.dirty = a.dirty;
            copy.type = a.type;
            copy.linked = a.linked;
            copy.removed = a.removed;
            copy.frozen = a.frozen;
            copy.kind = a.kind;
            copy.posX = a.posX;
            copy.posY = a.posY;
            switch (copy.kind) {
                case 1:
                    copy.speedScale = a.speedScale;
                    copy.velocity[0] = a.velocity[0];
                    copy.velocity[1] = a.velocity[1];
                    copy.destroyed = a.destroyed;
                    copy.timer = a.timer;
                    copy.maxTimer = a.maxTimer;
                    copy.energy = a.energy;
                    copy.target = a.target;
                    copy.impulse[0] = a.impulse[0];
                    copy.impulse[1] = a.impulse[1];
                    copy.pendingImpulse[0] = a.pendingImpulse[0];
                    copy.pendingImpulse[1] = a.pendingImpulse[1];
                    break;
            }
            a = a.nextInList;
        } while (true);
    }

    /**
     * Single-event step without the queue. It finds the earliest contact within ticks, stopping at
     * the first zero time, advances everyone to it and resolves it. The return value is the ticks
     * left after the contact. A negative value means no contact in range: applyDrag alone moved
     * every actor the full ticks, with no update.
     */
    static int advanceBy(Actor head, int ticks, boolean aiCheck) {
        int contactTime = findCollision(head, ticks, true, true, false);
        int left = ticks - contactTime;
        if (left >= 0) {
            for (Actor a = head; a != null; a = a.nextInList) {
                // As in simulate, a running timer gets back the ticks the scan counted off. A
                // scan that stopped at a zero time has not reached every actor.
                if (a.timer > 0 && !a.needsUpdate)
                    a.timer += ticks;
                a.integrate(contactTime);
                a.applyDrag(contactTime);
                a.needsUpdate = true;
            }

            FixedMath2.recordPair(bestFrom, bestTo);
            switch (bestTo.kind) {
                case 1:
                    resolveCollision(bestFrom, bestTo);
                    break;

                case 2:
                    captureBy(bestFrom, bestTo);
                    break;

                case 8:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 16:
                    dampen(bestFrom, bestTo);
                    break;

                case 32:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 64:
                    applyFriction(bestFrom, bestTo);
                    break;

                case 1024:
                    repel(bestFrom, bestTo);
                    break;
            }
        } else {
            for (Actor a = head; a != null; a = a.nextInList) {
                a.applyDrag(left + contactTime);
                a.needsUpdate = true;
            }
        }
        return left;
    }

    /**
     * Starts homing with timer 1500 and maxTimer 500. The target is FixedMath2.homeA or homeB when
     * aiState is 5, otherwise the nearest pocket. Callers need at least one pocket unless aiState is
     * 5.
     */
    private void pickHomeTarget() {
        timer = 1500;
        maxTimer = timer / 3;
        homeTarget = null;
        if (FixedMath2.aiState == 5) {
            homeTarget = FixedMath2.turn == 0 ? FixedMath2.homeA : FixedMath2.homeB;
        } else {
            int nearest = Integer.MAX_VALUE;
            for (Actor e = pocketList; e != null; e = e.nextInList) {
                int d = FixedMath2.hypot(posX - e.posX, posY - e.posY);
                if (d < nearest) {
                    homeTarget = e;
                    nearest = d;
                }
            }
        }
        int dx = homeTarget.posX - posX;
        int dy = homeTarget.posY - posY;
        // velocity becomes twice the raw offset, not a unit direction. integrate scales it by
        // speedScale and a third while the timer runs.
        velocity[0] = dx << 1;
        velocity[1] = dy << 1;
    }

    // Moves a back along its path until it is gap away from b, if that gets closer to gap.
    private static void applyPushBack(Actor a, Actor b, int gap) {
        int error = FixedMath2.hypot(b.posX - a.posX, b.posY - a.posY) - gap;
        // gapSq is gap squared in Q14. Nothing moves when the distance is already within 2 of gap or
        // when a barely moves (speed squared at most 2). The root nearer zero is taken, and the
        // result is kept only if it ends nearer gap.
        int gapSq = (int) ((long) gap * gap + 8192L >> 14);
        if ((error < 0 ? -error : error) > 2) {
            long dx = b.posX - a.posX;
            long dy = b.posY - a.posY;
            long vx = (long) a.velocity[0] * a.speedScale + 8192L >> 14;
            long vy = (long) a.velocity[1] * a.speedScale + 8192L >> 14;
            long dxSq = dx * dx + 8192L >> 14;
            long dySq = dy * dy + 8192L >> 14;
            long vxSq = vx * vx + 8192L >> 14;
            long vySq = vy * vy + 8192L >> 14;
            long speedSq = vxSq + vySq;
            if (speedSq > 2L) {
                long vxy = vx * vy + 8192L >> 14;
                long vxyDx = vxy * dx + 8192L >> 14;
                long root = FixedMath2.isqrt((speedSq * gapSq + 8192L >> 14) - (vySq * dxSq + 8192L >> 14)
                        + 2L * (vxyDx * dy + 8192L >> 14) - (vxSq * dySq + 8192L >> 14));
                long proj = (vx * dx + 8192L >> 14) + (vy * dy + 8192L >> 14);
                long t1 = ((root + proj) << 14 << 1) / speedSq + 1L >> 1;
                long t2 = ((root - proj) << 14 << 1) / speedSq + 1L >> 1;
                long t = t1;
                if ((t2 < 0L ? -t2 : t2) < (t < 0L ? -t : t))
                    t = t2;
                int newX = a.posX - (int) (vx * t + 8192L >> 14);
                int newY = a.posY - (int) (vy * t + 8192L >> 14);
                int newError = FixedMath2.hypot(b.posX - newX, b.posY - newY) - gap;
                if ((newError < 0 ? -newError : newError) < (error < 0 ? -error : error)) {
                    a.posX = newX;
                    a.posY = newY;
                }
            }
        }
    }

    /**
     * Speed after covering distance under the deceleration Tuning.drag. t1 and t2 are the two
     * roots for the travel time, and the non-negative one is applied. When both are negative the
     * result is 0.
     */
    static int speedAfter(int speed, int distance) {
        int drag = Tuning.drag;
        // << 15 >> 14 doubles the drag · distance term before adding speed squared.
        int root = FixedMath2.isqrt((int) ((long) speed * speed >> 14)
                + (int) ((long) (int) ((long) drag * distance >> 14) << 15 >> 14));
        int t1 = (int) (((long) (-speed + root) << 28) / drag >> 14);
        int t2 = (int) (((long) (-speed - root) << 28) / drag >> 14);
        if (t1 < 0 && t2 < 0)
            return 0;
        if (t1 < 0)
            t1 = t2;
        return speed + (int) ((long) t1 * drag >> 14);
    }

}
