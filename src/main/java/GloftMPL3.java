/*
 * MIDlet entry point that stores itself in instance. On the first startApp it builds a FixedMath2
 * engine from this MIDlet and its Display and calls init, then calls start on every startApp.
 * Pausing and destroying act on FixedMath2's static pause and exitCode.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMPL3 extends MIDlet {
    public GloftMPL3() {
        instance = this;
    }
    public final void startApp() {
        if (engine == null) {
            GloftMPL3.engine = new FixedMath2(this, Display.getDisplay(this));
            engine.init();
        }
        engine.start();
    }
    public final void pauseApp() {
        FixedMath2.pause();
    }
    public final void destroyApp(boolean b) {
        if (engine != null) {
            FixedMath2.exitCode = -1;
        }
    }
    public static GloftMPL3 instance;
    public static FixedMath2 engine;
}
