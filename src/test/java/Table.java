import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, as the README's start command does,
 * then holds the frame loop so that a test steps the engine itself, and sets up tables.
 */
final class Table {
    static final int RADIUS = Tuning.radius;

    static synchronized void start() throws Exception {
        // The engine is static and outlives a test, so the host is started only once.
        if (GloftMPL3.engine == null) {
            new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--device",
                    "org/microemu/device/resizable/device.xml", "--resizableDevice", "320", "240",
                    "--propertiesjad", "src/main/jad/game.jad", "GloftMPL3"})).start();
            // Waits up to 10 s, 200 times 50 ms, for the engine and its frame buffer.
            for (int i = 0; i < 200 && (GloftMPL3.engine == null || FixedMath2.frameBuffer == null); ++i) {
                Thread.sleep(50);
            }
        }
        FixedMath2.pause();
        // Pausing stops the loop; the wait lets a frame under way end before the rack is rebuilt.
        Thread.sleep(100);
        FixedMath2.newRack();
    }

    static Actor ball(int number) {
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            if (a.type == number) {
                return a;
            }
        }
        // null when no ball carries that number.
        return null;
    }

    // Leaves only the given balls on the table (the cue ball always) and puts them at x, y in world
    // units of 16384.
    static void only(int... numberXY) {
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            a.destroyed = a.removed = a != FixedMath2.cueBall;
            // Every ball is first moved far off the table, about 6100 units away, so left balls
            // touch nothing.
            a.setPos(0, 100000000);
        }
        // Arguments come in triples: number, x, y.
        for (int i = 0; i < numberXY.length; i += 3) {
            Actor a = ball(numberXY[i]);
            a.destroyed = a.removed = false;
            a.setPos(numberXY[i + 1] << 14, numberXY[i + 2] << 14);
        }
    }

    // Plays frames of 33 ms until the shot is over and returns their number.
    static int play(int frames) {
        int n = 0;
        // n == 0 plays at least one frame, even while the stage still reads AIM.
        while (n < frames && (n == 0 || FixedMath2.stage == FixedMath2.STRIKE || FixedMath2.stage == FixedMath2.ROLL)) {
            FixedMath2.step(33);
            ++n;
        }
        return n;
    }

    // Puts the cue ball at (cueX, cueY), aims it at (x, y), sets the power and strikes through the
    // cue; world units of 16384.
    static void shoot(int cueX, int cueY, int x, int y, int power, boolean jump) {
        Actor cue = FixedMath2.cueBall;
        cue.setPos(cueX << 14, cueY << 14);
        FixedMath2.aimAngle = FixedMath2.atan2((x << 14) - cue.posX, (y << 14) - cue.posY);
        FixedMath2.shotPower = power;
        FixedMath2.strike(jump);
    }

    // Ball 1 placed before the pocket at the high-x end of y = -2015232 is struck into it.
    static void potOne() {
        // Along the diagonal from (330, -200) through ball 1 at (380, -150) towards the pocket at
        // (408, -123).
        shoot(330, -200, 380, -150, 10000, false);
        play(2000);
    }
}
