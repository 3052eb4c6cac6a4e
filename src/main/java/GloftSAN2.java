/*
 * Bridges the MIDlet lifecycle to the game: the first start builds, initializes and attaches a 320
 * by 240 game; every start resumes it, pause pauses the engine, and destroy exits only once a game
 * exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point; the game is created on the first start.
public final class GloftSAN2 extends MIDlet {

    public static Game engine;
    public static GloftSAN2 instance;

    public GloftSAN2() {
        instance = this;
    }

    public final void startApp() {
        // The engine field is static, so later startApp calls after a pause skip creation and only
        // resume the game already built.
        if (engine == null) {
            engine = new Game(this, Display.getDisplay(this));
            engine.init();
            Launcher.attach(instance, engine, 320, 240);
        }
        engine.resume();
    }

    public final void pauseApp() {
        Engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            Engine.exit();
        }
    }
}
