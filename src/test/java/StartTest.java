import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** The start job: the MIDlet boots in MicroEmulator and its GameScreen thread runs without an exception. */
    @Test
    public void midletReachesRunningState() throws Exception {
        GameHarness.start();
        GameHarness.waitForRunning();
        // The one-second wait gives the game thread time to fail before it is checked.
        Thread.sleep(1000);
        assertTrue("game thread ended by an exception", GameHarness.gameAlive());
    }
}
