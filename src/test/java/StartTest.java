/*
 * Checks the table right after Table.start. All 16 balls must be at rest inside the play box and
 * drawn where the engine projects them, a fixed seed must still rack only unit orientations, and
 * text measurement must skip the separator character.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void theRackStandsAtRestInsideThePlayBoxAndIsDrawn() throws Exception {
        Table.start();
        FixedMath2.render(FixedMath2.frameBuffer);
        int count = 0;
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            ++count;
            assertEquals(0, a.speedScale);
            // The play box runs from 2015232 to 6684672 in x and from 2015232 to 11091968 in -y,
            // and every ball's whole disc must lie inside it.
            assertTrue(a.posX - Table.RADIUS > 2015232 && a.posX + Table.RADIUS < 6684672);
            assertTrue(-a.posY - Table.RADIUS > 2015232 && -a.posY + Table.RADIUS < 11091968);
            // Renderer3D drew each ball's sprite where Actor.update projects it.
            int[] bounds = FixedMath2.actorBounds[a.type];
            // bounds[4] is 1 for a drawn ball.
            assertEquals(1, bounds[4]);
            // The centre of the drawn rectangle must be within one pixel of the projection. World
            // y sets the screen horizontal (screenH) and world x the vertical (screenV).
            assertEquals(FixedMath2.screenH(a.posY), bounds[0] + (bounds[2] - 2) / 2, 1);
            assertEquals(FixedMath2.screenV(a.posX), bounds[1] + (bounds[3] - 3) / 2, 1);
        }
        assertEquals(16, count);
        assertEquals(FixedMath2.AIM, FixedMath2.stage);
    }

    @Test
    public void aRackStartsWhateverOrientationsItDraws() throws Exception {
        Table.start();
        // With this seed a ball's random orientation came out as zero, and racking divided by it.
        FixedMath2.random = new java.util.Random(3139);
        try {
            FixedMath2.newRack();
        } finally {
            FixedMath2.random = new java.util.Random();
        }
        for (Actor a = Actor.firstUnit; a != null; a = a.nextInList) {
            Quaternion q = a.orientation;
            long lengthSquared = (long)q.w * q.w + (long)q.x * q.x + (long)q.y * q.y + (long)q.z * q.z;
            // Each orientation must be a unit quaternion: its squared length is 16384 squared,
            // within 16384 * 64.
            assertEquals(16384 * 16384, lengthSquared, 16384 * 64);
        }
    }

    @Test
    public void textIsMeasuredWithoutTheSeparatorThatIsSet() throws Exception {
        Table.start();
        SpriteSheet font = FixedMath2.sheets[0];
        // The width of "AB" alone is the reference.
        font.measureText("AB", null);
        int width = SpriteSheet.textMaxWidth;
        SpriteSheet.setSeparator('#');
        try {
            font.measureText("A#B", null);
            // With '#' as the separator, "A#B" must measure the same as "AB". The finally block
            // restores '|'.
            assertEquals(width, SpriteSheet.textMaxWidth);
        } finally {
            SpriteSheet.setSeparator('|');
        }
    }
}
