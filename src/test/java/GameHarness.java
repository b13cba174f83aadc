import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.fail;

/** Runs ProjectMain in MicroEmulator's headless mode in this JVM and reaches into the game's statics. */
final class GameHarness {
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet as the emulator does, on a 128x160 screen; extra arguments go before the MIDlet. */
    static void start(String... extra) {
        final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "128", "160"));
        args.addAll(Arrays.asList(extra));
        args.add("ProjectMain");
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        }.start();
    }

    static Object get(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    /** The game loop ends on its first exception, so a live game thread means no exception so far. */
    static boolean gameAlive() throws Exception {
        Thread t = (Thread) get("GameScreen", "thread");
        return t != null && t.isAlive();
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (scene " + getInt("GameScreen", "scene") + ", game thread alive " + gameAlive() + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitForScene(final int scene, long millis) throws Exception {
        waitFor("scene " + scene, millis, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameScreen", "scene") == scene && getInt("GameScreen", "state") == 2;
            }
        });
    }

    /** Presses and releases a MIDP key code on the game's canvas, long enough for the game loop to see it. */
    static void key(int code) throws Exception {
        GameScreen screen = (GameScreen) get("GameScreen", "instance");
        screen.keyPressed(code);
        Thread.sleep(200);
        screen.keyReleased(code);
        Thread.sleep(250);
    }
}
