import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: extra time and the shoot-out after a drawn match, the shoot-out on its own (mode 3), and the
 *  training (2) and free-kick (4) modes, each started from the menu and played with keys to its result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootoutTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        GameHarness.waitForScene(1, 30000);
        GameHarness.key(-5);
        GameHarness.waitForScene(4, 30000);
    }

    private static void typeKeys(int... codes) throws Exception {
        for (int c : codes)
            GameHarness.key(c);
    }

    /** Plays on as a user does until the result screen: fire skips pauses and takes the user's restarts; a
     *  penalty of the user's is taken with the meter (0 held, then let go); hidden keys may end each period. */
    private static void playToResult(int[] hidden) throws Exception {
        GameScreen screen = (GameScreen) GameHarness.get("GameScreen", "instance");
        long end = System.currentTimeMillis() + 240000;
        while (MatchController.actionType != 128) {
            assertTrue("no result (action type " + MatchController.actionType + ", turn " + MatchController.turnIndex + ")",
                    System.currentTimeMillis() < end && GameHarness.gameAlive());
            int t = MatchController.actionType, sub = MatchController.actionSubtype;
            if (t == 1024 && sub == 32768) {
                screen.keyPressed(48);
                Thread.sleep(700);
                screen.keyReleased(48);
                Thread.sleep(300);
            } else if (t == 1024 && sub == 16384) {
                GameHarness.key(48);
            } else if (t == 2 && hidden != null) {
                typeKeys(hidden);
            } else if (t == 2 || t == 8 || t == 0x40000000 || t == 1024) {
                Thread.sleep(50);
            } else {
                GameHarness.key(-5);
            }
        }
        GameHarness.waitForScene(7, 3000);
        assertEquals(13, GameHarness.getInt("PlayerStats", "screen"));
    }

    private static void backToMenu() throws Exception {
        GameHarness.key(-5);
        GameHarness.waitForScene(4, 5000);
    }

    /** A drawn match goes to extra time (turns 2 and 3), then to the shoot-out (turn 4) until one side wins it. */
    @Test
    public void a_drawGoesToExtraTimeAndShootout() throws Exception {
        GameHarness.startMatch(9);
        int[] seen = new int[5];
        // *9904: 4-4 and time up, in every period.
        long end = System.currentTimeMillis() + 120000;
        while (MatchController.turnIndex < 4) {
            assertTrue(System.currentTimeMillis() < end && GameHarness.gameAlive());
            seen[MatchController.turnIndex] = 1;
            if (MatchController.actionType == 2)
                typeKeys(42, 57, 57, 48, 52);
            else if (MatchController.actionType != 8)
                GameHarness.key(-5);
        }
        assertEquals(1, seen[2] & seen[3]);
        playToResult(null);
        int home = BattleAi.unitFlags[0][15], away = BattleAi.unitFlags[1][15];
        assertEquals(BattleAi.unitFlags[0][6], BattleAi.unitFlags[1][6]);
        assertNotEquals("the shoot-out ends with a winner", home, away);
        backToMenu();
    }

    /** The shoot-out on its own ends once it is decided: the loser cannot catch up with the kicks it has left. */
    @Test
    public void b_shootoutMode() throws Exception {
        GameHarness.startMatch(10);
        assertEquals(4, MatchController.turnIndex);
        playToResult(null);
        int home = BattleAi.unitFlags[0][15], away = BattleAi.unitFlags[1][15], kicks = MatchController.turnNumber;
        assertEquals(home, BattleAi.unitFlags[0][6]);
        assertEquals(away, BattleAi.unitFlags[1][6]);
        int lead = Math.abs(home - away), left = kicks < 10 ? 5 - (home > away ? (kicks + 1) / 2 : kicks / 2) : 0;
        assertTrue("ended at " + home + "-" + away + " after " + kicks + " kicks", lead > left && (kicks < 10 || kicks % 2 == 0));
        backToMenu();
    }

    /** Training and free-kick practice are played to their result through both halves. */
    @Test
    public void c_trainingAndFreeKickModes() throws Exception {
        for (int item = 11; item <= 12; item++) {
            GameHarness.startMatch(item);
            assertEquals(item == 11 ? 2 : 4, MatchController.gameMode);
            playToResult(new int[] {42, 57, 57, 48, 50});
            assertEquals(1, MatchController.turnIndex);
            backToMenu();
        }
    }
}
