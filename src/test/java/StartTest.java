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
            assertTrue(a.posX - Table.RADIUS > 2015232 && a.posX + Table.RADIUS < 6684672);
            assertTrue(-a.posY - Table.RADIUS > 2015232 && -a.posY + Table.RADIUS < 11091968);
            // Renderer3D drew each ball's sprite where Actor.update projects it.
            int[] bounds = FixedMath2.actorBounds[a.depthLevel];
            assertEquals(1, bounds[4]);
            assertEquals(FixedMath2.screenH(a.posY), bounds[0] + (bounds[2] - 2) / 2, 1);
            assertEquals(FixedMath2.screenV(a.posX), bounds[1] + (bounds[3] - 3) / 2, 1);
        }
        assertEquals(16, count);
        assertEquals(FixedMath2.AIM, FixedMath2.stage);
    }

    @Test
    public void textIsMeasuredWithoutTheSeparatorThatIsSet() throws Exception {
        Table.start();
        SpriteSheet font = FixedMath2.sheets[0];
        font.measureText("AB", null);
        int width = SpriteSheet.textMaxWidth;
        SpriteSheet.setSeparator('#');
        try {
            font.measureText("A#B", null);
            assertEquals(width, SpriteSheet.textMaxWidth);
        } finally {
            SpriteSheet.setSeparator('|');
        }
    }
}
