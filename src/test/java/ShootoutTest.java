import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: a drawn match through extra time into the shoot-out, the shoot-out's winner, and game modes 3, 2 and 4
 *  each from the menu to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootoutTest {
    /**
     * The game boots once for the whole class, and each test carries on from where the previous
     * one stopped. That is why the methods run in name order and b needs a's shoot-out.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.bootToMainMenu();
    }

    /** The hidden keys *990n in open play (again while the clock is not near its end), until the turn has moved on. */
    private static void endTurnByKeys(int last, int nextTurn) throws Exception {
        // The clock also runs out by itself (a half lasts about a minute), so the keys only speed it up.
        long end = System.currentTimeMillis() + 120000;
        while (MatchController.turnIndex != nextTurn) {
            assertTrue("turn " + MatchController.turnIndex + " does not end (action type " + MatchController.actionType + ")",
                    System.currentTimeMillis() < end && GameHarness.gameAlive());
            // The keys are the ASCII codes for '*', '9', '9', '0' and the last digit. They are
            // sent only in open play (action type 2) and not in the last three minutes; other
            // screens are passed with fire, and action type 8 is left to run.
            if (MatchController.actionType == 2 && MatchController.minutesElapsed < MatchController.getTimeLimit() - 3)
                GameHarness.typeKeys(42, 57, 57, 48, last);
            else if (MatchController.actionType != 8)
                GameHarness.key(-5);
            else
                Thread.sleep(100);
        }
    }

    /** Takes the user's penalty when it is due (fire, then the meter key 0 held and let go), or waits a moment. */
    private static void shootoutStep() throws Exception {
        // Only side 0 is steered: fire at step 16384, then key 0 held for 900 ms at meter step
        // 32768.
        if (MatchController.actionType == 1024 && MatchController.currentSide == 0 && MatchController.actionSubtype == 16384)
            GameHarness.key(-5);
        else if (MatchController.actionType == 1024 && MatchController.currentSide == 0 && MatchController.actionSubtype == 32768)
            GameHarness.key(48, 900);
        else
            Thread.sleep(100);
    }

    /** Plays the shoot-out until the result screen; returns how many kicks were taken. */
    private static int shootoutToResult() throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (MatchController.actionType != 128) {
            assertTrue("the shoot-out does not end", System.currentTimeMillis() < end && GameHarness.gameAlive());
            shootoutStep();
        }
        GameHarness.waitForScene(7, 2000);
        assertEquals(13, GameHarness.getInt("PlayerStats", "screen"));
        // turnNumber counts the kicks taken, starting at 0.
        return MatchController.turnNumber;
    }

    private static void backToMenu() throws Exception {
        GameHarness.key(-5);
        GameHarness.waitForScene(4, 5000);
    }

    /** Back to the main menu from wherever an earlier test stopped: from the result with fire, else through the pause menu. */
    private static void fromMenu(int modeItem) throws Exception {
        // Action type 128 is the result, left with fire; any other scene is left through the pause
        // menu's item 30.
        if (GameScreen.scene != 4 && MatchController.actionType == 128) {
            backToMenu();
        } else if (GameScreen.scene != 4) {
            GameHarness.key(-6);
            GameHarness.waitForScene(7, 3000);
            GameHarness.choose(30);
            GameHarness.waitForScene(4, 5000);
        }
        GameHarness.startMatch(modeItem);
    }

    /** Game mode 1 ending level goes on: extra time (turns 2 and 3, ends swapped between them), then the shoot-out,
     *  whose first kick is side 0's. */
    @Test
    public void a_drawnMatchToExtraTimeAndShootout() throws Exception {
        GameHarness.startMatch(9);
        endTurnByKeys(52, 2);
        assertEquals(4, BattleAi.unitFlags[0][6]);
        assertEquals(4, BattleAi.unitFlags[1][6]);
        // Bit 0 of side 0's flags must flip between turns 2 and 3, which is the change of ends.
        int bit = BattleAi.unitFlags[0][0] & 1;
        endTurnByKeys(52, 3);
        assertNotEquals(bit, BattleAi.unitFlags[0][0] & 1);
        endTurnByKeys(52, 4);
        assertEquals(1024, MatchController.actionType);
        assertEquals(0, MatchController.turnNumber);
        assertEquals(0, MatchController.currentSide);
    }

    /** The shoot-out of a: after each kick the other side kicks while it is open; once one side leads by more than
     *  the other has kicks left it ends, that side the winner. */
    @Test
    public void b_shootoutWinner() throws Exception {
        // Side 1's first kick, with side 0 one up: not decided yet, so side 0 kicks next.
        GameHarness.waitFor("side 1's kick", 60000, () -> {
            shootoutStep();
            return MatchController.turnNumber == 1 && MatchController.actionType == 1024;
        });
        // This is the score after side 1's first kick: side 0 one up.
        BattleAi.unitFlags[0][15] = 1;
        BattleAi.unitFlags[1][15] = 0;
        GameHarness.waitFor("the next kick", 20000, () -> MatchController.turnNumber == 2);
        GameHarness.waitForAction(1024, 2000);
        assertEquals(0, MatchController.currentSide);
        // Side 1's fourth kick (turn number 7) with side 0 three up: whatever it gives, side 1 cannot catch up.
        GameHarness.waitFor("side 1's kick", 60000, () -> {
            shootoutStep();
            return MatchController.turnNumber == 3 && MatchController.actionType == 1024;
        });
        // Set together between frames, so the game thread never sees turn 7 with the old scores.
        GameHarness.betweenFrames(() -> {
            MatchController.turnNumber = 7;
            BattleAi.unitFlags[0][15] = 4;
            BattleAi.unitFlags[1][15] = 1;
        });
        // Turn numbers 0 to 7 make 8 kicks; side 1 ends on at most 1 + 1 = 2.
        assertEquals(8, shootoutToResult());
        assertEquals(4, BattleAi.unitFlags[0][15]);
        assertTrue(BattleAi.unitFlags[1][15] <= 2);
        backToMenu();
    }

    /** Game mode 3, the shoot-out on its own, from the menu to its result. */
    @Test
    public void c_shootoutMode() throws Exception {
        fromMenu(10);
        assertEquals(4, MatchController.turnIndex);
        int kicks = shootoutToResult();
        assertTrue(kicks >= 6);
        // A shoot-out never ends level, and at the result the scores at index 15 must match those
        // at index 6.
        assertNotEquals(BattleAi.unitFlags[0][15], BattleAi.unitFlags[1][15]);
        assertEquals(BattleAi.unitFlags[0][15], BattleAi.unitFlags[0][6]);
        assertEquals(BattleAi.unitFlags[1][15], BattleAi.unitFlags[1][6]);
        backToMenu();
    }

    /** Full time of a training match or a free-kick session (*9902 runs the clock out): the result, then the menu. */
    private static void toFullTime() throws Exception {
        // The last digit 2 sends *9902, which runs the clock out.
        endTurnByKeys(50, 1);
        long end = System.currentTimeMillis() + 30000;
        while (MatchController.actionType != 128) {
            assertTrue("no full time", System.currentTimeMillis() < end && GameHarness.gameAlive());
            int t = MatchController.actionType;
            // Action types 2, 8 and 0x40000000 run on by themselves; every other one is advanced
            // with fire.
            if (t != 2 && t != 8 && t != 0x40000000)
                GameHarness.key(-5);
            else
                Thread.sleep(50);
        }
        GameHarness.waitForScene(7, 2000);
        backToMenu();
    }

    /** Game mode 2 (training): its match runs to full time. */
    @Test
    public void d_trainingMode() throws Exception {
        fromMenu(11);
        toFullTime();
    }

    /** Game mode 4 (free kicks): every restart is side 0's, even for a ball side 0 put out; then to full time. */
    @Test
    public void e_freeKickMode() throws Exception {
        fromMenu(12);
        GameHarness.toPlay();
        // The ball is set up as one side 0 put out with nobody holding it, written between frames
        // so the game thread reads it whole.
        GameHarness.betweenFrames(() -> {
            BattleAi.activeUnit = null;
            int[] b = BattleAi.ballState;
            b[10] = 0;
            b[0] = 200;
            b[1] = 10000;
            b[2] = 0;
            b[3] = -500;
            b[4] = b[5] = b[6] = 0;
            b[14] = 5 << 1;
            MatchController.currentSide = 0;
        });
        GameHarness.waitForAction(4, 2000);
        assertEquals(0x1000000, MatchController.actionArg1);
        // The restart still goes to side 0, though side 0 put the ball out.
        assertEquals(0, MatchController.currentSide);
        toFullTime();
    }
}
