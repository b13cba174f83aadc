/*
 * Checks the game's resources in two ways: a size index against the files on disk, and live data
 * after booting the game through GameHarness. The second test waits for the sound prompt, then
 * checks the math lookup tables, formation layouts and pitch drawing arrays. It then runs each
 * match loading mode and checks the sprites and animation frames they fill in, reading private
 * fields by name through the harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResourcesTest {
    /** /flen.txt lists every resource file with its exact size, in CR LF lines. */
    @Test
    public void indexListsEveryFile() throws Exception {
        File dir = new File("src/main/resources");
        // ISO-8859-1 maps each byte to one char, so decoding cannot change any name or count.
        String index = new String(Files.readAllBytes(new File(dir, "flen.txt").toPath()), "ISO-8859-1");
        // split drops the trailing empty string, so the final CR LF adds no blank entry.
        assertTrue(index.endsWith("\r\n"));
        int listed = 0;
        for (String line : index.split("\r\n")) {
            String[] f = line.split(" ");
            // Each line is "name size"; the line itself is the failure message.
            assertEquals(line, new File(dir, f[0]).length(), Long.parseLong(f[1]));
            listed++;
        }
        // Every directory entry but one must have exactly one line, so a duplicated line also
        // fails here.
        assertEquals(dir.list().length - 1, listed);
    }

    /** Boot loads the tables; the match's loading steps load the sprites, nets, ball data and animations. */
    @Test
    public void bootAndMatchResourcesLoad() throws Exception {
        GameHarness.start();
        // From the sound prompt (scene 1) on, the boot no longer releases the match resources loaded below.
        GameHarness.waitForScene(1, 30000);
        assertTrue("game thread ended by an exception", GameHarness.gameAlive());
        for (int i = 0; i < 256; i++)
            assertTrue("sine " + i, Math.abs(MathUtil.fixedTable[i] - Math.round(65536 * Math.sin(Math.PI * i / 128))) <= 1);
        for (int y = -200; y <= 200; y += 7)
            for (int x = -200; x <= 200; x += 5) {
                // Angles are also 256 per turn; masking wraps the difference, so 255 means the
                // result is one step low.
                int diff = (MathUtil.approxAtan2(y, x) - (int) Math.round(Math.atan2(y, x) * 128 / Math.PI)) & 255;
                assertTrue("atan2(" + y + "," + x + ")", diff <= 1 || diff == 255);
            }
        int[][] rows = (int[][]) GameHarness.get("FormationLayout", "formationLayouts");
        assertEquals(10, rows.length);
        for (int[] f : rows) {
            int sum = 0;
            // f[0] is the number of rows, and f[1] to f[f[0]] are the players in each row, which
            // must total 10.
            for (int r = 1; r <= f[0]; r++)
                sum += f[r];
            assertEquals(10, sum);
        }
        assertTrue(((int[]) GameHarness.get("FormationLayout", "spreadTable")).length >= 9);
        String[] lines = {"pitchLinesA", "pitchLinesF", "pitchLinesB", "pitchLinesC", "pitchLinesD", "pitchLinesE",
                "arcSizes", "arcPositions", "arcAngles", "effectPositions"};
        int[] need = {14, 14, 8, 8, 8, 8, 20, 20, 20, 8};
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], ((int[]) GameHarness.get("MatchView", lines[i])).length >= need[i]);
        // Both sides get HUD colour entries before any loading step runs.
        MatchView.hudValues[0] = new int[] {0xD02020, 0xFFFFFF, 0xFFFFFF, 0xD02020, 0x20A020};
        MatchView.hudValues[1] = new int[] {0x2040E0, 0x2040E0, 0x102060, 0xFFFFFF, 0xE0E020};
        for (int m = 0; m <= 6; m++) {
            // Cleared before each mode, so a nonzero value is charged to that mode alone.
            GameScreen.pendingAction = 0;
            MatchView.loadMode(m);
            assertEquals("loadMode(" + m + ") failed", 0, GameScreen.pendingAction);
        }
        short[][] legs = (short[][]) GameHarness.get("MatchView", "legFrameCounts");
        for (int s = 0; s < 3; s++)
            assertNotNull(legs[s]);
        assertNotNull(GameHarness.get("MatchView", "netSprite"));
        assertNotNull(GameHarness.get("MatchView", "ballImage"));
        for (int a = 0; a < 20; a++) {
            byte[] info = MatchView.playerInfo[a];
            // The two counts must multiply to 8, e.g. 2 by 4.
            assertTrue("anim " + a, info[5] >= 1 && info[6] >= 1 && info[5] * info[6] == 8);
            int dirs = 0;
            for (short[] t : MatchView.animFrames[a])
                if (t != null) {
                    dirs++;
                    for (short f : t)
                        assertTrue("anim " + a + " frame " + f, f >= 0 && f < legs[info[1] & 3].length);
                }
            assertTrue("anim " + a + " directions", dirs >= 1);
        }
    }
}
