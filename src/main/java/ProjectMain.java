/*
 * Ties the game screen to the MIDlet lifecycle: the constructor builds it, startApp shows, starts
 * and resumes it, pauseApp pauses it, and destroyApp stops it and all audio.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {
    private static GameScreen canvas;
    private static Display display;
    
    public ProjectMain(){
        canvas = new GameScreen(this);
    }
    
    public void startApp(){
        display = Display.getDisplay(this);
        // The screen is null after destroyApp, so a later startApp shows nothing.
        if(canvas != null){
            display.setCurrent(canvas);
            canvas.start();
            GameScreen.resumeOnKey(1);
        }

    }
    
    public void pauseApp(){
        GameScreen.pauseOnKey(1);
    }
    
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    protected void destroyApp(boolean unconditional){
        if(canvas != null){
            canvas.stop();
        }
        AudioManager.stopAll();
        // Clearing the static reference makes the null checks skip teardown if it runs again.
        canvas = null;
    }
}
