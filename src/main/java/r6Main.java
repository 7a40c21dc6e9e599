/*
 * MIDlet entry point: construction stores the instance, creates the GameCanvas and calls
 * saveProgress(false); the lifecycle callbacks delegate to the canvas.
 */
import javax.microedition.midlet.MIDlet;

public class r6Main extends MIDlet {
    static r6Main app;
    static GameCanvas canvas;
    static long seed = 12345678L;

    public r6Main() {
        app = this;
        canvas = new GameCanvas();
        GameCanvas.saveProgress(false);
    }

    public final void startApp() {
        canvas.refreshDisplay();
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
