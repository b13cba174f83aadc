/*
 * Drives a fixed 128x160 full-screen canvas game from one background thread: start() spawns it,
 * and stop() clears the thread field so the loop ends after its current pass. Each pass runs the
 * one-time setup in state 1 (lookup tables, resources, sounds, more-games settings), updates the
 * current scene in state 2, quits in state 4, then repaints and sleeps at least 70 ms. All game
 * and scene state lives in static fields shared by the loop thread and the UI callbacks. Key
 * events, show/hide notifications and paint() pause into state 3 and resume into state 2 through
 * pauseOnKey and resumeOnKey, while setScene arms timed transitions that updateTransition advances
 * once per pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {

    /**
     * Re-entrancy guard for paint(): it is set while a frame is drawn and cleared on both the
     * normal and exception paths, so a nested paint call returns without drawing.
     */
    private static volatile boolean painting = false;

    /** The thread running this game. */
    private static Thread thread;

    /** The midlet. */
    public static ProjectMain midlet;

    /** True once painting is enabled. */
    private static boolean ready;

    /** The state of the game. */
    private static int state;

    /** The screen state of the game. */
    public static int scene;

    /** Currently displayed logo image. */
    private static Image logoImage;

    /** The index of the current logo image. */
    private static int logoIndex;

    /** The timestamp storing the start time of the logo animations. */
    private static int logoTimestamp;

    /* The animation counter for scene transitions. */
    private static int sceneTimer;

    /** The number of frames the current scene animation takes. */
    private static int sceneDuration;

    /**
     * The scene constant for the scene following the current scene.
     * 
     * @see #updateTransition(int)
     */
    private static int nextScene;

    /** The extra transition info, determining how the scene transition works. */
    private static int transitionType;

    /** Nonzero restarts the current scene transition. */
    public static int pendingAction;

    /** An auxiliary var for passing around an item that could be selected. */
    public static int selectedIndex = -1;

    /** Frame counter for benchmarking. */
    private static long fpsWindowStart;

    /** Frame counter for benchmarking. */
    private static int frameCount;

    /** Frames per second. */
    private static int fps;

    /** Switches the fps display on and off. */
    public static boolean showFps;

    /**
     * Timestamp used to automatically pause the game if the previous frame
     * takes too long.
     */
    private static long lastFrameTime;

    /**
     * Set by the constructor and handed to AudioManager.initialize and PlayerStats.initMenu during
     * setup, because those calls run from the static context of the loop.
     */
    private static GameScreen instance;

    /**
     * Set on frame 5 of the scene 5 transition and read by paint(), which then also draws the
     * bonus layer over the menu; setScene(5) resets it.
     */
    public static boolean specialShown = false;
    public static boolean bonusShown;
    /**
     * Set when pendingAction is nonzero at the end of updateTransition, and cleared whenever
     * setScene arms the transition of scene 0, 3 or 5.
     */
    public static boolean skipRequested = false;

    /**
     * Create the game.
     */
    public GameScreen(ProjectMain midlet) {
        // setState(1) also sets ready, so paint() can draw from here on and the first loop pass
        // runs the one-time setup.
        instance = this;
        GameScreen.midlet = midlet;
        setState(1);
    }

    /**
     * The thread field doubles as the loop's run flag, so a second start() while a loop is alive
     * creates no second thread.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The thread is not interrupted; run() notices the null field only when it next tests the loop
     * condition, so one more frame may still update and paint.
     */
    public final synchronized void stop() {
        thread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Key state is latched in AudioManager on both press and release, so the per-frame
     * latchKeys/flushKeys calls see held keys between events.
     */
    public final void keyReleased(int keyCode) {
        AudioManager.latchKey(keyCode, false);
    }

    public final void keyPressed(int keyCode) {
        System.out.println(" A key was pressed!!! " + keyCode);
        System.out.println("device to key to joystick " + keyCode);
        // Each press is latched for the frame loop and also passed straight to MatchController on
        // the UI thread.
        AudioManager.latchKey(keyCode, true);
        MatchController.processInputKey(keyCode);
    }

    public final void hideNotify() {
        // Key code 0 marks a pause caused by the canvas being hidden; paint() uses code 3 and the
        // slow-frame check in run() uses 2.
        pauseOnKey(0);
    }

    public final void showNotify() {
        resumeOnKey(0);
    }

    public static void pauseOnKey(int keyCode) {
        // Pausing happens only from the running state 2 and only if AudioManager.stopPlayback
        // accepts the key code, so repeated calls while paused do nothing.
        if (state == 2 && AudioManager.stopPlayback(keyCode)) {
            setState(3);
        }
    }

    public static void resumeOnKey(int keyCode) {
        // Resuming clears pending and latched key bits so keys held during the pause do not act in
        // the first running frame, and sets MatchView.flashTimer to 2.
        if (state == 3 && AudioManager.restartLast(keyCode)) {
            AudioManager.pendingKeys = 0;
            AudioManager.keyBits = 0;
            setState(2);
            MatchView.flashTimer = 2;
        }
    }

    public final void run() {
        // Full-screen mode is requested on the loop thread before the first frame, and
        // lastFrameTime starts here so the first slow-frame check measures from the loop start.
        setFullScreenMode(true);
        lastFrameTime = System.currentTimeMillis();

        try {
            while (thread != null) {

                GameScreen self = this;

                AudioManager.latchKeys();
                // One-time setup: it ends with setState(2), so this block runs on the first pass
                // only.
                if (state == 1) {
                    AudioManager.initialize(midlet, instance);
                    ResourceLoader.init(midlet);
                    // Builds 256 ints from 16-bit little-endian pairs read 2 bytes apart: entries
                    // 0..63 come from bytes 0..127, entry 64 is 65536 and flips the step, so
                    // entries 65..127 reread pairs 126 down to 2 (entry 65 equals 63, entry 127
                    // equals 1). The second pass repeats this negated into 128..255; if the file
                    // is missing, all entries stay 0.
                    byte[] sinTable = ResourceLoader.readAll("/sintab.bin");
                    int[] fixedValues = new int[256];
                    if (sinTable != null) {
                        int outIndex = 0;
                        for (int pass = 0; pass < 2; pass++) {
                            // step, pos and srcIndex restart on each pass because the first pass
                            // left the step negative at -2.
                            int step = 2;
                            int pos = 0;
                            int srcIndex = 0;
                            while (pos < 128) {
                                int value;
                                if (pos == 64) {
                                    value = 65536;
                                    step = -step;
                                } else {
                                    value = (sinTable[srcIndex] & 0xff)
                                            | ((sinTable[srcIndex + 1] & 0xff) << 8);
                                }
                                if (pass == 1) {
                                    value = -value;
                                }
                                fixedValues[outIndex] = value;
                                outIndex++;
                                pos++;
                                srcIndex += step;
                            }
                        }
                    }
                    MathUtil.fixedTable = fixedValues;

                    byte[] atanData = ResourceLoader.readAll("/atan.bin");
                    // 520 bytes are 8 rows of 64 entries (512) plus a tail at 512..519 copied from
                    // bytes 24..31 of the file.
                    byte[] lookup = new byte[520];
                    System.arraycopy(atanData, 24, lookup, 0x200, 8);
                    int rowIndex = 0;
                    int outBase = 0;
                    // rowIndex moves by 2 over 0..14, so the 16 leading bytes give 8 (start, step)
                    // pairs; each row starts at its start byte and adds the step byte after every
                    // set bit.
                    while (rowIndex < 16) {
                        byte startByte = atanData[rowIndex];
                        byte stepByte = atanData[rowIndex + 1];
                        int dst = outBase;
                        byte cur = startByte;
                        byte[] src = atanData;
                        byte[] dstArray = lookup;
                        int value = cur;
                        // Bits are read most significant first from byte 16 onward; srcBit is
                        // reset here for every row, so each row reads the same 64 bits in bytes
                        // 16..23 with its own start and step.
                        int srcBit = 0x10;
                        int bitPos = 7;
                        for (int k = 0; k < 64; k++) {
                            dstArray[k + dst] = (byte) value;
                            if ((src[srcBit] & 1 << bitPos) != 0) {
                                value += stepByte;
                            }
                            if (--bitPos < 0) {
                                bitPos = 7;
                                srcBit++;
                            }
                        }
                        rowIndex += 2;
                        outBase += 64;
                    }
                    MathUtil.lookupTable = lookup;
                    MathUtil.corners = new int[4][2];
                    MathUtil.intersection = new int[2];
                    MatchController.reset();
                    FormationLayout.loadFormations();
                    BattleAi.loadResources();
                    BitmapFont.setMidlet(midlet);
                    PlayerStats.initMenu(instance);
                    MatchView.loadSprites();
                    // setScene(0) arms the first transition before sounds and more-games settings
                    // load; setState(2) then lets the next pass start updating it.
                    setScene(0);
                    String[] sounds = new String[0x0D];
                    // The 13 sound names are snd0 to snd12.
                    for (int i = 0; i < 13; i++) {
                        sounds[i] = "snd" + i;
                    }
                    AudioManager.load(sounds, 0x0D);
                    readMoreGamesConfig();
                    setState(2);
                }
                if (state == 2) {
                    // The finished flag is taken before the keys are latched and is passed to the
                    // overlay in scene 6 or the menu update in scenes 1, 4 and 7.
                    boolean consumed = AudioManager.consumeFinished();
                    AudioManager.latchKeys();

                    switch (scene) {
                    default:
                        break;

                    case 0: // '\0'
                    case 3: // '\003'
                    case 5: // '\005'
                        // Scenes 0, 3 and 5 are timed transitions; pendingKeys is given so that
                        // scene 5 can wait for a key at its end.
                        updateTransition(AudioManager.pendingKeys);
                        break;

                    case 6: // '\006'
                        // cameraLocked is set by setState(3) when a pause hits scene 6 with an
                        // action type other than 128, so the first running frame after the resume
                        // moves to scene 7.
                        if (MatchController.cameraLocked) {
                            MatchController.cameraLocked = false;
                            setScene(7);
                        } else {
                            MatchController.notifyOverlay(10L, consumed);
                        }
                        MatchView.updateCamera();
                        break;

                    case 7: // '\007'
                        // Falls through into the menu update shared with scenes 1 and 4 after
                        // forcing menuState to 1.
                        PlayerStats.menuState = 1;

                    case 1: // '\001'
                    case 4: // '\004'
                        PlayerStats.updateMenu(AudioManager.pendingKeys, consumed);
                        // Pending keys are consumed here so the menu handles each press once.
                        AudioManager.pendingKeys = 0;
                        break;

                    case 2: // '\002'
                        // Logo sequence: setScene(2) sets logoIndex to -1, so the first frame
                        // resets the menu and loads logo0.png, each further 3000 ms loads the
                        // next, and reaching index 3 moves to scene 3; with three logos the scene
                        // lasts about 9 seconds.
                        int nextIndex = -1;
                        // Both timestamps are truncated to int the same way, so their difference
                        // still gives the elapsed milliseconds.
                        int elapsed = (int) System.currentTimeMillis()
                                - logoTimestamp;
                        if (logoIndex < 0) {
                            PlayerStats.resetMenu();
                        }
                        if (elapsed > 3000 || logoIndex < 0) {
                            logoIndex++;
                            logoImage = null;
                            if (logoIndex >= 3) {
                                nextIndex = 3;
                            } else {
                                logoImage = ResourceLoader
                                        .loadImage("/logo" + logoIndex + ".png");
                            }
                            logoTimestamp = (int) System.currentTimeMillis();
                        }
                        if (nextIndex >= 0) {
                            setScene(3);
                        }
                        break;
                    }
                    AudioManager.flushKeys();
                }

                if (state == 4) {
                    midlet.quit();
                    // After stop() the loop still finishes this pass, painting and sleeping once
                    // more before it exits.
                    self.stop();
                }

                AudioManager.flushKeys();
                repaint();
                serviceRepaints();

                // sinceFrame measures the time from the end of the previous sleep through this
                // frame's update and repaint, since lastFrameTime is refreshed after each sleep.
                GameScreen current = this;
                long sinceFrame;
                if ((sinceFrame = System.currentTimeMillis() - lastFrameTime) > 2500L) {
                    // A frame that takes more than 2.5 s, for instance after the device suspended
                    // the thread, pauses the game with key code 2.
                    pauseOnKey(2);
                }

                // fps holds the count of passes in the last window of at least one second; since
                // every pass sleeps at least 70 ms, it cannot exceed about 14.
                if (System.currentTimeMillis() - fpsWindowStart >= 1000L) {
                    fps = frameCount;
                    frameCount = 0;
                    fpsWindowStart = System.currentTimeMillis();
                }

                frameCount++;

                // Adjust the interval for the scene
                long sleepTime;
                // In scene 6 the sleep aims at 84 ms per frame minus the work time, so 10 ms of
                // work gives 74 ms; the 70 ms floor below means other scenes also sleep 70 ms
                // rather than 1 ms.
                if (scene == 6) {
                    sleepTime = 84L - sinceFrame;
                } else {
                    sleepTime = 1L;
                }
                // Sleep at least 70 ms per frame
                if (sleepTime < 70)
                    sleepTime = 70;

                try {
                    if (sleepTime > 0)
                        Thread.sleep(sleepTime);
                } catch (Exception ignored) {
                }

                // Refresh the lastFrameTime so we don't incorrectly pause
                // when resuming from sleep.
                lastFrameTime = System.currentTimeMillis();
            }

            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void paint(Graphics g) {

        try {
            // Nothing is drawn until setState(1) has set ready.
            if (!ready) {
                return;
            }

            // A paint while the canvas is not shown pauses the game with code 3; the next paint
            // while shown and paused resumes it.
            if (!isShown()) {
                pauseOnKey(3);
            } else if (state == 3) {
                resumeOnKey(3);
            }
            if (painting) {
                return;
            }
            painting = true;

            switch (state) {
            // Any state but 2 only clears the whole 128x160 screen to black.
            default:
                // Clear the screen if not in-game
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                break;
            case 2:
                switch (scene) {
                case 0:
                case 3:
                    PlayerStats.drawMenu(g, sceneTimer, sceneDuration);
                    break;
                case 5:
                    PlayerStats.drawMenu(g, sceneTimer, sceneDuration);
                    // specialShown is set on frame 5 of the scene 5 transition, so the bonus layer
                    // appears over the menu for the rest of that transition.
                    if (specialShown) {
                        PlayerStats.menuState = 1;
                        PlayerStats.drawBonus(g);
                    }
                    break;
                case 7:
                    // Scene 7 draws the match only while menuState is above 0; the update loop
                    // sets it to 1 each frame in this scene.
                    if (PlayerStats.menuState > 0) {
                        try {
                            MatchView.render(g);
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 1:
                case 4:
                    PlayerStats.drawBonus(g);
                    break;
                case 6:
                    try {
                        // A failed match render is swallowed here so the rest of the frame, such
                        // as the fps overlay, still draws and painting is reset.
                        MatchView.render(g);
                    } catch (Exception ex) {
                    }
                    break;
                case 2:
                    g.setGrayScale(0xFF);
                    g.fillRect(0, 0, 128, 160);
                    if (logoImage != null) {
                        g.setClip(0, 0, 128, 160);
                        // Logos are centred at (64, 80). For logo 1 with logoMode not 1 and a logo
                        // 100 px high, num becomes 80 + 20500/1000/2 = 90 and the clip spans y 40
                        // to 119 (79 px), so the image drawn over 40..140 loses its bottom 21
                        // rows.
                        int num = 80;
                        if (logoIndex == 1 && PlayerStats.logoMode != 1) {
                            num = num
                                    + ((logoImage.getHeight() * 205) / 1000 / 2);
                            g.setClip(0, num - logoImage.getHeight() / 2, 128,
                                    (logoImage.getHeight() * 795) / 1000);
                        }
                        g.drawImage(logoImage, 64, num, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                default:
                    break;
                }

                // The fps box is drawn after any scene with a full-screen clip so that a clip left
                // by a scene cannot hide it.
                if (showFps) {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 48, 16);
                    g.setColor(255, 255, 255);
                    g.drawString(fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

            painting = false;
            return;
        } catch (Exception exception) {
            painting = false;
            return;
        }
    }

    public static void setState(int state) {
        // Every state change drops pending keys so a press meant for the old state is not applied
        // to the new one.
        AudioManager.pendingKeys = 0;
        GameScreen.state = state;
        switch (state) {
        case 1:
            ready = true;
            break;

        case 3:
            // Pausing during scene 6: an action type other than 128 clears menuFlags[1] and locks
            // the camera so the scene moves to 7 on resume, while type 128 calls
            // performAction(128, -1, -1, -1) unless lastCode is -93, 2 or 7.
            if (scene == 6) {
                if (MatchController.actionType != 128) {
                    PlayerStats.menuFlags[1] = 0;
                    MatchController.cameraLocked = true;
                } else if (PlayerStats.lastCode != -93
                        && PlayerStats.lastCode != 2
                        && PlayerStats.lastCode != 7) {
                    MatchController.performAction(128, -1, -1, -1);
                }
            }
        // Case 3 falls through to this return, so only states 1 and 2 change anything else.
        default:
            return;

        case 2:
            PlayerStats.menuState = 5;
            break;
        }
    }

    public static void setScene(int scene) {
        // Both pending and latched key bits are cleared so a key that ended the old scene does not
        // act in the new one.
        AudioManager.pendingKeys = 0;
        AudioManager.keyBits = 0;
        GameScreen.scene = scene;
        switch (scene) {
        case 0:
            // Starting at -2 with a duration of 16 makes a transition take 20 updateTransition
            // calls: the timer reaches 0 on the second call and isSceneFinished holds at 18.
            sceneTimer = -2;
            transitionType = 2;
            sceneDuration = 16;
            nextScene = 1;
            skipRequested = false;
            break;

        case 3:
            PlayerStats.clearMenu();
            sceneTimer = -2;
            transitionType = 1;
            sceneDuration = 16;
            nextScene = 4;
            AudioManager.stopCurrent();
            skipRequested = false;
            break;

        case 5:
            PlayerStats.clearMenu();
            sceneTimer = -2;
            transitionType = 3;
            pendingAction = 0;
            sceneDuration = 16;
            nextScene = 6;
            specialShown = false;
            bonusShown = false;
            AudioManager.stopCurrent();
            AudioManager.clearLast();
            skipRequested = false;
            break;

        case 4:
            PlayerStats.pendingSlot = -1;
            // The sound event 0 is triggered only when nothing is playing, so entering scene 4
            // does not restart a running track.
            if (!AudioManager.getPlaying()) {
                MatchController.triggerSoundEvent(0);
            }
            PlayerStats.openMenu();
            break;

        case 2:
            logoIndex = -1;
            logoImage = null;
            break;

        case 7:
            // Game mode 3 shows menu 3 and returns; any other mode shows menu 0 and falls into the
            // empty case 1.
            if (MatchController.gameMode == 3) {
                PlayerStats.showMenu(3);
                return;
            } else {
                PlayerStats.showMenu(0);
            }
        case 1:
        }
    }

    private static void updateTransition(int flags) {

        // pendingAction is zeroed before the frame's work so that only a value set by calls made
        // during this frame counts.
        sceneTimer++;
        pendingAction = 0;
        // Timer 0 is the setup frame: it resets the menu and releases match resources. If this
        // sets pendingAction or throws, the timer goes back to -1 so the setup runs again on the
        // next call.
        if (sceneTimer == 0) {
            try {
                switch (scene) {
                default:
                    break;

                case 0:
                case 3:
                case 5:
                    PlayerStats.resetMenu();
                    MatchView.releaseResources();
                    break;
                }
                if (pendingAction != 0) {
                    sceneTimer = -1;
                }
            } catch (Exception exception) {
                sceneTimer = -1;
            }
        }
        if (isSceneFinished()) {
            // At the end, scene 5 holds on its last frame until one of the key bits 0x50 is in
            // flags; scenes 0 and 3 move to nextScene at once, so 0 goes to 1, 3 to 4 and 5 to 6.
            if (scene == 5 && (flags & 0x50) == 0) {
            } else {
                if (scene == 5) {
                    PlayerStats.setMenuItem(8, 8);
                }
                selectedIndex = -1;
                setScene(nextScene);
            }
        } else if (sceneTimer >= 0) {
            // Timer values 16 and 17 do no work; they only delay the end of the transition by two
            // frames.
            if (sceneTimer >= sceneDuration) {

            } else {
                switch (scene) {
                default:
                    break;

                case 0:
                case 3:
                    PlayerStats.stepMenu(transitionType, sceneTimer,
                            selectedIndex, 0);
                    break;

                case 5:
                    // Scene 5 spreads its loading over frames: 0..5 step the menu, with menu 4
                    // shown and specialShown set on frame 5, 6..12 call loadMode(0..6), and 13..15
                    // call runPhase(0..2).
                    if (sceneTimer < 6) {
                        PlayerStats.stepMenu(transitionType, sceneTimer,
                                selectedIndex, 0);
                        if (sceneTimer == 5) {
                            PlayerStats.showMenu(4);
                            specialShown = true;
                        }
                    } else if (sceneTimer < 0x0D) {
                        MatchView.loadMode(sceneTimer - 6);
                    } else if (sceneTimer < 16) {
                        MatchController.runPhase(sceneTimer - 13);
                    }
                    // Yielding after each loading step lets other threads, such as the UI thread
                    // that paints, run between the heavy frames.
                    Thread.yield();
                    break;
                }
            }
        }
        if (pendingAction != 0) {
            skipRequested = true;
            // A pending action seen after the setup frame sends the timer back to -1, so the
            // transition restarts from its setup frame on the next call.
            if (sceneTimer > 0) {
                sceneTimer = -1;
            }
        }
    }

    public static boolean isSceneFinished() {
        // With sceneDuration 16 this is true from timer 18, two calls after the last working frame
        // 15.
        return sceneTimer >= sceneDuration + 2;
    }

    /**
     * Reads the more-games settings from the application properties into PlayerStats: MG_Impl
     * chooses the mode (static, wap or wapstatic, in any case), and anything else, a missing
     * value, an empty product list or no known products sets menuMode to -1.
     */
    public static void readMoreGamesConfig() {
        String moreGamesMode;
        PlayerStats.menuIds = new int[3];
        PlayerStats.menuUrls = new String[3][2];
        String moreGamesProp = midlet
                .getAppProperty("MG_Impl");
        if (moreGamesProp == null) {
            moreGamesMode = "off";
        } else {
            moreGamesMode = moreGamesProp.toLowerCase();
            if ((!moreGamesMode.equals("static"))
                    && (!moreGamesMode.equals("wap"))
                    && (!moreGamesMode.equals("wapstatic"))) {
                moreGamesMode = "off";
            } else {
                final String wapUrl = midlet
                        .getAppProperty("MoreGames_WAP_URI");
                if (moreGamesMode.equals("wap")
                        || moreGamesMode.equals("wapstatic")) {
                }
            }
        }
        if (moreGamesMode.equals("off")) {
            PlayerStats.menuMode = -1;
            return;
        }
        final String propertyValue = midlet
                .getAppProperty("MG_PRODUCTS");
        if (propertyValue == null) {
            PlayerStats.menuMode = -1;
            return;
        }
        if (propertyValue.trim().equals("")) {
            PlayerStats.menuMode = -1;
            return;
        }
        // MG_PRODUCTS is split on commas without trimming each token, so in "a, b" the second
        // identifier is " b". Each token is lowercased and matched against the three menuNames; a
        // match stores its index in the next menuIds slot and reads MG_BUYURI_ and MG_CATURI_ plus
        // the uppercased identifier, keeping blank URLs as null.
        int entryCount = 0;
        final String products = propertyValue.trim();
        int position = 0;
        while (position >= 0) {
            final int nextComma = products.indexOf(',', position);
            final String identifier;
            if (nextComma > 0) {
                identifier = products.substring(position, nextComma)
                        .toLowerCase();
            } else {
                identifier = products.substring(position).toLowerCase();
            }
            if (nextComma == -1) {
                position = -1;
            } else {
                position = nextComma + 1;
            }
            for (int i = 0; i < 3; i++) {
                if (identifier.equals(PlayerStats.menuNames[i])) {
                    PlayerStats.menuIds[entryCount] = i;
                    final String buyUrl = midlet
                            .getAppProperty("MG_BUYURI_" + identifier.toUpperCase());
                    if (buyUrl == null
                            || buyUrl.trim().equals("")) {
                        PlayerStats.menuUrls[i][0] = null;
                    } else {
                        PlayerStats.menuUrls[i][0] = buyUrl.trim();
                    }
                    final String catUrl = midlet
                            .getAppProperty("MG_CATURI_" + identifier.toUpperCase());
                    if (catUrl == null || catUrl.trim().equals("")) {
                        PlayerStats.menuUrls[i][1] = null;
                    } else {
                        PlayerStats.menuUrls[i][1] = catUrl.trim();
                    }
                    entryCount++;
                }
            }
            // After each token, the menuIds slots not yet filled are set back to -1, so unused
            // entries always read -1.
            for (int i = entryCount; i < 3; i++) {
                PlayerStats.menuIds[i] = -1;
            }
        }

        PlayerStats.menuCount = (byte) entryCount;
        if (entryCount == 0) {
            PlayerStats.menuMode = -1;
            return;
        }
        // wap gives menuMode 1 with URLs kept, static gives 0 with every URL cleared, and
        // wapstatic gives 0 with its URLs kept.
        if (moreGamesMode.equals("wap")) {
            PlayerStats.menuMode = 1;
        } else {
            if (moreGamesMode.equals("static")) {
                for (int i = 0; i < 3; i++) {
                    PlayerStats.menuUrls[i][0] = null;
                    PlayerStats.menuUrls[i][1] = null;
                }

            }
            PlayerStats.menuMode = 0;
        }
    }

}
