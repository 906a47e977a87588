/*
 * Checks the eight-ball rules FixedMath2 applies after a shot: group assignment, when the turn
 * passes, where a potted cue ball is put back, winning or losing on the eight, and the CPU shot
 * planner. Each test builds a small table with Table.only, plays potOne or shoot, and reads the
 * engine's static fields. groups holds each side's group, 0 or 1, or -1 before one is set, and
 * turn is the side to play.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Table.start();
    }

    @Test
    public void theFirstPotSetsTheGroupsAndTheSidePlaysOn() {
        // Ball 1 goes down and ball 9 stays, so side 0 takes ball 1's group, 0, and keeps playing.
        Table.only(1, 380, -150, 9, 266, -500);
        Table.potOne();
        assertEquals(0, FixedMath2.groups[0]);
        assertEquals(1, FixedMath2.groups[1]);
        assertEquals(0, FixedMath2.turn);
        assertEquals(FixedMath2.AIM, FixedMath2.stage);
    }

    @Test
    public void potNothingOrTheOtherGroupAndTheTurnPasses() {
        Table.only(1, 266, -450);
        // A weak shot that pots nothing hands the turn to side 1.
        Table.shoot(266, -300, 266, -450, 2048, false);
        Table.play(2000);
        assertEquals(1, FixedMath2.turn);

        Table.only(1, 380, -150, 9, 266, -500);
        // Side 0 holds group 1 here, so potting ball 1 sinks the other side's ball and the turn
        // passes.
        FixedMath2.turn = 0;
        FixedMath2.groups[0] = 1;
        FixedMath2.groups[1] = 0;
        Table.potOne();
        assertEquals(1, FixedMath2.turn);
    }

    @Test
    public void aPottedCueBallWalksBackToAFreeSpotOnTheHeadString() {
        // Ball 9 stands on the head spot, so the walk has to go on to the next free spot.
        Table.only(9, 266, -262);
        // Aimed from (380, -150) toward (408, -123), the cue ball itself goes into the pocket.
        Table.shoot(380, -150, 408, -123, 8192, false);
        Table.play(2000);
        assertEquals(FixedMath2.PLACE, FixedMath2.stage);
        assertEquals(1, FixedMath2.turn);
        int frames = 0;
        while (FixedMath2.stage == FixedMath2.PLACE && frames++ < 300) {
            FixedMath2.step(33);
        }
        Actor cue = FixedMath2.cueBall;
        assertEquals(FixedMath2.AIM, FixedMath2.stage);
        assertFalse(cue.destroyed || cue.removed);
        // -4284416 is -261.5 units, the head string. The x must differ from 4358144 (266 units),
        // where ball 9 stands.
        assertEquals(-4284416, cue.posY);
        assertTrue(cue.posX != 4358144);
        // The chosen spot must overlap no ball.
        assertFalse(Actor.isUnitBlocked(cue));
    }

    @Test
    public void theEightWinsOnceTheGroupIsClearedAndLosesBefore() throws Exception {
        // Side 0 holds group 0, and ball 9 is left only from group 1, so the eight is a legal last
        // pot and side 0 wins.
        Table.only(8, 380, -150, 9, 266, -500);
        FixedMath2.groups[0] = 0;
        FixedMath2.groups[1] = 1;
        Table.potOne();
        assertEquals(FixedMath2.OVER, FixedMath2.stage);
        assertEquals(0, FixedMath2.winner);

        // Fire racks anew.
        GloftMPL3.engine.keyPressed(GloftMPL3.engine.getKeyCode(Canvas.FIRE));
        FixedMath2.step(33);
        assertEquals(FixedMath2.AIM, FixedMath2.stage);
        int balls = 0;
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            balls += a.destroyed ? 0 : 1;
        }
        assertEquals(16, balls);
        assertEquals(-1, FixedMath2.groups[0]);

        // Ball 2, from side 0's own group, is still on the table, so potting the eight loses and
        // side 1 wins.
        Table.only(8, 380, -150, 2, 266, -500);
        FixedMath2.groups[0] = 0;
        FixedMath2.groups[1] = 1;
        Table.potOne();
        assertEquals(FixedMath2.OVER, FixedMath2.stage);
        assertEquals(1, FixedMath2.winner);
    }

    @Test
    public void theCpuPlansAShotThatPotsOnTheCopiesAndPlaysIt() {
        Table.only(9, 360, -560, 1, 150, -300);
        FixedMath2.cueBall.setPos(266 << 14, -400 << 14);
        // turn 1 is the CPU's side, which planShot aims for.
        FixedMath2.turn = 1;
        int[] shot = FixedMath2.planShot();
        // The trial must pot some object ball (a bit above bit 0) without potting the cue ball
        // (bit 0).
        int potted = FixedMath2.tryShot(shot[0], shot[1]);
        assertTrue((potted & ~1) != 0);
        assertEquals(0, potted & 1);
        // The real balls have not moved; the CPU then plays the shot through the cue.
        assertEquals(360 << 14, Table.ball(9).posX);
        int frames = 0;
        // The engine plays the CPU's shot by itself during step, so the loop only waits for ROLL.
        while (FixedMath2.stage != FixedMath2.ROLL && frames++ < 200) {
            FixedMath2.step(33);
        }
        Table.play(2000);
        // The real shot pots exactly what the trial predicted, and side 1 keeps the turn.
        assertEquals(potted, FixedMath2.shotPotted);
        assertEquals(1, FixedMath2.turn);
    }

    @Test
    public void aRouteMayEndInAPocketAfterAnotherSegment() {
        // Builds a route from pockets[0] through ball 1, then extends it to pockets[1].
        RouteSegment ball = new RouteSegment(Table.ball(1), new RouteSegment(FixedMath2.pockets[0], (RouteSegment)null));
        Actor pocket = FixedMath2.pockets[1];
        RouteSegment route = new RouteSegment(pocket, ball);
        // Distance adds up: the previous segment's distance plus the straight hop from its
        // position to the new pocket.
        assertEquals(ball.distance + FixedMath2.hypot(ball.position[0] - pocket.posX, ball.position[1] - pocket.posY),
                route.distance);
    }
}
