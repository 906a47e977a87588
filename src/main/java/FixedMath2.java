/*
 * Runs an eight-ball game on a full-screen MIDP canvas: a background thread in run steps the game
 * with clamped milliseconds, draws each frame into an off-screen image and repaints it, while key
 * callbacks only set bit masks that step reads. step dispatches on stage: AIM (keys or CPU
 * planning), then STRIKE until the cue reaches the ball, then ROLL while Actor.stepAll reports
 * movement, after which endShot applies the rules and moves to PLACE, back to AIM, or to OVER. The
 * CPU planner and the ghost-ball preview replay shots on Actor copies through snapshotState with
 * paused set, then clear the shot record. The static fields are the state the other classes read,
 * and init must run before start because sin and atan2 depend on the table it fills.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen 320x240 canvas that runs the frame loop, holds the shared game and
 * rendering state that Actor, Renderer3D, RouteSegment and SpriteSheet read, and the fixed-point
 * math they call. Angles run over 16384 per turn and values are Q14 (16384 stands for 1).
 */
final class FixedMath2 extends Canvas implements Runnable {
    /**
     * A quarter turn. sinTable covers 0..HALF_PI, and sin folds the other three quarters onto it.
     */
    static final int HALF_PI = 4096;
    static final int ANGLE_BASE = HALF_PI;
    /**
     * Shared generator behind randomInt, so rack jitter differs from run to run.
     */
    static Random random = new Random();
    /**
     * Filled by init; sin and atan2 index it directly, so neither may be called before init.
     */
    private static int[] sinTable;

