/*
 * Checks the ball physics of FixedMath2 on a newly racked table: contact hand-over between balls,
 * cushion rebounds, pocket capture, rolling to rest, jump shots and how far a rolling ball's
 * orientation turns. Each test clears the table with Table.only and strikes through Table.shoot.
 * It then drives the engine by calling FixedMath2.step with 33 ms frames, and reads positions and
 * speeds straight off the Actor fields. Positions are whole table units shifted left by 14.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {
    @Before
    public void setUp() throws Exception {
        // Re-racks before each test so that removed balls, the stage and the turn do not carry
        // over from an earlier test.
        Table.start();
    }

    @Test
    public void aStruckBallHandsItsSpeedOn() {
        Table.only(1, 266, -400);
        // The cue ball at y = -300 is aimed straight along -y at ball 1, 100 units further on.
        Table.shoot(266, -300, 266, -400, 8192, false);
        int frames = 0;
        // Steps until the engine is rolling and a first hit is recorded, capped at 100 frames so
        // that a missed contact fails the assertions instead of looping forever.
        while ((FixedMath2.stage != FixedMath2.ROLL || FixedMath2.shotFirstHit < 0) && frames++ < 100) {
            FixedMath2.step(33);
        }
        assertEquals(1, FixedMath2.shotFirstHit);
        Actor one = Table.ball(1);
        // A nearly head-on hit passes most of the speed on, so ball 1 must carry more than ten
        // times what the cue ball kept.
        assertTrue(one.speedScale > 10 * FixedMath2.cueBall.speedScale);
        // A direction component below -16000 out of 16384 means ball 1 leaves almost straight
        // along -y, the line of the shot.
        assertTrue(one.velocity[1] < -16000);
        Table.play(1000);
        assertTrue(one.posY < (-400 - 20) << 14);
    }

    @Test
    public void aBallDrivenAtACushionComesBack() {
        // Only the cue ball is left, so only the far cushion can turn it around.
        Table.only();
        Table.shoot(266, -600, 266, -700, 8192, false);
        int nearest = 0;
        // Since nearest starts at 0, at least one step runs before the stage is tested for AIM.
        // After that, nearest holds the lowest y the cue ball has reached.
        while (FixedMath2.stage != FixedMath2.AIM || nearest == 0) {
            FixedMath2.step(33);
            nearest = Math.min(nearest, FixedMath2.cueBall.posY);
        }
        // It touched the far cushion (y = -11091968) with its edge and rolled back from it.
        assertEquals(-11091968 + Table.RADIUS, nearest, 40000);
        // It must finish at least 20 units back from its deepest point, so it bounced off the
        // cushion rather than stopping against it.
        assertTrue(FixedMath2.cueBall.posY > nearest + (20 << 14));
        assertFalse(FixedMath2.cueBall.destroyed);
    }

    @Test
    public void aBallRolledIntoAPocketIsCapturedAndRemoved() {
        Table.only(1, 380, -150);
        Table.potOne();
        Actor one = Table.ball(1);
        assertTrue(one.destroyed);
        // The captured ball is linked to pockets[0], the pocket that potOne drives it into.
        assertSame(FixedMath2.pockets[0], one.target);
        assertTrue(one.removed);
        // shotPotted is a mask indexed by ball number, so ball 1 sets bit 1, which is 2.
        assertEquals(1 << 1, FixedMath2.shotPotted);
    }

    @Test
    public void aRollingBallComesToRest() {
        Table.only();
        Table.shoot(266, -300, 266, -400, 4096, false);
        // Power 4096 is weak enough that the shot must end well before the 1000-frame cap.
        int frames = Table.play(1000);
        assertTrue(frames < 1000);
        assertEquals(0, FixedMath2.cueBall.speedScale);
        int y = FixedMath2.cueBall.posY;
        // One more frame at rest must leave the position exactly as it was.
        FixedMath2.step(33);
        assertEquals(y, FixedMath2.cueBall.posY);
    }

    @Test
    public void aJumpShotLiftsTheCueBallAndLandsIt() {
        Table.only(1, 266, -380);
        // This is a jump shot at power 12288, and ball 1 stands 80 units ahead on its line.
        Table.shoot(266, -300, 266, -380, 12288, true);
        // height grows more negative as the ball rises, so its minimum is the peak. screenZ is the
        // drawn size in Q14 pixels, so its maximum is the largest sprite.
        int highest = 0;
        int largest = 0;
        while (FixedMath2.stage == FixedMath2.STRIKE || FixedMath2.stage == FixedMath2.ROLL) {
            FixedMath2.step(33);
            FixedMath2.render(FixedMath2.frameBuffer);
            highest = Math.min(highest, FixedMath2.cueBall.height);
            largest = Math.max(largest, FixedMath2.cueBall.screenZ);
        }
        // The peak must be more than four radii, two ball widths, above the cloth.
        assertTrue(highest < -4 * Table.RADIUS);
        // Drawn larger at the top: 8 pixels at rest.
        assertTrue((largest + 8192 >> 14) >= 10);
        // timer is the air-time countdown, and a value of 0 means the ball has landed.
        assertEquals(0, FixedMath2.cueBall.timer);
        assertFalse(FixedMath2.cueBall.destroyed);
        // It flew over ball 1 without touching it.
        assertTrue(FixedMath2.cueBall.posY < -380 << 14);
    }

    // Frames the cue ball spends in the air after a jump from (266, -300) towards y = -380.
    private static int airborneFrames() {
        Table.shoot(266, -300, 266, -380, 12288, true);
        int frames = 0;
        // Counts over a fixed 300 frames, so the total depends only on how long timer stays above
        // 0.
        for (int i = 0; i < 300; ++i) {
            FixedMath2.step(33);
            frames += FixedMath2.cueBall.timer > 0 ? 1 : 0;
        }
        return frames;
    }

    @Test
    public void aJumpCountsDownByTheFrameWhileOtherBallsCollide() {
        // Balls 2 and 3 stand 30 units apart along y, in line with each other.
        Table.only(2, 400, -800, 3, 400, -830);
        Actor two = Table.ball(2);
        two.velocity[0] = 0;
        two.velocity[1] = -16384;
        // Ball 2 is given the unit direction -y (-16384) with speedScale 2000000, so it runs into
        // ball 3 during the jump.
        two.speedScale = 2000000;
        Table.shoot(266, -300, 266, -380, 12288, true);
        int timer = 0;
        for (int i = 0; i < 100; ++i) {
            FixedMath2.step(33);
            // A 33 ms frame may take at most 33 off the jump timer, even while collisions are
            // being resolved elsewhere on the table.
            assertTrue(timer - FixedMath2.cueBall.timer <= 33);
            timer = FixedMath2.cueBall.timer;
        }
        // Ball 3 was pushed along -y, which confirms that the collision took place.
        assertTrue(Table.ball(3).posY < -830 << 14);
    }

    @Test
    public void aJumpStaysUpWhileItWouldLandOnABlock() {
        Table.only();
        // Sets the baseline air time on an empty table.
        int alone = airborneFrames();
        Table.only();
        // The finally block sets Actor.blockList back to null, so that this block does not affect
        // later tests.
        Actor block = new Actor(1024);
        try {
            // Where the jump comes down.
            block.setPos(266 << 14, -470 << 14);
            // A block at the landing point must keep the ball in the air for more frames than the
            // baseline.
            assertTrue(airborneFrames() > alone);
        } finally {
            Actor.blockList = null;
        }
        // Even so, the ball must have landed within the 300 counted frames.
        assertEquals(0, FixedMath2.cueBall.timer);
    }

    @Test
    public void anAnimatorWithoutASheetIsUpdatedAndDrawn() {
        // With a null sheet, neither update nor draw may throw; the test has no other check.
        SpriteAnimator animator = new SpriteAnimator(null, 10, 20);
        animator.update();
        animator.draw(FixedMath2.frameBuffer);
    }

    @Test
    public void aRollingBallTurnsByTheDistanceItRolls() {
        Table.only();
        Actor cue = FixedMath2.cueBall;
        Quaternion before = new Quaternion(cue.orientation);
        Table.shoot(266, -300, 266, -400, 3072, false);
        Table.play(1000);
        // Rolling without slipping turns it by distance / radius about one axis, so the two
        // orientations differ by half that angle.
        double angle = (double)((-300 << 14) - cue.posY) / Table.RADIUS;
        Quaternion after = cue.orientation;
        // This is the dot product of two Q14 quaternions, brought back to scale 1 by dividing by
        // 16384 squared. Both sides use abs because q and -q are the same rotation.
        double dot = ((double)before.w * after.w + (double)before.x * after.x + (double)before.y * after.y
                + (double)before.z * after.z) / (16384.0 * 16384.0);
        assertEquals(Math.abs(Math.cos(angle / 2)), Math.abs(dot), 0.05);
    }
}
