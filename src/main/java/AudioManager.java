import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class AudioManager
{
	public static int keyBits;

	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int sampleCount;
	private static Player[] players;
	private static int currentIndex;
	private static boolean playing;
	private static boolean finished;
	private static int lastIndex;
	private static int lastFlags;
	private static String[] resourcePaths;
	private static int[] formatIndexes;
	private static MIDlet midlet;

	// Key state: latchKey stores the mask of a pressed key in keyBits and
	// sets keysLatched; a release sets keyDirty. latchKeys adds keyBits to
	// pendingKeys, flushKeys hands pendingKeys to MatchController.
	private static boolean keysLatched;
	private static boolean keyDirty;
	private static short[] keyMaskTable;

	// Resource extensions tried in order, with the matching content types.
	private static final String[] extensions = {
		".wav", ".mid"
	};

	private static final String[] mimeTypes = {
		"audio/x-wav", "audio/midi"
	};

	public static void initialize(MIDlet app, GameScreen screen)
	{
		midlet = app;
		// Maps key codes (low 10 bits) to game key bits.
		keyMaskTable = new short[1024];
		keyMaskTable[50] = 4;
		keyMaskTable[56] = 8;
		keyMaskTable[52] = 1;
		keyMaskTable[54] = 2;
		keyMaskTable[53] = 16;
		keyMaskTable[1021] = 1;
		keyMaskTable[1020] = 2;
		keyMaskTable[1023] = 4;
		keyMaskTable[1022] = 8;
		keyMaskTable[1019] = 16;
		keyMaskTable[1017] = 64;
		keyMaskTable[1018] = 32;
		keyMaskTable[48] = 128;
		keyMaskTable[42] = 256;
		keyMaskTable[988] = 512;
	}

	public static void latchKey(int keyCode, boolean pressed)
	{
		if (pressed) {
			// Only the low 10 bits index the table, so a negative code such as -3 lands on slot
			// 1021 (-3 & 0x3FF). Codes with no entry give 0, which clears keyBits.
			keyBits = keyMaskTable[keyCode & 0x3FF];
			// A fresh press cancels any earlier release, so flushKeys waits for this key to be let
			// go.
			keyDirty = false;
			keysLatched = true;
		} else {
			keyDirty = true;
		}
	}

	/**
	 * Only 0 is acted on; it drops pending keys and raises the finished flag that consumeFinished
	 * reports once.
	 */
	public static boolean stopPlayback(int i)
	{
		if (i != 0)
			return false;
		pendingKeys = 0;
		finished = true;
		stopCurrent();
		currentIndex = -1;
		return true;
	}

	public static boolean restartLast(int i)
	{
		if (i != 0)
			return false;
		pendingKeys = 0;
		finished = true;
		// Replays with the remembered flags; play ignores lastIndex -1, so nothing sounds if no
		// clip asked to be remembered.
		play(lastIndex, lastFlags);
		return true;
	}

	public static boolean consumeFinished()
	{
		// Read-and-clear, so each finished event is seen by one caller only.
		boolean wasFinished = finished;
		finished = false;
		return wasFinished;
	}

	public static boolean getSoundEnabled()
	{
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled)
	{
		// Turning sound off also stops the clip that is playing.
		if (!(soundEnabled = enabled))
			stopCurrent();
	}

	public static void setVibrationEnabled(boolean enabled)
	{
		vibrationEnabled = enabled;
	}

	public static void load(String[] names, int count)
	{
		// Must run before stopAll, which clears lastIndex and playing.
		stopCurrent();
		stopAll();
		lastIndex = -1;
		currentIndex = -1;
		// names needs at least 13 entries, or the loop throws.
		players = new Player[13];
		resourcePaths = new String[13];
		formatIndexes = new int[13];
		// Always 13 clips; for each, the first format that opens wins.
		for (int i = 0; i < 13; i++) {
			for (int j = 0; j < extensions.length; j++) {
				InputStream stream = null;
				try {
					resourcePaths[i] = "/" + names[i] + extensions[j];
					players[i] = Manager.createPlayer(stream = midlet.getClass().getResourceAsStream(resourcePaths[i]), mimeTypes[j]);
					formatIndexes[i] = j;
				} catch (Exception e) {
					resourcePaths[i] = null;
					players[i] = null;
					// A stream that opened but made no player is closed here.
					ResourceLoader.closeQuietly(stream);
				}
				// Stops at the first extension whose player opens; if none opens, the slot stays
				// null and play skips it.
				if (players[i] != null) break;
			}
		}
		// Set only after the arrays are filled, so play and isLoaded never index an array that is
		// still being built.
		sampleCount = 13;
	}

	public static void stopCurrent()
	{
		try {
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].stop();
				// Deallocate keeps the player, so the same clip can be started again later.
				players[currentIndex].deallocate();
			}
			currentIndex = -1;
			playing = false;
		} catch (Exception e) {}
	}

	public static void stopAll()
	{
		lastIndex = -1;
		playing = false;
		try {
			for (int i = 0; i < sampleCount; i++) {
				if (players[i] != null) {
					players[i].stop();
					// Deallocate, not close: triggerSoundEvent calls this before every play, and a
					// closed player could never start again.
					players[i].deallocate();
				}
			}
		} catch (Exception e) {}
	}

	public static boolean getPlaying()
	{
		return playing;
	}

	public static void latchKeys()
	{
		if (keysLatched) {
			pendingKeys |= keyBits;
			keysLatched = false;
			// Clears the low three direction bits (1, 2, 4) of the previous mask when a new press
			// is latched.
			MatchController.lastDirMask &= ~7;
		}
	}

	public static void flushKeys()
	{
		// Hands keys over only once a release has been seen and something is pending.
		if (pendingKeys != 0 && keyDirty) {
			MatchController.lastDirMask = pendingKeys;
			pendingKeys = 0;
			keyBits = 0;
		}
	}

	public static void clearLast()
	{
		lastIndex = -1;
		lastFlags = 0;
	}

	public static int pendingKeys;

	// Flag 0x04 remembers the clip for restartLast, flag 0x02 loops it.
	public static void play(int clipIndex, int loopRestart)
	{
		if (!soundEnabled || clipIndex < 0 || clipIndex >= sampleCount)
			return;

		// The remember flag is noted even when the start below is skipped.
		if ((loopRestart & 0x04) != 0) {
			lastIndex = clipIndex;
			lastFlags = loopRestart;
		} else {
			lastIndex = -1;
		}

		boolean loop = (loopRestart & 0x02) != 0;

		if (soundEnabled && players[clipIndex] != null) {
			try {
				// 400 is Player.STARTED; while the current clip is running, a new request is
				// dropped rather than interrupting it.
				if (currentIndex < 0 || players[currentIndex].getState() != 400) {
					if (loop)
						players[clipIndex].setLoopCount(-1);
					else
						players[clipIndex].setLoopCount(1);
					players[clipIndex].start();
					playing = true;
					currentIndex = clipIndex;
				}
			} catch (Exception e) {}
		}
	}

	public static boolean isLoaded(int cue)
	{
		return cue >= 0 && cue < sampleCount && players[cue] != null;
	}

	public static void vibrate2(int ms)
	{
		if (!vibrationEnabled)
			return;
		Display.getDisplay(midlet).vibrate(ms);
	}

}
