import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end's jobs (issue 4), in one MIDlet run that follows a user from the boot to the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    private static File home;

    @BeforeClass
    public static void boot() throws Exception {
        // File RMS keeps the settings on disk under user.home, so the restart can read them back.
        home = Files.createTempDirectory("frontend").toFile();
        System.setProperty("user.home", home.getPath());
        GameHarness.start("--rms", "file");
        // Scene 1 with screen 1 is the sound prompt that test a answers.
        GameHarness.waitForScene(1, 30000);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // Reverse order deletes files before their directories.
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private static int screen() throws Exception {
        return GameHarness.getInt("PlayerStats", "screen");
    }

    private static boolean vibration() throws Exception {
        return (Boolean) GameHarness.get("AudioManager", "vibrationEnabled");
    }

    private static void toMainMenu() throws Exception {
        GameHarness.waitForScene(4, 30000);
        // Main-menu scene 4 with screen 2.
        assertEquals(2, screen());
    }

    /** The first prompt asks for sound: No turns it off and the logos follow, then the main menu. */
    @Test
    public void a_soundPrompt() throws Exception {
        assertEquals(1, screen());
        assertTrue(AudioManager.getSoundEnabled());
        // Down moves the cursor to No, and fire answers it. Logo scene 2 follows at once.
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertEquals(2, GameScreen.scene);
        toMainMenu();
        assertFalse(AudioManager.getSoundEnabled());
    }

    /** Without JAD properties naming products there is no more-games entry. */
    @Test
    public void b_noMoreGamesWithoutProducts() throws Exception {
        assertEquals(-1, PlayerStats.menuMode);
        // Without products, menuMode is -1 and the list has five entries.
        assertArrayEquals(new int[] {3, 4, 5, 6, 8}, (int[]) GameHarness.get("PlayerStats", "items"));
    }

    @Test
    public void c_soundToggle() throws Exception {
        GameHarness.choose(4);
        assertEquals(5, screen());
        // Sound was turned off in a, so this toggle turns it on.
        GameHarness.choose(13);
        assertTrue(AudioManager.getSoundEnabled());
    }

    @Test
    public void d_vibrationToggle() throws Exception {
        assertFalse(vibration());
        GameHarness.choose(14);
        assertTrue(vibration());
    }

    /** Options left with back are saved; a new run of the MIDlet reads them back. */
    @Test
    public void e_settingsSurviveRestart() throws Exception {
        GameHarness.choose(15);
        assertEquals(1, PlayerStats.offsideRule);
        // Leaving options with back saves them.
        GameHarness.key(-7);
        assertEquals(2, screen());
        GameScreen.midlet.quit();
        // Statics keep their values in this JVM, so the ones the restart must load are reset by
        // hand below.
        GameHarness.waitFor("the game thread to end", 5000, () -> GameHarness.get("GameScreen", "thread") == null);
        // What a new JVM would start with.
        AudioManager.setSoundEnabled(false);
        AudioManager.setVibrationEnabled(false);
        PlayerStats.offsideRule = 0;
        File jad = new File(home, "more.jad");
        Files.write(jad.toPath(), ("MG_Impl: wap\nMG_PRODUCTS: keeper,league\n"
                + "MG_BUYURI_KEEPER: http://example.com/keeper\nMG_CATURI_LEAGUE: http://example.com/league\n").getBytes());
        // The JAD gives the restart two products, which test f checks.
        GameHarness.start("--rms", "file", "--propertiesjad", jad.getPath());
        GameHarness.waitForScene(1, 30000);
        // Read before fire answers the prompt, because the answer would itself set the sound flag.
        boolean sound = AudioManager.getSoundEnabled(), vibration = vibration();
        int offside = PlayerStats.offsideRule, cursor = GameHarness.getInt("PlayerStats", "cursor");
        GameHarness.key(-5);
        toMainMenu();
        assertTrue(sound);
        assertTrue(vibration);
        assertEquals(1, offside);
        // Cursor 0 is the prompt's first entry, offered because sound was saved on.
        assertEquals("the sound prompt offers the saved choice", 0, cursor);
    }

    /** The JAD of the restart names two products: the main menu offers more games, listing both with their URLs. */
    @Test
    public void f_moreGamesListsProducts() throws Exception {
        assertEquals(1, PlayerStats.menuMode);
        GameHarness.choose(7);
        assertEquals(8, screen());
        assertArrayEquals(new int[] {41, 42}, (int[]) GameHarness.get("PlayerStats", "items"));
        // Row 1 is the first product and row 2 the second. Column 0 comes from MG_BUYURI_ and
        // column 1 from MG_CATURI_, so league, with only a catalogue URL, has a null column 0.
        assertEquals("http://example.com/keeper", PlayerStats.menuUrls[1][0]);
        assertNull(PlayerStats.menuUrls[2][0]);
        assertEquals("http://example.com/league", PlayerStats.menuUrls[2][1]);
        GameHarness.key(-7);
        assertEquals(2, screen());
    }

    /** A mode entry starts its match: the match scene runs in that game mode and its first turn began. */
    private static void playMode(int item, int mode, int turn, boolean quit) throws Exception {
        // Zeroed first, so a non-zero type afterwards shows the match started an action.
        MatchController.actionType = 0;
        GameHarness.startMatch(item);
        // Sampled before quitting, since quitting changes these values.
        int[] seen = {MatchController.gameMode, MatchController.turnIndex, MatchController.actionType};
        boolean open = PlayerStats.menuOpen, alive = GameHarness.gameAlive();
        if (quit)
            quitMatch();
        assertEquals(mode, seen[0]);
        assertEquals(turn, seen[1]);
        assertNotEquals(0, seen[2]);
        assertFalse(open);
        assertTrue(alive);
    }

    private static void quitMatch() throws Exception {
        GameHarness.key(-6);
        GameHarness.waitForScene(7, 3000);
        GameHarness.choose(30);
        toMainMenu();
    }

    @Test
    public void g1_freeKickMode() throws Exception {
        playMode(12, 4, 0, true);
    }

    @Test
    public void g2_trainingMode() throws Exception {
        playMode(11, 2, 0, true);
    }

    @Test
    public void g3_shootoutMode() throws Exception {
        playMode(10, 3, 4, true);
    }

    @Test
    public void g4_matchMode() throws Exception {
        // Left running, so h pauses this match.
        playMode(9, 1, 0, false);
    }

    /** In the match of g4: the left soft key pauses (the clock stands still), resume goes on, quit returns to the menu. */
    @Test
    public void h_pauseResumeAndQuit() throws Exception {
        GameHarness.toPlay();
        // Lets the clock run before the pause.
        Thread.sleep(1000);
        GameHarness.key(-6);
        GameHarness.waitForScene(7, 3000);
        assertEquals(9, screen());
        int before = GameHarness.getInt("MatchController", "elapsedMillis");
        Thread.sleep(2000);
        GameHarness.choose(24);
        GameHarness.waitForScene(6, 3000);
        Thread.sleep(300);
        // Covers the 2 s pause plus 300 ms of play. Under 1500 ms means the paused span was not
        // counted.
        int ran = GameHarness.getInt("MatchController", "elapsedMillis") - before;
        quitMatch();
        assertTrue("the clock ran " + ran + " ms over a 2 s pause", ran < 1500);
    }

    /** Exit ends the MIDlet: state 4, ProjectMain.quit destroys it (no canvas left) and the game loop's thread is let go.
     *  (MicroEmulator keeps the old thread waiting in serviceRepaints after the MIDlet is destroyed.) */
    @Test
    public void z_exit() throws Exception {
        GameHarness.choose(8);
        assertEquals(4, GameHarness.getInt("GameScreen", "state"));
        GameHarness.waitFor("the game thread to be let go", 3000, () -> GameHarness.get("GameScreen", "thread") == null);
        assertNull(GameHarness.get("ProjectMain", "canvas"));
    }
}