    // The play box (the cushion faces), the spots and the pocket mouths in world units.
    private static final int XL = 2015232;
    /**
     * Derived from the constants: YM is exactly the midpoint of YN and YF, and SIDE_CENTRE is half
     * of SIDE_DEPTH, so pockets 2 and 3 sit on the centre that sideSegments uses.
     */
    private static final int XH = 6684672;
    private static final int YN = -2015232;
    private static final int YF = -11091968;
    private static final int XC = 4358144;
    private static final int YM = -6553600;
    /**
     * HEAD_Y and FOOT_Y each lie 2269184 units in from their end (YN - HEAD_Y = FOOT_Y - YF =
     * 2269184), a quarter of the 9076736-unit length.
     */
    private static final int HEAD_Y = -4284416;
    private static final int FOOT_Y = -8822784;
    private static final int CORNER_MOUTH = 348160;
    private static final int SIDE_MOUTH = 278528;
    private static final int SIDE_DEPTH = 393216;
    private static final int SIDE_CENTRE = 196608;
    /** Fastest shot, the speed cap of Actor.resolveCollision. */
    private static final int MAX_SHOT = 7372800;
    /**
     * Read in order while racking from the apex outwards: one ball in row 0 up to five in row 4,
     * which puts the 8 (fifth entry) in the middle of row 2.
     */
    private static final int RACK_ORDER[] = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 7, 14, 15};
    /**
     * Index 0 is the cue ball and 8 the black; balls 9 to 15 take the colour of ball - 8 and
     * differ only by the stripe pattern built in init.
     */
    private static final int BALL_COLORS[] = {0xF4F4EC, 0xF0C000, 0x1838C8, 0xD01818, 0x6A2A9A, 0xF07010, 0x108040, 0x801818, 0x141414};

    // Stages of play.
    static final int AIM = 0;
    static final int STRIKE = 1;
    static final int ROLL = 2;
    static final int PLACE = 3;
    static final int OVER = 4;

    // Lifecycle.
    static int exitCode;
    /**
     * Set by pause and cleared by start; while it is set, run keeps looping and sleeping but
     * neither steps nor draws.
     */
    private static boolean suspended;
    /**
     * Created on the first start only, so later starts just resume the same loop.
     */
    private static Thread loop;
    private final MIDlet midlet;
    private final Display display;

    // Rendering state.
    static Pixel[][] pixelGrids;
    static int[][][] offsetTables;
    static int[][] palettes;
    static SpriteSheet[] sheets;
    static SpriteSheet effectSprite;
    static int themeIndex;
    static int horizonOffset;
    /**
     * One row per actor, in the layout setBounds writes: x, y, width, height and a flag set to 1.
     */
    static int[][] actorBounds = new int[18][5];
    static int[][] bufferCache;
    /**
     * flushCache sets both entries to -1.
     */
    static int[] lastIndices = new int[2];
    static Graphics frameBuffer;
    private static Image frameImage;
    static boolean keepBounds;
    static boolean showShadows = true;
    static boolean restricted;
    static int stageId;
    static int levelId;
    static int cameraMode;
    static boolean inShadowPass;
    static Actor[] sortedActors = new Actor[16];
    static int[] defaultBuffer = new int[LayerRange.maxLayer * LayerRange.maxLayer];
    static Renderer3D renderer;

    // Effects for SpriteSheet: bit i of effectFlags is set while effect i is pushed.
    static int effectFlags;
    static int[][] effectParams = new int[16][4];
    static int resultWidth;
    static int resultHeight;
    static boolean resultHasAlpha;
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Written by setBlendColor and read only by fillRectBlended.
     */
    private static int blendColor;

    // Game state.
    static Actor cueBall;
    static Actor[] pockets = new Actor[6];
    /**
     * Side 0 is played from the keys and side 1 by aimByCpu.
     */
    static int turn;
    /**
     * Per side: -1 while the table is open, 0 for solids (balls 1 to 7), 1 for stripes (9 to 15).
     */
    static int[] groups = {-1, -1};
    static int aiState;
    static int stage;
    static boolean paused;
    static boolean slowMotion;
    static boolean fixedCheck = true;
    static int deltaTime;
    static Actor firstPocket;
    static boolean otherPocket;
    static int[] pocketsUsed = new int[6];
    static Actor homeA;
    static Actor homeB;
    static Actor focus;
    static boolean focusArrived;
    /**
     * STRIKE fires the cue ball once this is at most Tuning.radius.
     */
    static int cueDistance;
    /**
     * Q14 fraction of MAX_SHOT, kept between 1024 and 16384 by both aiming paths.
     */
    static int shotPower;
    static int accumA;
    static int accumB;
    static int stepAmount;
    static int aimAngle;
    /**
     * Stays at a quarter turn, so sin(angleTarget - aimAngle) is the cosine of the aim.
     */
    static int angleTarget = HALF_PI;
    static Actor cue;
    static Actor follower;
    /**
     * Stays -1 until an 8-ball pot ends the rack.
     */
    static int winner = -1;
    // What the current shot did: the first ball the cue ball touched, the balls captured (bit n for
    // ball n, bit 0 also for the cue ball leaving the table) and the first ball potted.
    static int shotFirstHit = -1;
    static int shotPotted;
    static int shotFirstPot = -1;
    static boolean jumpShot;
    private static boolean ghostFound;
    /**
     * The aim for which the ghost was last found; -1 forces findGhost on the next AIM frame.
     */
    private static int ghostAngle = -1;
    private static int ghostX;
    private static int ghostY;
    /**
     * -1 makes aimByCpu plan a new shot; startTurn resets it every turn.
     */
    private static int aimTarget = -1;
    /**
     * Milliseconds since the CPU planned, so its cue visibly turns for at least 600 ms.
     */
    private static int aimWait;

    // Keys: held game actions and presses not yet handled.
    private static int keysHeld;
    private static int keysHit;
    /**
     * Frames a key has been held; it speeds up aiming and paces power changes, and any release
     * resets it.
     */
    private static int holdFrames;
    private static final int KEY_LEFT = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 8;
    private static final int KEY_FIRE = 16;
    private static final int KEY_JUMP = 32;
    private static final int KEY_BUY = 64;

    // Content purchase through the billing server.
    static PlayerClient purchase;
    static String purchaseText = "";

    /**
     * Only sets up the canvas; init must be called, then start, before anything runs.
     */
    FixedMath2(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        this.setFullScreenMode(true);
    }

    // Builds the tables, the sprites, the table and the rack, and the renderer.
    final void init() {
        // One extra entry so the table holds sin of a full quarter turn: i = 4096 gives sin(pi/2)
        // * 16384 = 16384.
        sinTable = new int[HALF_PI + 1];
        for (int i = 0; i <= HALF_PI; ++i) {
            // i * PI / 8192 maps 16384 units onto 2 pi radians; adding 0.5 before the cast rounds
            // to nearest.
            sinTable[i] = (int)(Math.sin(i * Math.PI / 8192.0) * 16384.0 + 0.5);
        }
        // Sprite sizes 2 to 14 pixels make 13 grids, stored at index size - 2.
        pixelGrids = new Pixel[13][];
        offsetTables = new int[13][][];
        for (int size = 2; size <= 14; ++size) {
            // Pixel centres in Q14 pixels from the sprite centre; the radius is half the size.
            Pixel[] grid = new Pixel[size * size];
            int[][] rows = new int[size][2];
            // Half the size in Q14; a centre (2col + 1 - size) << 13 is col + 0.5 - size / 2
            // pixels, so with size 4, col 0 sits at -1.5.
            int radius = size << 13;
            // The reciprocal of the radius in Q14 (2^28 / radius); size 2 gives radius 16384 and
            // scale 16384.
            int scale = (int)((1L << 28) / radius);
            for (int row = 0; row < size; ++row) {
                // A row starts at [size, 0], so a row with no visible pixel keeps a start past its
                // end and spans nothing.
                rows[row][0] = size;
                for (int col = 0; col < size; ++col) {
                    Pixel p = new Pixel((2 * col + 1 - size) << 13, (2 * row + 1 - size) << 13, radius, scale);
                    grid[row * size + col] = p;
                    // Only pixels with non-zero alpha widen the row span, giving the first column
                    // and one past the last.
                    if (p.alpha != 0) {
                        if (col < rows[row][0]) {
                            rows[row][0] = col;
                        }
                        rows[row][1] = col + 1;
                    }
                }
            }
            pixelGrids[size - 2] = grid;
            offsetTables[size - 2] = rows;
        }
        palettes = new int[16][1024];
        for (int ball = 0; ball < 16; ++ball) {
            // Ball 8 maps to itself, so only 9 to 15 borrow a colour.
            int color = BALL_COLORS[ball > 8 ? ball - 8 : ball];
            for (int v = 0; v < 32; ++v) {
                for (int u = 0; u < 32; ++u) {
                    // du and dv run from -31 to 31 across the texture: the spot for the number sits
                    // in the middle and stripes keep only the band around it.
                    int du = 2 * u - 31;
                    int dv = 2 * v - 31;
                    // du² + dv² < 144 is a disc of radius 12 on the 31-unit half-width, the white
                    // number spot (except on the cue ball); stripes also turn white where |dv| >
                    // 17, leaving a coloured band. For u = v = 15, du = dv = -1 falls in the spot.
                    boolean white = du * du + dv * dv < 144 && ball != 0 || ball > 8 && (dv > 17 || dv < -17);
                    // Every texel is opaque.
                    palettes[ball][u + v * 32] = 0xFF000000 | (white ? BALL_COLORS[0] : color);
                }
            }
        }
        sheets = new SpriteSheet[2];
        sheets[0] = loadSheet("/font.spr");
        // The kerning table is read as big-endian 16-bit values.
        sheets[0].setKerningTable(readShorts("/font.tbl"));
        sheets[1] = loadSheet("/overlay.spr");
        effectSprite = sheets[1];
        buildTable();
        cue = new Actor(512);
        follower = new Actor(2048);
        follower.type = 66;
        // newRack needs cue and the pockets, so it runs after buildTable and the two actors above.
        newRack();
        // Two components of 11585, about 16384 / √2, give a unit-length quaternion in Q14.
        renderer = new Renderer3D(XC, YM, 0, 0, new Quaternion(11585, 11585, 0, 0), 0, 0, 0, 0);
    }

    private static SpriteSheet loadSheet(String name) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readResource(name), 0);
        return sheet;
    }

    /**
     * Reads a whole resource sized by available(); a missing resource makes getResourceAsStream
     * return null, and that, like any read error, turns into a RuntimeException naming the file.
     */
    private static byte[] readResource(String name) {
        try {
            InputStream in = FixedMath2.class.getResourceAsStream(name);
            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            return data;
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    private static short[] readShorts(String name) {
        byte[] data = readResource(name);
        short[] table = new short[data.length >> 1];
        for (int i = 0; i < table.length; ++i) {
            // Big-endian: the high byte shifted left and the low byte masked to unsigned, so bytes
            // 0x01, 0xFF give 511. An odd final byte is ignored.
            table[i] = (short)((data[2 * i] << 8) | (data[2 * i + 1] & 0xFF));
        }
        return table;
    }

    // Pockets, the cushion and pocket segments and the jaw points, as Actor.findCollision reads them.
    private static void buildTable() {
        // Two corners at YN, the two side pockets pushed outward by SIDE_CENTRE, and two corners
        // at YF.
        pockets[0] = pocket(XH, YN);
        pockets[1] = pocket(XL, YN);
        pockets[2] = pocket(XH + SIDE_CENTRE, YM);
        pockets[3] = pocket(XL - SIDE_CENTRE, YM);
        pockets[4] = pocket(XH, YF);
        pockets[5] = pocket(XL, YF);
        // Eighteen pocket segments, three per pocket, going round the table: corner (XH, YN), side
        // at XH, corner (XH, YF), corner (XL, YF), side at XL, corner (XL, YN). sx and sy are the
        // signs towards the table, e.g. -1 at XH because the table lies at smaller x.
        cornerSegments(0, XH, YN, -1, -1);
        sideSegments(3, XH, 1);
        cornerSegments(6, XH, YF, -1, 1);
        cornerSegments(9, XL, YF, 1, 1);
        sideSegments(12, XL, -1);
        cornerSegments(15, XL, YN, 1, -1);
        int m = CORNER_MOUTH;
        int s = SIDE_MOUTH;
        // Twelve nose points as x, y pairs: each cushion's two ends, set back from the pocket
        // centres by CORNER_MOUTH or SIDE_MOUTH.
        int[] noses = {XL + m, YN, XH - m, YN, XH, YN - m, XH, YM + s, XH, YM - s, XH, YF + m,
                XH - m, YF, XL + m, YF, XL, YF + m, XL, YM - s, XL, YM + s, XL, YN - m};
        for (int i = 0; i < 12; ++i) {
            // Each nose also becomes a point actor in Actor.jawPoints, in the same order as the
            // noses.
            Actor jaw = new Actor(16);
            jaw.setPos(noses[2 * i], noses[2 * i + 1]);
            Actor.jawPoints[i] = jaw;
        }
        for (int i = 0; i < 6; ++i) {
            // Cushion 18 + i runs between the noses 2i and 2i + 1.
            Actor.segments[18 + i] = segment(noses[4 * i], noses[4 * i + 1], noses[4 * i + 2], noses[4 * i + 3], XC, YM);
        }
    }

    private static Actor pocket(int x, int y) {
        Actor pocket = new Actor(2);
        pocket.setPos(x, y);
        pocket.type = 25;
        return pocket;
    }

    // A corner pocket: the two jaws from the noses and the back, a square turned 45 degrees round
    // the corner. sx and sy point from the corner into the table.
    private static void cornerSegments(int first, int cx, int cy, int sx, int sy) {
        int m = CORNER_MOUTH;
        // The three sides of a diamond of half-diagonal m around the corner. At (XH, YN) its
        // vertices are (XH - m, YN), (XH, YN + m), (XH + m, YN) and (XH, YN - m); the side from
        // (XH, YN - m) to (XH - m, YN) stays open as the mouth.
        Actor.segments[first] = segment(cx + sx * m, cy, cx, cy - sy * m, cx, cy);
        Actor.segments[first + 1] = segment(cx, cy - sy * m, cx - sx * m, cy, cx, cy);
        Actor.segments[first + 2] = segment(cx - sx * m, cy, cx, cy + sy * m, cx, cy);
    }

    // A side pocket: two jaws straight out of the cushion line and the back; out points away from
    // the table.
    private static void sideSegments(int first, int x, int out) {
        // back is SIDE_DEPTH beyond the cushion line and centre halfway there; for XH with out =
        // 1, centre is XH + 196608, the x of pockets[2]. The three segments form a U between YM ±
        // SIDE_MOUTH, open towards the table.
        int back = x + out * SIDE_DEPTH;
        int centre = x + out * (SIDE_DEPTH >> 1);
        Actor.segments[first] = segment(x, YM + SIDE_MOUTH, back, YM + SIDE_MOUTH, centre, YM);
        Actor.segments[first + 1] = segment(back, YM + SIDE_MOUTH, back, YM - SIDE_MOUTH, centre, YM);
        Actor.segments[first + 2] = segment(back, YM - SIDE_MOUTH, x, YM - SIDE_MOUTH, centre, YM);
    }

    // A cushion piece with its unit normal pointing away from (refX, refY). pathPoints is the end
    // that lies ahead along the normal turned a quarter, as findCollision measures along it.
    private static Actor segment(int x1, int y1, int x2, int y2, int refX, int refY) {
        Actor piece = new Actor(8);
        int length = hypot(x2 - x1, y2 - y1);
        // (dy, -dx) / length is perpendicular to the segment and has length 16384.
        int nx = (int)(((long)(y2 - y1) << 14) / length);
        int ny = (int)(((long)(x1 - x2) << 14) / length);
        // Dot product, in long, of the midpoint's offset from the reference with the normal; if it
        // is negative the normal faces the reference, so it is flipped.
        if ((long)((x1 >> 1) + (x2 >> 1) - refX) * nx + (long)((y1 >> 1) + (y2 >> 1) - refY) * ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        FixedMath.setVector(piece.normal, nx, ny);
        // (-ny, nx) is the normal turned a quarter; the end lying further along it goes to
        // pathPoints and the other to bounds.
        if ((long)(x1 - x2) * -ny + (long)(y1 - y2) * nx >= 0) {
            FixedMath.setVector(piece.pathPoints, x1, y1);
            FixedMath.setVector(piece.bounds, x2, y2);
        } else {
            FixedMath.setVector(piece.pathPoints, x2, y2);
            FixedMath.setVector(piece.bounds, x1, y1);
        }
        return piece;
    }

    // Releases the old balls and racks 15 balls on the foot spot with the cue ball on the head spot.
    static void newRack() {
        // Every unit must have a pairedCopy, since both targets are cleared before the release.
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            // The pockets that captured balls stay on the table.
            a.target = null;
            a.pairedCopy.target = null;
        }
        if (Actor.firstUnit != null) {
            Actor.firstUnit.release();
        }
        Actor.firstUnit = null;
        Actor.firstCopy = null;
        // With both list heads cleared, racking starts from empty lists.
        ListNode.unlinkAll();
        // Spacing is 9/8 of a ball diameter; dy = dx * 14189 / 16384 ≈ dx * √3/2, the row pitch of
        // a triangle. A diameter of 16384 gives dx = 18432 and dy = 15962.
        int dx = Tuning.ballDiameter + (Tuning.ballDiameter >> 3);
        int dy = (int)((long)dx * 14189 >> 14);
        int n = 0;
        for (int row = 0; row < 5; ++row) {
            for (int i = 0; i <= row; ++i) {
                Actor ball = addBall(RACK_ORDER[n++]);
                // A little play in the rack, as when racked by hand.
                ball.setPos(XC + (2 * i - row) * dx / 2 + randomInt(-8704, 8705), FOOT_Y - row * dy + randomInt(-8704, 8705));
            }
        }
        cueBall = addBall(0);
        cueBall.setPos(XC, HEAD_Y);
        focus = cueBall;
        turn = 0;
        groups[0] = -1;
        groups[1] = -1;
        winner = -1;
        for (int i = 0; i < 6; ++i) {
            pocketsUsed[i] = 0;
        }
        firstPocket = null;
        otherPocket = false;
        // Half a turn: velocity (sin 8192, sin(4096 - 8192)) = (0, -16384), straight at the rack.
        aimAngle = 8192;
        startTurn();
    }

    private static Actor addBall(int number) {
        // type and initialKind both hold the ball number, 0 for the cue ball.
        Actor ball = new Actor(1);
        ball.type = number;
        ball.initialKind = number;
        return ball;
    }

    /**
     * Half power to start, and both -1 markers make the CPU replan and the ghost be recomputed.
     */
    private static void startTurn() {
        stage = AIM;
        shotPower = 8192;
        cue.state = 5;
        aimTarget = -1;
        ghostFound = false;
        ghostAngle = -1;
    }

    // Puts the potted cue ball back: it walks to the head spot led by the depth-66 follower.
    private static void startPlacing() {
        // Clears every flag and motion the capture left on the cue ball, so stepAll treats it as
        // live again.
        cueBall.destroyed = false;
        cueBall.removed = false;
        cueBall.doomed = false;
        cueBall.returning = false;
        cueBall.target = null;
        cueBall.timer = 0;
        cueBall.maxTimer = 0;
        cueBall.speedScale = 0;
        cueBall.height = -Tuning.radius;
        cueBall.marked = false;
        FixedMath.setVector(cueBall.velocity, 0, 0);
        FixedMath.setVector(cueBall.pendingImpulse, 0, 0);
        // The head spot is the destination; step's PLACE case waits for focusArrived before
        // testing it.
        FixedMath.setVector(cueBall.pathPoints, XC, HEAD_Y);
        focus = cueBall;
        focusArrived = false;
        follower.state = 0;
        follower.screenY = cueBall.screenY;
        follower.screenX = cueBall.screenX;
        stage = PLACE;
    }

    /**
     * Safe to call again after pause: the frame image and the thread are created only once.
     */
    final void start() {
        if (frameImage == null) {
            frameImage = Image.createImage(320, 240);
            frameBuffer = frameImage.getGraphics();
        }
        suspended = false;
        this.display.setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        suspended = true;
    }

    /**
     * The loop ends once exitCode is -1, which pressing key -7 sets, and then the MIDlet is
     * destroyed.
     */
    public final void run() {
        long last = System.currentTimeMillis();
        while (exitCode != -1) {
            long now = System.currentTimeMillis();
            deltaTime = (int)(now - last);
            last = now;
            if (!suspended) {
                // Clamped to 1..100 ms so a stall cannot make the simulation jump; step stores the
                // clamped value back into deltaTime.
                step(deltaTime < 1 ? 1 : (deltaTime > 100 ? 100 : deltaTime));
                render(frameBuffer);
                this.repaint();
                // Waits for paint to finish before the next render draws into the same image.
                this.serviceRepaints();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at 33 ms a frame: a 10 ms frame sleeps 23 ms, and a frame over budget still
                // yields 1 ms.
                Thread.sleep(spent < 33 ? 33 - spent : 1);
            } catch (InterruptedException e) {
            }
        }
        this.midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
        if (frameImage != null) {
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int key) {
        int bit = keyBit(key);
        keysHeld |= bit;
        // keysHit collects presses until step reads and clears it, so a tap between frames is not
        // lost.
        keysHit |= bit;
        if (key == -7) {
            exitCode = -1;
        }
    }

    protected final void keyReleased(int key) {
        keysHeld &= ~keyBit(key);
        holdFrames = 0;
    }

    /**
     * NUM5 and key -6 are tested before game actions; getGameAction throws
     * IllegalArgumentException for a code it does not know, which gives 0 here.
     */
    private int keyBit(int key) {
        if (key == Canvas.KEY_NUM5) {
            return KEY_JUMP;
        }
        if (key == -6) {
            return KEY_BUY;
        }
        int action = 0;
        try {
            action = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.FIRE:
                return KEY_FIRE;
        }
        return 0;
    }

    // One frame of play, ticks milliseconds long.
    static void step(int ticks) {
        deltaTime = ticks;
        // Taken and cleared first, so presses arriving during this step count next frame.
        int hit = keysHit;
        keysHit = 0;
        // Only one purchase runs at a time; its response is polled every frame while the result
        // code stays -2.
        if ((hit & KEY_BUY) != 0 && purchase == null) {
            purchase = new PlayerClient();
            purchase.sendContentPurchase(GloftMPL3.instance.getAppProperty("Billing-URL"), "guest", "0", "1", "EN", "");
            purchaseText = "BUYING";
        }
        if (purchase != null) {
            purchase.parseResponse();
            int code = purchase.getResultCode();
            if (code != -2) {
                // 0 shows the returned data, -1 shows that no server answered, and any other code
                // is shown as a refusal; the client is then dropped.
                purchaseText = code == 0 ? "BOUGHT " + purchase.getResponseData() : (code == -1 ? "NO SERVER" : "NOT BOUGHT " + code);
                purchase = null;
            }
        }
        switch (stage) {
            case AIM:
                if (turn == 0) {
                    aimByKeys(hit);
                } else {
                    aimByCpu();
                }
                cue.update();
                // strike may already have moved the stage on this frame, and the ghost is
                // recomputed only when the aim changed.
                if (stage == AIM && aimAngle != ghostAngle) {
                    findGhost();
                }
                break;
            case STRIKE:
                cue.update();
                if (cueDistance <= Tuning.radius) {
                    // A unit Q14 direction (sin, cos) times speedScale; shotPower 8192 gives
                    // speedScale 3686400, half of MAX_SHOT.
                    cueBall.velocity[0] = sin(aimAngle);
                    cueBall.velocity[1] = sin(angleTarget - aimAngle);
                    cueBall.speedScale = (int)((long)shotPower * MAX_SHOT >> 14);
                    if (jumpShot) {
                        cueBall.timer = 1500;
                        cueBall.maxTimer = 500;
                    }
                    // Cleared as the cue ball starts, so the record holds only this shot's events.
                    clearShot();
                    stage = ROLL;
                }
                break;
            case ROLL:
                // Reset every frame; a frame after which stepAll leaves it at zero ends the shot.
                Actor.collisionMask = 0;
                Actor.stepAll(ticks);
                startCaptureAnimations();
                if (Actor.collisionMask == 0) {
                    endShot();
                }
                break;
            case PLACE:
                Actor.stepAll(ticks);
                follower.update();
                if (focusArrived) {
                    if (Actor.isUnitBlocked(cueBall)) {
                        // Try the next spot along the head string.
                        int x = cueBall.pathPoints[0] + Tuning.ballDiameter;
                        cueBall.pathPoints[0] = x < XH - Tuning.radius ? x : XL + Tuning.ballDiameter;
                        focusArrived = false;
                    } else {
                        startTurn();
                    }
                }
                break;
            case OVER:
                if ((hit & KEY_FIRE) != 0) {
                    newRack();
                }
                break;
        }
        // Each animator lives for count frames, counted down here whatever the stage.
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            if (a.animator != null) {
                a.animator.update();
                if (--a.count <= 0) {
                    a.animator = null;
                }
            }
        }
    }

    private static void aimByKeys(int hit) {
        // 16 units a frame (1024 frames per turn), rising to 64 after ten held frames.
        int aimStep = holdFrames > 10 ? 64 : 16;
        // Growing angles turn the aim clockwise on the screen.
        if ((keysHeld & KEY_LEFT) != 0) {
            aimAngle = addAngles(aimAngle, -aimStep);
        }
        if ((keysHeld & KEY_RIGHT) != 0) {
            aimAngle = addAngles(aimAngle, aimStep);
        }
        // Power moves by 1024 on every fourth held frame, the first included because holdFrames is
        // still 0 then.
        if ((keysHeld & (KEY_UP | KEY_DOWN)) != 0 && holdFrames % 4 == 0) {
            shotPower += (keysHeld & KEY_UP) != 0 ? 1024 : -1024;
            shotPower = shotPower < 1024 ? 1024 : (shotPower > 16384 ? 16384 : shotPower);
        }
        holdFrames = keysHeld != 0 ? holdFrames + 1 : 0;
        if ((hit & (KEY_FIRE | KEY_JUMP)) != 0) {
            // FIRE takes precedence; JUMP alone makes a jump shot.
            strike((hit & KEY_FIRE) == 0);
        }
    }

    static void strike(boolean jump) {
        jumpShot = jump;
        cue.state = 4;
        stage = STRIKE;
    }

    // The CPU plans its shot once, turns the cue onto it and strikes.
    private static void aimByCpu() {
        if (aimTarget < 0) {
            int[] shot = planShot();
            aimTarget = shot[0];
            // Speed becomes a Q14 fraction of MAX_SHOT: MAX_SHOT >> 1 gives 8192.
            shotPower = (int)(((long)shot[1] << 14) / MAX_SHOT);
            shotPower = shotPower < 1024 ? 1024 : (shotPower > 16384 ? 16384 : shotPower);
            aimWait = 0;
        }
        aimAngle = FixedMath.stepAngle(aimAngle, aimTarget, 0) & 16383;
        aimWait += deltaTime;
        // Strikes only when within 8 units of the planned angle and at least 600 ms after
        // planning, then snaps exactly onto it.
        if (FixedMath.angleDistance(aimAngle, aimTarget) < 8 && aimWait > 600) {
            aimAngle = aimTarget;
            strike(false);
        }
    }

    // Bit mask of the balls the side to play may aim at: its group, any but the 8 while the table
    // is open, and the 8 once the group is cleared.
    static int targetMask(int side) {
        // 0xFE is balls 1 to 7, 0xFE00 balls 9 to 15, and 0xFEFE both, never 0 or 8.
        int mask = groups[side] == -1 ? 0xFEFE : (groups[side] == 0 ? 0xFE : 0xFE00);
        int left = 0;
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            if (!a.destroyed) {
                left |= 1 << a.type;
            }
        }
        // With none of the group left, e.g. solids all potted, only the 8 (0x100) remains a
        // target.
        return (mask & left) != 0 ? mask & left : 0x100;
    }

    // Routes for every ball the CPU may aim at into every pocket, straight and off each cushion,
    // tried on the copies from the cheapest. Returns the aim angle and the speed.
    static int[] planShot() {
        Actor.snapshotState();
        int mask = targetMask(turn);
        // Up to 15 balls × 6 pockets × 5 routes are tried; at most 150 are kept, in the order
        // found, each insertion keeping the array sorted by rising cost.
        RouteSegment[] routes = new RouteSegment[150];
        int count = 0;
        for (Actor ball = Actor.firstUnit; ball != null; ball = ball.nextInList) {
            if ((mask & 1 << ball.type) == 0) {
                continue;
            }
            for (int i = 0; i < 6; ++i) {
                RouteSegment into = new RouteSegment(pockets[i], (RouteSegment)null);
                // wall -1 is the straight route; 0 to 3 go off a cushion.
                for (int wall = -1; wall < 4; ++wall) {
                    RouteSegment route = new RouteSegment(cueBall, wall < 0 ? new RouteSegment(ball, into) : new RouteSegment(ball, into, wall));
                    if (route.weight > 0 && route.cost < Integer.MAX_VALUE && count < routes.length) {
                        int k = count++;
                        while (k > 0 && routes[k - 1].cost > route.cost) {
                            routes[k] = routes[k - 1];
                            --k;
                        }
                        routes[k] = route;
                    }
                }
            }
        }
        // With no usable route the CPU shoots along the current aim at half of MAX_SHOT.
        int[] shot = {aimAngle, MAX_SHOT >> 1};
        for (int i = 0; i < count && i < 8; ++i) {
            RouteSegment route = routes[i];
            // Arguments are ordered so the sine of the result is offset[0] and its cosine
            // offset[1], matching the velocity built in strike and sendCopy.
            int angle = atan2(route.offset[0], route.offset[1]);
            int speed = (int)(((long)Actor.speedAfter(1638400, route.distance) << 14) / route.total);
            speed = speed > MAX_SHOT ? MAX_SHOT : speed;
            // The cheapest route is the fallback; a cheaper one is replaced only by a route whose
            // replay pots its target ball (bit of route.previous.point.type) without the cue ball
            // (bit 0).
            if (i == 0) {
                shot[0] = angle;
                shot[1] = speed;
            }
            int potted = tryShot(angle, speed);
            if ((potted & 1 << route.previous.point.type) != 0 && (potted & 1) == 0) {
                shot[0] = angle;
                shot[1] = speed;
                break;
            }
        }
        // The replays filled the shot record; clearing it keeps them out of the real shot's rules.
        clearShot();
        return shot;
    }

    // Plays a shot on the copies with paused set and returns the balls it pots.
    static int tryShot(int angle, int speed) {
        sendCopy(angle, speed);
        // At most 2000 advances, stopping early once no copy moves.
        for (int n = 0; n < 2000 && moving(Actor.firstCopy); ++n) {
            Actor.advanceBy(Actor.firstCopy, 100, true);
        }
        paused = false;
        return shotPotted;
    }

    // Copies the table and sends the cue ball's copy along angle at speed, with paused set.
    private static Actor sendCopy(int angle, int speed) {
        Actor.snapshotState();
        Actor copy = cueBall.pairedCopy;
        copy.velocity[0] = sin(angle);
        copy.velocity[1] = sin(HALF_PI - angle);
        copy.speedScale = speed;
        paused = true;
        clearShot();
        return copy;
    }

    private static boolean moving(Actor head) {
        for (Actor a = head; a != null; a = a.nextInList) {
            // A jump timer counts as movement even at zero speed.
            if (!a.destroyed && (a.speedScale != 0 || a.timer > 0)) {
                return true;
            }
        }
        return false;
    }

    // The ghost ball: where the cue ball, sent along the aim on the copies, first touches a ball.
    private static void findGhost() {
        // Always at full speed; up to 40 advances, stopping if the copy stops or is destroyed.
        Actor copy = sendCopy(aimAngle, MAX_SHOT);
        ghostAngle = aimAngle;
        ghostFound = false;
        for (int n = 0; n < 40 && copy.speedScale != 0 && !copy.destroyed; ++n) {
            // The first contact of kind 1 with the cue ball's copy on either side marks the ghost,
            // recorded at the copy's position then.
            if (Actor.advanceBy(Actor.firstCopy, 200, true) >= 0 && Actor.bestTo.kind == 1
                    && (Actor.bestFrom == copy || Actor.bestTo == copy)) {
                ghostFound = true;
                ghostX = copy.posX;
                ghostY = copy.posY;
                break;
            }
        }
        paused = false;
        clearShot();
    }

    static void clearShot() {
        shotFirstHit = -1;
        shotPotted = 0;
        shotFirstPot = -1;
    }

    static void recordPair(Actor a, Actor b) {
        // One of the pair is the cue ball (type 0), so the sum is the other ball's number: cue
        // ball and ball 5 give 5.
        if (b.kind == 1 && shotFirstHit < 0 && (a.type == 0 || b.type == 0)) {
            shotFirstHit = a.type + b.type;
        } else if (b.kind == 2 || b.kind == 128) {
            // Kind 2 captures ball a.type; kind 128 sets bit 0. shotFirstPot ignores the cue ball.
            int ball = b.kind == 2 ? a.type : 0;
            shotPotted |= 1 << ball;
            if (shotFirstPot < 0 && ball != 0) {
                shotFirstPot = ball;
            }
        }
    }

    static void logEvent(int event, int value) {
        System.out.println("event " + event + " " + value);
    }

    // A ball that a pocket captures gets the capture animation at that pocket.
    private static void startCaptureAnimations() {
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            // marked makes each captured ball start one animation at its pocket, once.
            if (a.destroyed && !a.marked && a.target != null) {
                a.marked = true;
                a.animator = new SpriteAnimator(effectSprite, 0, 0);
                // Screen axes are swapped: world y gives the screen x and world x the screen y.
                a.animator.setPosition(screenH(a.target.posY), screenV(a.target.posX));
                a.count = 0;
                // The animation lasts as many frames as the sum of the sub ids over glyph 0's
                // entries.
                for (int i = 0; i < effectSprite.getGlyphIndex(0); ++i) {
                    a.count += effectSprite.getGlyphSubId(0, i);
                }
            }
        }
    }

    // The rules once every ball has stopped.
    static void endShot() {
        int side = turn;
        // Losing the cue ball (bit 0) is a foul.
        boolean foul = (shotPotted & 1) != 0;
        // An open table is decided by the first non-8 ball potted: above 8 gives this side stripes
        // and the other solids.
        if (groups[side] == -1 && shotFirstPot > 0 && shotFirstPot != 8) {
            groups[side] = shotFirstPot > 8 ? 1 : 0;
            groups[1 - side] = 1 - groups[side];
        }
        if ((shotPotted & 0x100) != 0) {
            // The 8 wins only without a foul, with a group set and with that group cleared
            // (targetMask 0x100); solids all gone and a clean 8 gives side 0 the win, a scratch
            // gives it to side 1.
            winner = !foul && groups[side] != -1 && targetMask(side) == 0x100 ? side : 1 - side;
            stage = OVER;
            return;
        }
        int own = groups[side] == -1 ? 0 : (groups[side] == 0 ? 0xFE : 0xFE00);
        // The turn passes on a foul or when none of this side's balls went down; while the table
        // stays open own is 0, so it always passes.
        if (foul || (shotPotted & own) == 0) {
            turn = 1 - side;
        }
        if (foul) {
            startPlacing();
        } else {
            startTurn();
        }
    }

    static int screenH(int posY) {
        // World y becomes screen x, mirrored. With horizonOffset 0, YN gives h = 800976 and 320 -
        // 49 - 1 = 270, and YF gives 50, so the table spans x 50 to 270.
        int h = (int)((long)-posY * 6512L + 8192L >> 14);
        return 320 - ((8192 + h >> 14) - horizonOffset) - 1;
    }

    static int screenV(int posX) {
        // Same scale without the mirror: XL maps to 49 - 62 + 99 = 86 and XH to 199.
        int v = (int)((long)posX * 6512L + 8192L >> 14);
        return (8192 + v >> 14) - 62 + 99;
    }

    // Draws one frame: the table from its geometry, the balls, the cue and the HUD.
    static void render(Graphics g) {
        // Painter's order: background, rail, cloth, cushion lines, pockets, balls, cue and ghost,
        // placing ring, capture animations, then the HUD on top.
        clipRect(g, 0, 0, 320, 240);
        g.setColor(0x101820);
        g.fillRect(0, 0, 320, 240);
        int left = screenH(YF);
        int right = screenH(YN);
        int top = screenV(XL);
        int bottom = screenV(XH);
        g.setColor(0x6A3A1A);
        g.fillRoundRect(left - 14, top - 14, right - left + 28, bottom - top + 28, 12, 12);
        g.setColor(0x0E7A3A);
        g.fillRect(left, top, right - left, bottom - top);
        g.setColor(0x0A5A2A);
        for (int i = 0; i < 24; ++i) {
            // Segments are drawn from pathPoints to bounds with the same axis swap as the balls.
            Actor s = Actor.segments[i];
            g.drawLine(screenH(s.pathPoints[1]), screenV(s.pathPoints[0]), screenH(s.bounds[1]), screenV(s.bounds[0]));
        }
        g.setColor(0x000000);
        for (int i = 0; i < 6; ++i) {
            g.fillArc(screenH(pockets[i].posY) - 7, screenV(pockets[i].posX) - 7, 15, 15, 0, 360);
        }
        renderer.paint(g);
        if (stage == AIM || stage == STRIKE) {
            int h = cue.screenX;
            int v = cue.screenY;
            // dh is the world y part and dv the x part of the aim; the cue goes 110 px backwards
            // from the cue position, drawn twice one pixel apart for a 2 px width.
            int dh = sin(angleTarget - aimAngle);
            int dv = sin(aimAngle);
            g.setColor(0xE8C890);
            g.drawLine(h, v, h - (dh * 110 >> 14), v - (dv * 110 >> 14));
            g.drawLine(h + 1, v, h + 1 - (dh * 110 >> 14), v - (dv * 110 >> 14));
            if (stage == AIM && ghostFound) {
                g.setColor(0xFFFFFF);
                g.drawLine(cueBall.screenX, cueBall.screenY, screenH(ghostY), screenV(ghostX));
                // The cue ball's copy is drawn at the ghost spot rather than the ball itself.
                renderer.placeActor(g, cueBall.pairedCopy, screenH(ghostY), screenV(ghostX), 7, false);
            }
        }
        if (stage == PLACE) {
            g.setColor(0xFFFFFF);
            g.drawArc(follower.screenX - 6, follower.screenY - 6, 12, 12, 0, 360);
        }
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            if (a.animator != null) {
                a.animator.draw(g);
            }
        }
        renderHud(g);
    }

    private static void renderHud(Graphics g) {
        SpriteSheet font = sheets[0];
        String[] groupNames = {"OPEN", "SOLIDS", "STRIPES"};
        // groups + 1 indexes the names, so -1 shows OPEN.
        font.drawText(g, "YOU " + groupNames[groups[0] + 1], 24, 8, 0);
        font.drawText(g, "CPU " + groupNames[groups[1] + 1], 296, 8, 8);
        // Badge frame 0 while open, 8 once only the 8 remains, otherwise 1 for solids or 9 for
        // stripes, beside the side to play.
        int frame = groups[turn] == -1 ? 0 : (targetMask(turn) == 0x100 ? 8 : 1 + 8 * groups[turn]);
        renderer.drawCentered(g, turn == 0 ? 12 : 308, 12, 14, 16, frame, cueBall.orientation, false);
        g.setColor(0xFFFFFF);
        g.drawRect(110, 222, 100, 8);
        // shotPower 8192 fills 50 of the 100 pixels.
        g.fillRect(110, 222, shotPower * 100 >> 14, 8);
        font.drawText(g, purchaseText, 316, 222, 8);
        if (stage == OVER) {
            String text = (winner == 0 ? "YOU WIN" : "YOU LOSE") + ". PRESS FIRE FOR A NEW RACK";
            short[] lines = font.wrapText(text, 200, false);
            font.drawWrappedText(g, text, lines, 160, 30, 200, -1, 1, 40, false);
        }
    }

    static void flushCache() {
        // The HUD sprites are drawn again on the next frame.
        lastIndices[0] = -1;
        lastIndices[1] = -1;
    }

    static void setState(int state) {
        stage = state;
    }

    static void setBounds(int[] bounds, int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
        bounds[4] = 1;
    }

    // Math.

    static int sin(int angle) {
        // Folds onto the first quarter: 6000 reads sinTable[2192], 10000 gives -sinTable[1808],
        // and -4096 wraps to 12288, giving -16384.
        angle &= 16383;
        if (angle <= HALF_PI) {
            return sinTable[angle];
        }
        if (angle <= 8192) {
            return sinTable[8192 - angle];
        }
        if (angle <= 12288) {
            return -sinTable[angle - 8192];
        }
        return -sinTable[16384 - angle];
    }

    // The angle whose cosine and sine are x and y, 0..16383.
    static int atan2(int y, int x) {
        long ax = x < 0 ? -(long)x : x;
        long ay = y < 0 ? -(long)y : y;
        long major = ax > ay ? ax : ay;
        long minor = ax > ay ? ay : ax;
        int lo = 0;
        int hi = 2048;
        while (lo < hi) {
            int mid = lo + hi + 1 >> 1;
            if (sinTable[mid] * major <= sinTable[HALF_PI - mid] * minor) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Steeper than 45 degrees takes the complement, a negative x mirrors into the second
        // quarter, and a negative y mirrors below, normalized into 0..16383.
        int angle = ay > ax ? HALF_PI - lo : lo;
        if (x < 0) {
            angle = 8192 - angle;
        }
        return normalizeAngle(y < 0 ? -angle : angle);
    }

    static int hypot(int x, int y) {
        return (int)sqrtLong((long)x * x + (long)y * y);
    }

    // Q14 square root: sqrt(v) of a Q14 value is sqrt(v * 16384).
    static int isqrt(long v) {
        // Below 2^48 the value is shifted by 14 first, staying under 2^62; larger values take the
        // root first and multiply by 128 (√16384), losing the low bits.
        if (v < 1L << 48) {
            return (int)sqrtLong(v << 14);
        }
        return (int)(sqrtLong(v) << 7);
    }

    static int vectorLength(int x, int y, int z) {
        return (int)sqrtLong((long)x * x + (long)y * y + (long)z * z);
    }

    /**
     * Bit-by-bit integer square root rounding down; v = 10 goes root 4 then 3, giving 3. Zero or
     * negative gives 0.
     */
    private static long sqrtLong(long v) {
        long root = 0;
        long bit = 1L << 62;
        if (v <= 0) {
            return 0;
        }
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    static int normalizeAngle(int angle) {
        // Masking wraps both ways: -16 gives 16368 and 16400 gives 16.
        return angle & 16383;
    }

    static int addAngles(int a, int b) {
        return normalizeAngle(a + b);
    }

    // lo inclusive, hi exclusive; an empty range gives lo.
    static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The unsigned shift keeps the value non-negative before the modulo; (-8704, 8705) gives
        // 17409 possible results.
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    // A random offset of at most range around centre - shift.
    static int randomRange(int range, int centre, int shift) {
        // Inclusive on both ends: range 3, centre 10, shift 2 gives 5..11.
        return randomInt(centre - shift - range, centre - shift + range + 1);
    }

    // Phong highlight: (s / 16384) to the 16th power, scaled to 0..65280.
    static int specularTerm(int s) {
        // Four squarings make the 16th power: 16384 stays 16384, giving 65280, while 8192 goes
        // 4096, 1024, 64, 0.
        for (int i = 0; i < 4; ++i) {
            s = s * s >> 14;
        }
        return s * 65280 >> 14;
    }

    // Drawing helpers for SpriteSheet and Renderer3D.

    static void clipRect(Graphics g, int x, int y, int width, int height) {
        // These wrappers pass straight through to Graphics, so SpriteSheet and Renderer3D draw
        // through this class.
        g.setClip(x, y, width, height);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static void drawArc(Graphics g, int x, int y, int width, int height, int start, int arc) {
        g.drawArc(x, y, width, height, start, arc);
    }

    static void fillArc(Graphics g, int x, int y, int width, int height, int start, int arc) {
        g.fillArc(x, y, width, height, start, arc);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Mode 4 runs from the left edge, 8 from the right, 16 from the top and 32 from the bottom.
    static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int mode) {
        boolean across = mode == 4 || mode == 8;
        int steps = across ? width : height;
        for (int i = 0; i < steps; ++i) {
            // t runs 0 to 256 across the steps, reversed for modes 8 and 32; three steps give 0,
            // 128, 256. A single step uses the from colour.
            int t = steps > 1 ? (mode == 8 || mode == 32 ? steps - 1 - i : i) * 256 / (steps - 1) : 0;
            // Red and blue are blended together under the 0xFF00FF mask, green separately; alpha
            // is dropped.
            int rb = (from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * t >> 8) & 0xFF00FF;
            int gr = (from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * t >> 8) & 0xFF00;
            g.setColor(rb | gr);
            if (across) {
                g.drawLine(x + i, y, x + i, y + height - 1);
            } else {
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
        }
    }

    // Outline of width + 1 by height + 1 pixels, like drawRect, blended with the colour's alpha.
    static void drawRectAlpha(Graphics g, int x, int y, int width, int height, int argb) {
        // One line long enough for the longer edge serves all four edges: rows read it across, and
        // columns, with scanlength 1, read one pixel per row.
        int[] line = new int[(width > height ? width : height) + 1];
        for (int i = 0; i < line.length; ++i) {
            line[i] = argb;
        }
        drawRGB(g, line, 0, width + 1, x, y, width + 1, 1, true, true, 0, -1, true);
        drawRGB(g, line, 0, width + 1, x, y + height, width + 1, 1, true, true, 0, -1, true);
        drawRGB(g, line, 0, 1, x, y, 1, height + 1, true, true, 0, -1, true);
        drawRGB(g, line, 0, 1, x + width, y, 1, height + 1, true, true, 0, -1, true);
    }

    static void setBlendColor(int argb) {
        blendColor = argb;
    }

    static void fillRectBlended(Graphics g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; ++i) {
            row[i] = blendColor;
        }
        // A scanlength of 0 makes each row read the same buffer, so one row of blendColor fills
        // the whole rectangle.
        drawRGB(g, row, 0, 0, x, y, width, height, true, true, 0, -1, true);
    }

    // Draws pixels turned by one of the eight transforms of SpriteSheet.getRectPixels; 4 to 7
    // swap width and height. tint is -1 for none.
    static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha, boolean transparent, int transform, int tint, boolean clip) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if ((transform & 7) != 0) {
            rgb = SpriteSheet.getRectPixels(rgb, width, height, transform, null);
            // Transforms with bit 4 return the pixels turned a quarter, so the buffer is now
            // height wide and the rows restart at offset 0.
            if ((transform & 4) != 0) {
                int w = width;
                width = height;
                height = w;
            }
            offset = 0;
            scanlength = width;
        }
        if (clip) {
            // Only the part inside the clip is handed on.
            int left = g.getClipX() > x ? g.getClipX() : x;
            int top = g.getClipY() > y ? g.getClipY() : y;
            int right = g.getClipX() + g.getClipWidth() < x + width ? g.getClipX() + g.getClipWidth() : x + width;
            int bottom = g.getClipY() + g.getClipHeight() < y + height ? g.getClipY() + g.getClipHeight() : y + height;
            if (right <= left || bottom <= top) {
                return;
            }
            // The offset skips the clipped rows and columns: a rectangle at x = -5 with the clip
            // at 0 starts 5 pixels into each row.
            offset += (top - y) * scanlength + left - x;
            x = left;
            y = top;
            width = right - left;
            height = bottom - top;
        }
        if (!processAlpha && !transparent) {
            g.drawRGB(rgb, offset, scanlength, x, y, width, height, false);
            return;
        }
        // Blended through an image with alpha, which every host composites.
        int[] area = new int[width * height];
        for (int j = 0; j < height; ++j) {
            System.arraycopy(rgb, offset + j * scanlength, area, j * width, width);
        }
        g.drawImage(Image.createRGBImage(area, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void getRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    // Effects: 9 filters the colour, 12 sets the alpha ([12][1]), 13 scales by percent ([13][0]
    // and [13][1]), 14 paints one colour ([14][0]), 15 skips the visibility test.
    static void pushEffect(int effect, boolean alone) {
        // With alone set every other effect is cleared: pushEffect(13, false) adds 0x2000 to what
        // is already set.
        effectFlags = (alone ? 0 : effectFlags) | 1 << effect;
    }

    static void popEffect(int effect, boolean all) {
        // all clears every effect; otherwise only the given bit.
        effectFlags &= all ? 0 : ~(1 << effect);
    }

    static int getScaleX() {
        return effectParams[13][0];
    }

    static int getScaleY() {
        return effectParams[13][1];
    }

    // Multiplies each channel by the filter colour [9][0].
    static int filterColor(int color) {
        int filter = effectParams[9][0];
        // Each channel scales by the filter's channel over 255 and alpha is kept: 0xFF8040 through
        // 0x808080 gives 0x804020.
        int r = (color >> 16 & 255) * (filter >> 16 & 255) / 255;
        int gr = (color >> 8 & 255) * (filter >> 8 & 255) / 255;
        int b = (color & 255) * (filter & 255) / 255;
        return color & 0xFF000000 | r << 16 | gr << 8 | b;
    }

    static int[] applyEffects(Graphics g, int[] pixels, int x, int y, int width, int height, int transform,
            boolean transparent, boolean hasAlpha, boolean drawing) {
        // Transforms first, then resizes, then recolours; when scaling is off, output matches the
        // transformed size.
        int[] source = SpriteSheet.getRectPixels(pixels, width, height, transform, null);
        if ((transform & 4) != 0) {
            int w = width;
            width = height;
            height = w;
        }
        int outWidth = width;
        int outHeight = height;
        if ((effectFlags & 0x2000) != 0) {
            outWidth = width * getScaleX() / 100;
            outHeight = height * getScaleY() / 100;
        }
        // A scale that rounds to zero returns null and leaves the result fields unchanged.
        if (outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        int[] out = new int[outWidth * outHeight];
        boolean alpha = transparent || hasAlpha;
        for (int j = 0; j < outHeight; ++j) {
            for (int i = 0; i < outWidth; ++i) {
                // Nearest-neighbour sampling: 20×10 at 50% becomes 10×5, and output (i, j) reads
                // source row j × 2 at column i × 2.
                int c = source[j * height / outHeight * width + i * width / outWidth];
                // Applied in order: the flat colour (14), then the filter (9), then the alpha
                // scaling (12), which also marks the result as having alpha.
                if ((effectFlags & 0x4000) != 0) {
                    c = c & 0xFF000000 | effectParams[14][0] & 0xFFFFFF;
                }
                if ((effectFlags & 0x200) != 0) {
                    c = filterColor(c);
                }
                if ((effectFlags & 0x1000) != 0) {
                    c = ((c >>> 24) * effectParams[12][1] / 255) << 24 | c & 0xFFFFFF;
                    alpha = true;
                }
                out[j * outWidth + i] = c;
            }
        }
        // The output size and alpha flag are left in statics for the caller to read.
        resultWidth = bufferWidth = outWidth;
        resultHeight = bufferHeight = outHeight;
        resultHasAlpha = alpha;
        return out;
    }
}
