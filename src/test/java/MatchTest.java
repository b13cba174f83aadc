import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match (issue 5): a match in game mode 1 played through the keys, then the rules it rests on, set up
 *  in a running match between two frames and left to the match's own per-frame code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.bootToMainMenu();
    }

    /** The side that defends the y = 0 end now. */
    private static int nearSide() {
        return BattleAi.unitFlags[0][0] & 1;
    }

    /** Between two frames of open play, the ball is loose at (x, y, z) with velocity (vx, vy), last touched by side. */
    private static void ball(final int side, final int x, final int y, final int z, final int vx, final int vy) throws Exception {
        GameHarness.toPlay();
        GameHarness.betweenFrames(new Runnable() {
            public void run() {
                BattleAi.activeUnit = null;
                int[] b = BattleAi.ballState;
                // Clearing the flags drops possession bit 0x80 and goal bit 0x100.
                b[10] = 0;
                b[0] = x;
                b[1] = y;
                b[2] = z;
                b[3] = vx;
                b[4] = vy;
                b[5] = 0;
                b[6] = 0;
                // Last toucher: slot 5 of side, encoded as slot << 1 | side.
                b[14] = 5 << 1 | side;
                MatchController.currentSide = side;
            }
        });
    }

    private static void restart(int arg1, int arg2, int side) throws Exception {
        GameHarness.waitForAction(4, 2000);
        // Action 4 carries the restart's type in actionArg1 and its subtype in actionArg2.
        assertEquals(arg1, MatchController.actionArg1);
        assertEquals(arg2, MatchController.actionArg2);
        assertEquals("the restart goes to the other side", side, MatchController.currentSide);
    }

    /** The job: from the main menu a match in game mode 1 is played with keys to a goal, then to full time and its result. */
    @Test
    public void a_matchToGoalAndFullTime() throws Exception {
        GameHarness.startMatch(9);
        assertEquals(1, MatchController.gameMode);
        assertEquals(0, MatchController.turnIndex);
        // Real play: the computer's side attacks, the user's side defends; fire takes the user's restarts.
        long end = System.currentTimeMillis() + 150000;
        // Index 6 of a side's flags is its goal count.
        while (BattleAi.unitFlags[0][6] + BattleAi.unitFlags[1][6] == 0) {
            assertTrue("no goal in play", System.currentTimeMillis() < end && GameHarness.gameAlive());
            if (MatchController.actionType != 2)
                GameHarness.key(-5);
            else
                Thread.sleep(200);
        }
        // A goal starts action 1, subtype 512.
        assertEquals(1, MatchController.actionType);
        assertEquals(512, MatchController.actionSubtype);
        // The hidden keys *9902: the user's side leads 3-0 and time is up (the code counts only in open play).
        do {
            GameHarness.toPlay();
            // Key codes 42, 57, 57, 48, 50 are *, 9, 9, 0, 2. They are typed again until the turn
            // changes, since the code counts only in open play.
            GameHarness.typeKeys(42, 57, 57, 48, 50);
        } while (MatchController.turnIndex == 0);
        // The clock runs out in open play (the user's restarts taken with fire), the result shows.
        boolean over = false;
        end = System.currentTimeMillis() + 30000;
        while (MatchController.actionType != 128) {
            assertTrue("no full time", System.currentTimeMillis() < end && GameHarness.gameAlive());
            int t = MatchController.actionType;
            over |= t == 0x40000000;
            // Actions 8 and 0x40000000 advance only on expiry, so they are waited out rather than
            // skipped.
            if (t != 2 && t != 8 && t != 0x40000000)
                GameHarness.key(-5);
            else
                Thread.sleep(50);
        }
        assertTrue(over);
        GameHarness.waitForScene(7, 2000);
        assertEquals(7, PlayerStats.lastCode);
        assertEquals(13, GameHarness.getInt("PlayerStats", "screen"));
        assertEquals(3, BattleAi.unitFlags[0][6]);
        assertEquals(0, BattleAi.unitFlags[1][6]);
        GameHarness.key(-5);
        GameHarness.waitForScene(4, 5000);
        assertTrue(GameHarness.gameAlive());
        // A fresh match in mode 1, turn 0, for the tests that follow (g checks turn 0).
        GameHarness.startMatch(9);
    }

    /** A loose ball at a player's feet becomes his: he holds it, is its last toucher, and his side is in play. */
    @Test
    public void b_possession() throws Exception {
        GameHarness.toPlay();
        final int[][] pick = {null};
        GameHarness.betweenFrames(new Runnable() {
            public void run() {
                // The computer's outfield player farthest from everyone else.
                int far = -1;
                // Picks the outfield player whose nearest other player (Manhattan distance) is
                // farthest, so nobody else reaches the ball first.
                for (int i = 1; i < 11; i++) {
                    int[] u = BattleAi.unitTable[1][i];
                    int near = Integer.MAX_VALUE;
                    for (int s = 0; s < 2; s++)
                        for (int[] o : BattleAi.unitTable[s])
                            if (o != u)
                                near = Math.min(near, Math.abs(o[0] - u[0]) + Math.abs(o[1] - u[1]));
                    if (near > far) {
                        far = near;
                        pick[0] = u;
                    }
                }
                BattleAi.activeUnit = null;
                int[] b = BattleAi.ballState;
                b[10] = 0;
                b[0] = pick[0][0];
                b[1] = pick[0][1];
                for (int k = 2; k < 7; k++)
                    b[k] = 0;
                // Last toucher slot 0 of side 0 and current side 0, so the switch to side 1 proves
                // the take.
                b[14] = 0;
                MatchController.currentSide = 0;
            }
        });
        GameHarness.waitFor("the player to take the ball", 2000, () -> BattleAi.activeUnit != null);
        assertSame(pick[0], BattleAi.activeUnit);
        assertEquals(1, MatchController.currentSide);
        assertEquals(pick[0][13] << 1 | 1, BattleAi.ballState[14]);
        assertEquals(0x80, BattleAi.ballState[10] & 0x80);
    }

    /** Over a side line: a throw-in for the side that did not touch it last. */
    @Test
    public void c_throwIn() throws Exception {
        // From x 200 moving −500, the ball crosses x = 0. Side 0 touched last, so side 1 throws.
        ball(0, 200, 10000, 0, -500, 0);
        restart(0x1000000, -1, 1);
        GameHarness.waitForAction(0x1000000, 5000);
        assertEquals(1, MatchController.setPieceTaker[7]);
    }

    /** Over its own goal line, outside the goal, off the defending side: a corner for the attackers. */
    @Test
    public void d_corner() throws Exception {
        int defender = nearSide();
        ball(defender, 3000, 200, 0, 0, -500);
        restart(64, 0x20000, defender ^ 1);
    }

    /** Over the goal line off the attacking side: a goal kick for the defenders. */
    @Test
    public void e_goalKick() throws Exception {
        int attacker = nearSide() ^ 1;
        ball(attacker, 13000, 200, 0, 0, -500);
        restart(0x4000000, -1, attacker ^ 1);
    }

    private static void goal(int end, int scorer) throws Exception {
        int[] before = {BattleAi.unitFlags[0][6], BattleAi.unitFlags[1][6]};
        // x 8471 is the centre line across and z 100 is under the bar. The ball starts 300 from
        // the line: y 300, or 31715 = 32015 − 300.
        ball(scorer, 8471, end == 0 ? 300 : 31715, 100, 0, end == 0 ? -600 : 600);
        GameHarness.waitForAction(1, 2000);
        assertEquals(512, MatchController.actionSubtype);
        assertEquals(before[scorer] + 1, BattleAi.unitFlags[scorer][6]);
        assertEquals(before[scorer ^ 1], BattleAi.unitFlags[scorer ^ 1][6]);
        assertEquals(scorer, MatchController.focusTeam);
        // The side that conceded kicks off from the centre.
        long stop = System.currentTimeMillis() + 15000;
        // Fire skips to subtype 8, the kick-off, with the ball at the centre spot (8471, 16007).
        while (MatchController.actionSubtype != 8) {
            assertTrue("no kick-off", System.currentTimeMillis() < stop);
            GameHarness.key(-5);
        }
        assertEquals(8471, BattleAi.ballState[0]);
        assertEquals(16007, BattleAi.ballState[1]);
        assertEquals(scorer ^ 1, MatchController.currentSide);
    }

    /** Between the posts and under the bar: a goal for the side attacking that end, at either end. */
    @Test
    public void f_goal() throws Exception {
        goal(0, nearSide() ^ 1);
        goal(1, nearSide());
    }

    private static int getStatic(String name) throws Exception {
        return GameHarness.getInt("MatchController", name);
    }

    /** In open play, sets the clock of the half to ms of real time played. */
    private static void setClock(final int ms) throws Exception {
        final Field start = MatchController.class.getDeclaredField("startTimeMillis");
        start.setAccessible(true);
        GameHarness.toPlay();
        GameHarness.betweenFrames(new Runnable() {
            public void run() {
                try {
                    // The clock reads ms of play from now. The int cast keeps the same difference
                    // as the game's int field.
                    start.setInt(null, (int) System.currentTimeMillis() - ms);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The clock: a half over ends the turn (action 8), then the second half starts with the ends swapped,
     *  side 1 kicking off and the clock back at 0. */
    @Test
    public void g_halfTime() throws Exception {
        assertEquals(0, MatchController.turnIndex);
        final int[] bits = {BattleAi.unitFlags[0][0] & 1, BattleAi.unitFlags[1][0] & 1};
        // A clock set to this value ends the half on the next check; the test then waits for
        // action 8.
        final int ms = (getStatic("currentTiming") + 1) * (getStatic("timeLimitTicks") + 1) * 60;
        setClock(ms);
        GameHarness.waitForAction(8, 2000);
        GameHarness.waitFor("the second half", 5000, () -> MatchController.turnIndex == 1);
        // The ends are swapped: each side now holds the other's old end bit.
        assertEquals(bits[1], BattleAi.unitFlags[0][0] & 1);
        assertEquals(bits[0], BattleAi.unitFlags[1][0] & 1);
        assertEquals(1, MatchController.currentSide);
        GameHarness.toPlay();
        Thread.sleep(500);
        // A few hundred ms into the half, so under 3 minutes shows the clock restarted.
        assertTrue(MatchController.minutesElapsed < 3);
        assertTrue(GameHarness.gameAlive());
    }

    /** Between two frames of open play, what a foul notes (BattleAi.foul): where, the fouled side, the offender,
     *  and a booking whistled on the next frame. Returns the restart's action type. */
    private static int foul(final int victim, final int[] offender, final int x, final int y) throws Exception {
        GameHarness.toPlay();
        GameHarness.betweenFrames(new Runnable() {
            public void run() {
                // Phase 3 with delayTicks 1 makes the next frame whistle with action 0x10000,
                // which then ends in restart action 4.
                MatchController.phase = 3;
                MatchController.delayTicks = 1;
                MatchController.targetX = x;
                MatchController.targetY = y;
                MatchController.activeSide = victim;
                MatchController.focusTarget = offender;
                // The ball lies where the fouled player lost it.
                BattleAi.activeUnit = null;
                int[] b = BattleAi.ballState;
                b[10] = 0;
                b[0] = x;
                b[1] = y;
                for (int k = 2; k < 7; k++)
                    b[k] = 0;
            }
        });
        GameHarness.waitForAction(0x10000, 2000);
        GameHarness.waitForAction(4, 10000);
        assertEquals("the fouled side restarts", victim, MatchController.currentSide);
        return MatchController.actionArg1;
    }

    /** A foul in the offender's own box gives a penalty, on the spot of that end; elsewhere a free kick where it happened. */
    @Test
    public void h_foulRestartByPlace() throws Exception {
        // A foul on the centre line (y 16007) gives free kick 0x10000000 with the ball at the foul
        // spot.
        assertEquals(0x10000000, foul(1, BattleAi.unitTable[0][3], 5000, 16007));
        GameHarness.waitForAction(0x10000000, 5000);
        assertEquals(5000, BattleAi.ballState[0]);
        assertEquals(16007, BattleAi.ballState[1]);
        // Side 0 offends, so the foul is put in the box at side 0's end.
        boolean nearEnd = nearSide() == 0;
        assertEquals(1024, foul(1, BattleAi.unitTable[0][4], 8471, nearEnd ? 2000 : 30015));
        assertEquals(8192, MatchController.actionArg2);
        GameHarness.waitForAction(1024, 5000);
        // The penalty spot is 2808 from the end line: 32015 − 2808 = 29207.
        assertEquals(nearEnd ? 2808 : 29207, BattleAi.ballState[1]);
    }

    /** The same player booked twice is sent off: red card counted, and he walks off the pitch (one of the user's
     *  side, whom the substitution of l must not bring back). */
    @Test
    public void i_secondBookingSendsOff() throws Exception {
        int offender = 0, victim = 1;
        int[] player = BattleAi.unitTable[offender][5];
        int reds = BattleAi.unitFlags[offender][11];
        foul(victim, player, 9000, 16007);
        // [43] counts the player's bookings: 1, then 2 for the sending-off.
        assertEquals(1, player[43]);
        foul(victim, player, 9000, 16007);
        assertEquals(2, player[43]);
        assertEquals(reds + 1, BattleAi.unitFlags[offender][11]);
        // Walking off takes him to x below 0.
        GameHarness.waitFor("the player to leave the pitch", 20000, () -> player[0] < 0);
    }

    /** Types a hidden key sequence in open play until its first effect shows. */
    private static void hiddenKeys(int last, GameHarness.Condition done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!done.holds()) {
            assertTrue("no effect of the hidden keys", System.currentTimeMillis() < end);
            GameHarness.toPlay();
            // The whistle they set pending comes after a delay: for *9906 some 20 s while the ball is held.
            if (MatchController.delayTicks <= 0)
                GameHarness.typeKeys(42, 57, 57, 48, last);
            else
                Thread.sleep(200);
        }
    }

    private static int cards() {
        return BattleAi.unitFlags[0][11] + BattleAi.unitFlags[0][12] + BattleAi.unitFlags[1][11] + BattleAi.unitFlags[1][12];
    }

    /** The hidden keys *9905 book a player of the side in play: the card, then a free kick or penalty for the others;
     *  with the computer's side on the ball too, after which play goes on. */
    @Test
    public void j_bookingByKeys() throws Exception {
        // Key 53 is 5.
        final int cards = cards();
        hiddenKeys(53, () -> cards() > cards);
        assertEquals(cards + 1, cards());
        GameHarness.waitForAction(4, 10000);
        int restart = MatchController.actionArg1;
        assertTrue(restart == 0x10000000 || restart == 1024);
        assertEquals(MatchController.activeSide, MatchController.currentSide);
        final int more = cards();
        for (int i = 0; i < 5 && cards() == more; i++) {
            GameHarness.toPlay();
            GameHarness.typeKeys(42, 57, 57, 48);
            GameHarness.betweenFrames(() -> {
                if (MatchController.actionType == 2)
                    BattleAi.take(BattleAi.unitTable[1][6], 1);
            });
            // The last digit comes after the ball is handed to side 1's slot 6, so the booking
            // falls on side 1.
            GameHarness.key(53);
            // The booking is whistled ten frames later.
            Thread.sleep(1500);
        }
        assertEquals(more + 1, cards());
        assertEquals(1, MatchController.focusTarget[7]);
        GameHarness.waitForAction(4, 10000);
        GameHarness.toPlay();
    }

    /** The hidden keys *9906 call the last toucher offside: counted for his side, a free kick or penalty for the others. */
    @Test
    public void k_offsideByKeys() throws Exception {
        final int[] offside = {BattleAi.unitFlags[0][13], BattleAi.unitFlags[1][13]};
        // Key 54 is 6.
        hiddenKeys(54, () -> BattleAi.unitFlags[0][13] + BattleAi.unitFlags[1][13] > offside[0] + offside[1]);
        int side = MatchController.activeSide ^ 1;
        assertEquals(offside[side] + 1, BattleAi.unitFlags[side][13]);
        GameHarness.waitForAction(4, 2000);
        int restart = MatchController.actionArg1;
        assertTrue(restart == 0x10000000 || restart == 1024);
        assertEquals(side ^ 1, MatchController.currentSide);
    }

    /** A substitution chosen in the pause menu is carried out at the next stoppage: the player coming on takes
     *  the slot of the one going off, then the restart goes ahead. */
    @Test
    public void l_substitution() throws Exception {
        GameHarness.toPlay();
        GameHarness.key(-6);
        GameHarness.waitForScene(7, 3000);
        GameHarness.choose(25);
        int[] items = (int[]) GameHarness.get("PlayerStats", "items");
        // Entries show player ids plus 1000.
        int out = items[GameHarness.getInt("PlayerStats", "cursor")] - 1000;
        GameHarness.key(-5);
        items = (int[]) GameHarness.get("PlayerStats", "items");
        int in = items[GameHarness.getInt("PlayerStats", "cursor")] - 1000;
        GameHarness.key(-5);
        assertEquals(1, PlayerStats.writeSlot);
        assertEquals(out, PlayerStats.slotValues[0]);
        assertEquals(in, PlayerStats.slotValues[1]);
        GameHarness.choose(24);
        GameHarness.waitForScene(6, 3000);
        // A throw-in makes the stoppage at which the substitution is carried out.
        ball(0, 200, 10000, 0, -500, 0);
        GameHarness.waitFor("the substitution", 10000, () -> PlayerStats.readSlot == 1);
        // The throw-in restart resumes after the walk-on.
        GameHarness.waitForAction(0x1000000, 20000);
        int on = 0;
        for (int[] u : BattleAi.unitTable[0]) {
            assertTrue("still on the pitch", u[54] != out);
            on += u[54] == in ? 1 : 0;
        }
        assertEquals(1, on);
    }

    /** The side on the ball in its own third with a four-row formation (4-4-1-1): rows 4 and 3 each send their own
     *  player forward (state 69), the row-3 one included (issue 14). */
    @Test
    public void la_formationRowsGoForward() throws Exception {
        GameHarness.toPlay();
        final int[] states = new int[11];
        GameHarness.betweenFrames(() -> {
            short formation = BattleAi.unitFlags[0][4], flags = BattleAi.unitFlags[0][0];
            int side = MatchController.currentSide, y = BattleAi.ballState[1];
            // Formation 6 and bit 4 marks side 0 as on the ball. All of it is restored in the same
            // step, so no frame sees it.
            BattleAi.unitFlags[0][4] = 6;
            BattleAi.unitFlags[0][0] |= 4;
            MatchController.currentSide = 0;
            // 5000 from one end line (32015 − 27015 = 5000), the end chosen by side 0's end bit.
            BattleAi.ballState[1] = (flags & 1) == 0 ? 27015 : 5000;
            for (int[] u : BattleAi.unitTable[0])
                u[22] = 0;
            FormationLayout.assignTargets();
            for (int i = 0; i < 11; i++)
                states[i] = BattleAi.unitTable[0][i][22];
            BattleAi.unitFlags[0][4] = formation;
            BattleAi.unitFlags[0][0] = flags;
            MatchController.currentSide = side;
            BattleAi.ballState[1] = y;
        });
        assertEquals(69, states[10]);
        assertEquals(69, states[9]);
    }

    /** A free kick of the computer's side in the second half, when it attacks the y = 32015 end: the player it sends
     *  runs to a point on the pitch, and the game goes on (issue 14). */
    @Test
    public void lb_computerFreeKick() throws Exception {
        assertEquals(1, MatchController.turnIndex);
        assertEquals(0, BattleAi.unitFlags[1][0] & 1);
        int[] offender = null;
        // The first offender from slot 10 down with no booking, so the foul cannot send anyone
        // off.
        for (int i = 10; offender == null || offender[43] != 0; i--)
            offender = BattleAi.unitTable[0][i];
        assertEquals(0x10000000, foul(1, offender, 9000, 16007));
        GameHarness.waitForAction(8192, 20000);
        Thread.sleep(300);
        for (int[] u : BattleAi.unitTable[1])
            assertTrue("a run to y " + u[15], u[15] > -2000 && u[15] < 34015);
        assertTrue(GameHarness.gameAlive());
    }

    /** The rules' arithmetic: the integer square root is the floor root, up to the int maximum, and directions on
     *  the 256-step circle fold against 256 (issue 14). */
    @Test
    public void lc_mathRules() {
        assertEquals(1, MathUtil.isqrt(3));
        // 46340² = 2147395600 fits in an int; 46341² does not.
        assertEquals(46340, MathUtil.isqrt(Integer.MAX_VALUE));
        // 200 steps one way are 56 the other way: 256 − 200.
        assertEquals(56, MathUtil.wrappedDistance(0, 200));
    }

    /** Side-0 throw-ins from either side line, each taken with fire: the throw comes in over the line and play goes on
     *  with side 0's touch; then the clock runs out the second half (issue 9). */
    @Test
    public void m_throwInsToFullTime() throws Exception {
        // Restarts the half's clock so the four throw-ins fit in it.
        setClock(0);
        for (int i = 0; i < 4; i++) {
            boolean right = (i & 1) == 0;
            // Side 1 touched last, so side 0 throws. Lines alternate: x 16700 moving +500 crosses
            // 16942, x 200 moving −500 crosses 0. Throws come at y 6000 to 24000.
            ball(1, right ? 16700 : 200, 6000 + i * 6000, 0, right ? 500 : -500, 0);
            restart(0x1000000, -1, 0);
            // Fire skips the waits to the taker ready on the line (action 32), then throws.
            GameHarness.waitFor("the taker", 20000, () -> {
                if (MatchController.actionType != 32)
                    GameHarness.key(-5);
                return MatchController.actionType == 32;
            });
            // Fire is the user's attack press that orders the throw.
            GameHarness.key(-5);
            GameHarness.waitFor("the throw", 10000, () -> MatchController.actionType != 32 && MatchController.actionType != 4096);
            assertEquals(2, MatchController.actionType);
            int[] b = BattleAi.ballState;
            assertTrue("the ball is in at x " + b[0], b[0] >= 0 && b[0] < 16942);
            // Bit 0 of the last toucher is side 0.
            assertEquals(0, b[14] & 1);
        }
        long end = System.currentTimeMillis() + 150000;
        while (MatchController.turnIndex == 1 && MatchController.actionType != 0x40000000 && MatchController.actionType != 128) {
            assertTrue("no full time", System.currentTimeMillis() < end && GameHarness.gameAlive());
            if (MatchController.actionType != 2 && MatchController.actionType != 8)
                GameHarness.key(-5);
            else
                Thread.sleep(200);
        }
    }
}
