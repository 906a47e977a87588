/*
 * Checks content purchases made through PlayerClient against a BillingServer on the loopback
 * address, and checks that pausing and restarting the MIDlet keeps the same engine. A request runs
 * on its own thread, so answer polls parseResponse every 20 ms, up to 200 times, until the result
 * code is no longer -2, the value it holds while waiting.
 */
import static org.junit.Assert.*;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class PurchaseTest {
    private static int answer(PlayerClient client) throws Exception {
        for (int i = 0; i < 200; ++i) {
            client.parseResponse();
            if (client.getResultCode() != -2) {
                return client.getResultCode();
            }
            Thread.sleep(20);
        }
        return -2;
    }

    private static PlayerClient buy(int port) {
        PlayerClient client = new PlayerClient();
        client.sendContentPurchase("http://127.0.0.1:" + port + "/billing", "guest", "0", "1", "EN", "");
        return client;
    }

    @Test
    public void theBillingServerAnswersUnpaidPaidOrNotAtAll() throws Exception {
        Table.start();
        HttpServer server = BillingServer.start(18087);
        try {
            // Nothing has been paid yet, so the server answers NOT_PAID.
            assertEquals(BillingServer.NOT_PAID, answer(buy(18087)));
            BillingServer.setPaid("gold");
            PlayerClient paid = buy(18087);
            assertEquals(0, answer(paid));
            // A paid request also returns the item name that was set on the server.
            assertEquals("gold", paid.getResponseData());
        } finally {
            BillingServer.setPaid(null);
            server.stop(0);
        }
        // With the server stopped the request fails, giving -1.
        assertEquals(-1, answer(buy(18087)));
    }

    @Test
    public void theSoftKeyBuysAndShowsTheOutcome() throws Exception {
        Table.start();
        HttpServer server = BillingServer.start(8087);
        try {
            // -6 is the soft key that buys. The loop runs at least once, then keeps going until
            // FixedMath2.purchase clears or 200 frames have passed.
            GloftMPL3.engine.keyPressed(-6);
            for (int i = 0; i < 200 && FixedMath2.purchase != null || i == 0; ++i) {
                FixedMath2.step(33);
                Thread.sleep(10);
            }
            assertEquals("NOT BOUGHT " + BillingServer.NOT_PAID, FixedMath2.purchaseText);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pauseHoldsTheTableAndStartResumesTheSameEngine() throws Exception {
        Table.start();
        Table.only();
        // A long, full-power shot keeps the ball moving when the app is paused.
        Table.shoot(266, -300, 266, -600, 16384, false);
        FixedMath2 engine = GloftMPL3.engine;
        GloftMPL3.instance.startApp();
        Thread.sleep(300);
        GloftMPL3.instance.pauseApp();
        Thread.sleep(100);
        int y = FixedMath2.cueBall.posY;
        assertTrue(y < -300 << 14);
        Thread.sleep(300);
        // While paused, the ball must not move at all over 300 ms.
        assertEquals(y, FixedMath2.cueBall.posY);
        GloftMPL3.instance.startApp();
        Thread.sleep(200);
        // startApp resumed the existing engine instead of creating another, and the ball moved
        // again.
        assertSame(engine, GloftMPL3.engine);
        assertTrue(FixedMath2.cueBall.posY != y);
        // Stops the engine loop again, so later tests can step it themselves.
        FixedMath2.pause();
    }
}
