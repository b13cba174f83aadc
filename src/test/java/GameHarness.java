import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.fail;

/** Runs ProjectMain in MicroEmulator's headless mode in this JVM and reaches into the game's statics. */
final class GameHarness {
    /**
     * Throws Exception so conditions can read statics by reflection.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet as the emulator does, on a 128x160 screen; extra arguments go before the MIDlet. */
    static void start(String... extra) {
        // The system class loader makes the game's classes the same ones the tests reference
        // directly, so their statics are shared.
        final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "128", "160"));
        args.addAll(Arrays.asList(extra));
        args.add("ProjectMain");
        // Runs on a thread of its own, so start returns at once and the caller polls for scenes.
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        }.start();
    }

    static Object get(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        // Needed to read private statics; the null receiver works because only static fields are
        // read.
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String className, String name) throws Exception {
        // Going through Number accepts int, short and byte fields alike.
        return ((Number) get(className, name)).intValue();
    }

    /** The game loop ends on its first exception, so a live game thread means no exception so far. */
    static boolean gameAlive() throws Exception {
        Thread t = (Thread) get("GameScreen", "thread");
        return t != null && t.isAlive();
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The failure reports the scene and whether the game thread still runs.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (scene " + getInt("GameScreen", "scene") + ", game thread alive " + gameAlive() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for GameScreen's running state (2), which the boot reaches once everything has loaded. */
    static void waitForRunning() throws Exception {
        waitFor("the running state", 20000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameScreen", "state") == 2;
            }
        });
    }

    static void waitForScene(final int scene, long millis) throws Exception {
        waitFor("scene " + scene, millis, new Condition() {
            public boolean holds() throws Exception {
                // The scene number alone is not enough; state 2 means it has finished loading.
                return getInt("GameScreen", "scene") == scene && getInt("GameScreen", "state") == 2;
            }
        });
    }

    /** Starts the MIDlet, answers the sound prompt with fire and waits for the main menu. */
    static void bootToMainMenu() throws Exception {
        start();
        waitForScene(1, 30000);
        key(-5);
        waitForScene(4, 30000);
    }

    static void typeKeys(int... codes) throws Exception {
        for (int c : codes)
            key(c);
    }

    /** Presses and releases a MIDP key code on the game's canvas, long enough for the game loop to see it. */
    static void key(int code) throws Exception {
        // Held 200 ms and followed by a 250 ms gap, so the loop sees both the press and the
        // release.
        key(code, 200);
    }

    static void key(int code, int holdMillis) throws Exception {
        GameScreen screen = (GameScreen) get("GameScreen", "instance");
        screen.keyPressed(code);
        Thread.sleep(holdMillis);
        screen.keyReleased(code);
        Thread.sleep(250);
    }

    /** Moves the menu cursor down to the entry showing text id item and selects it with fire. */
    static void choose(int item) throws Exception {
        int[] items = (int[]) get("PlayerStats", "items");
        int i = 0;
        while (i < items.length && items[i] != item)
            i++;
        if (i == items.length)
            fail("no menu entry " + item + " in " + Arrays.toString(items));
        // The cursor is moved only downward.
        while (getInt("PlayerStats", "cursor") != i)
            key(-2);
        key(-5);
    }

    /** From the main menu: Play, the mode menu's entry (9 match, 10 shoot-out, 11 training, 12 free kicks),
     *  the first two teams, then fire on the finished pre-match screen: the match scene runs. */
    static void startMatch(int modeItem) throws Exception {
        choose(3);
        choose(modeItem);
        // Two fires take the first two teams.
        key(-5);
        key(-5);
        waitFor("the pre-match screen", 20000, new Condition() {
            public boolean holds() throws Exception {
                return getInt("GameScreen", "scene") == 5 && GameScreen.isSceneFinished();
            }
        });
        key(-5);
        waitForScene(6, 5000);
    }

    static void waitForAction(final int type, long millis) throws Exception {
        waitFor("action type " + type, millis, new Condition() {
            public boolean holds() throws Exception {
                return MatchController.actionType == type;
            }
        });
    }

    /** Runs setup while the game loop stands still: on MicroEmulator's event thread, once the game thread
     *  waits there for the repaint that ends its frame, so no frame sees half of the change. */
    static void betweenFrames(final Runnable setup) throws Exception {
        final Thread game = (Thread) get("GameScreen", "thread");
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(GameScreen.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 2000;
                    // Waits at most 2 s for the game thread to be waiting. After that, setup runs
                    // anyway.
                    while (game.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
                        Thread.yield();
                    setup.run();
                } finally {
                    // In finally, so await returns even if setup throws.
                    done.countDown();
                }
            }
        });
        done.await();
    }

    /** Fire skips the pauses of a match until open play (action type 2). */
    static void toPlay() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (MatchController.actionType != 2) {
            // Fails at once if the game loop has died, instead of pressing keys for 30 s.
            if (System.currentTimeMillis() > end || !gameAlive())
                fail("no open play (action type " + MatchController.actionType + ")");
            // Fire skips and takes the user's restarts; a penalty of the user's is shot with the meter key 0, held
            // and let go.
            if (MatchController.actionType == 1024 && MatchController.actionSubtype == 32768)
                key(48, 900);
            else
                key(-5);
        }
    }
}
