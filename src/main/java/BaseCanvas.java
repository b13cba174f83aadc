import javax.microedition.lcdui.Canvas;

/** The MIDP Canvas the game draws on; GameScreen overrides its paint, key and notify methods. */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
    }
}
