/*
 * Draws a match on a 128 by 160 view from static state shared with BattleAi, MatchController and
 * PlayerStats. loadSprites and the numbered loadMode steps fill geometry, sprites, animation
 * tables and the draw buffers, and releaseResources drops most of them again. Each frame,
 * updateCamera picks and smooths a camera target, projects every unit, the ball, the nets and the
 * goal points, and files the visible items into y buckets. render then paints the pitch, walks
 * those buckets in ascending order, and adds markers, HUD text and the phase transition band, so
 * updateCamera must run first. projectToScreen returns its result through the shared screenPos
 * array, which the next projection overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Match rendering module: projects 3D match state to screen coordinates and draws sprites, pitch lines, HUD and score overlays.
final class MatchView {

    /**
     * Visible play-area height, used for clipping, culling and vertical centring of the camera.
     * loadMode sets it to 160, equal to screenHeight.
     */
    private static int viewHeight;
    /**
     * Counts render calls; render increments it at its very end. updateCamera reads it to time the
     * set-up shots of action 1024, and its lowest bit paces marker blinking.
     */
    static int frameCount;
    public static boolean ready;
    /**
     * Left edge of the view in projected pixels, subtracted from every projected x before drawing.
     * updateCamera keeps it between 0 and 1112 minus screenWidth.
     */
    public static int cameraX;
    /**
     * Top edge of the view in projected pixels. updateCamera never lets it drop below -128 but
     * sets no upper bound.
     */
    public static int cameraY;
    /**
     * While positive, each render call only counts it down and skips markers, HUD text, messages
     * and the transition overlay for that frame.
     */
    public static int flashTimer;
    private static Image ballImage;
    /**
     * Polyline point lists of x,y pairs in projected pixels. drawPitchLines joins consecutive
     * points and reads only the first 14 or 8 ints of each list.
     */
    private static int[] pitchLinesA;
    private static int[] pitchLinesB;
    private static int[] pitchLinesC;
    private static int[] pitchLinesD;
    private static int[] pitchLinesE;
    private static int[] pitchLinesF;
    /**
     * Ten arcs. Each has a width,height pair here, a centre x,y pair in arcPositions, and a start
     * angle and sweep in degrees in arcAngles; render reads 20 ints from each array.
     */
    private static int[] arcSizes;
    private static int[] arcPositions;
    private static int[] arcAngles;
    public static int pitchMid;
    /**
     * View width and height, both fixed by loadMode at 128 and 160.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen positions of four fixed world points, projected once by loadMode step 4 and copied
     * into sprite slots 54 to 57 each frame, so that step must run before updateCamera.
     */
    private static int[][] goalPoints;
    /**
     * World x,y of the four net corners, reprojected every frame into sprite slots 49 to 52.
     */
    private static int[][] goalCorners = {
        {7447, 0},
        {9495, 0},
        {7447, 32015},
        {9495, 32015}
    };
    /**
     * Net sprite painted with frames 0 to 3; the size of its frame 0 sets the culling margin for
     * the net slots.
     */
    private static Sprite netSprite;
    private static int netWidth;
    private static int netHeight;
    /**
     * Fixed pixel x,y pairs, one per net frame, where render paints each net regardless of
     * culling; at least eight ints are read.
     */
    private static int[] effectPositions;
    /**
     * Horizontal lead offsets that loadMode step 6 derives from screenWidth: with 128 they are 42,
     * 12 and 21 pixels.
     */
    private static int stepLarge;
    private static int stepSmall;
    private static int stepMid;
    /**
     * When set, speedLimit is used directly as the per-frame pixel cap; when clear, the smoothing
     * multiplies it by 8 first. It is cleared at the start of every updateCamera and set only by
     * the mode 7 sweep.
     */
    private static boolean swapFlag;
    private static int speedLimit;
    /**
     * Camera focus kept across frames: 0 ball, 1 active unit or ball, 2 the targetPos array, 3 a
     * fixed point, 6 the cursor, 7 the side sweep, 8 the targetPos array shifted 768 in x. Several
     * branches change it only on entry, so its old value often decides what happens.
     */
    private static int cameraMode;
    /**
     * Array followed in modes 2 and 8. Its [0] and [1] are reread each frame, so the camera tracks
     * later changes to the same array.
     */
    private static int[] targetPos;
    private static int targetX;
    private static int targetY;
    /**
     * Sweep direction for mode 7: -1 on entry, then 1 while heading for y 32015 and 0 while
     * heading for y 0.
     */
    private static int sideDir;
    /**
     * When set, the target is clamped to x 2560..15662 and y 0..32015 before projection.
     */
    private static boolean clampTarget;
    /**
     * When set, cameraY is taken straight from targetX instead of from the projected target; swapY
     * does the same for cameraX with targetY. Both are cleared at the start of every updateCamera.
     */
    private static boolean swapX;
    private static boolean swapY;
    /**
     * Makes the next updateCamera jump straight to the computed camera position and reseed the
     * smoothing state instead of easing toward it; the flag clears itself.
     */
    private static boolean snapNext;
    /**
     * Camera position of the previous smoothed frame; easing moves from here toward the new
     * target.
     */
    private static int smoothX;
    private static int smoothY;
    /**
     * Two-int output of projectToScreen. Every projection overwrites it, and render also uses it
     * as scratch for markers and labels, so copy the values out before the next call.
     */
    public static int[] screenPos;
    /**
     * Selects the colour of the first pitch line group: zero picks 12249238, the value every other
     * pitch line uses, and anything else picks 10933378.
     */
    public static int teamColor;
    /**
     * Three x,y pairs in view pixels for markers 0..2. render writes them when it reaches draw
     * kinds 4..6 and reads them in the marker pass after all entities.
     */
    private static short[] markerPos;
    /**
     * Blink phase for each marker. It flips on each odd frame while its marker blinks, alternating
     * white and black.
     */
    private static boolean[] markerToggle;
    /**
     * Six-character clock buffer starting as " 00:00"; the clock writes digits into positions 1,
     * 2, 4 and 5. drawStatsOverlay reuses the same buffer for a score line and resets its length.
     */
    private static PackedString timeText;
    /**
     * Two-character buffer reused for each side's goal count.
     */
    private static PackedString scoreText;
    /**
     * Card icons: the player panel draws frames 1, 3 and 6, and the markers draw frame 6.
     */
    private static Sprite cardSprite;
    /**
     * Running offset for the card icons next to the shown player's name, growing leftward; it is
     * reset to 3 each time the panel is drawn.
     */
    private static int textOffset;
    /**
     * HUD rows. initResources sets headerY and scoreY to 7 and derives textY and barY from the
     * font height.
     */
    private static int headerY;
    private static int scoreY;
    private static int textY;
    private static int barY;
    /**
     * Per sprite set: a little-endian record count in bytes 0..3, followed by 8-byte records
     * holding an animation frame and then signed x, y and z ball offsets, each 16-bit
     * little-endian.
     */
    private static byte[][] ballData;
    /**
     * Body sprites by sprite set, which is the low two bits of playerInfo field 1. Both sides use
     * the same objects.
     */
    private static Sprite[][] playerSprites;
    /**
     * Index 0 is painted with the side bit and index 1 without it, both with the frame from
     * legFrameCounts.
     */
    private static Sprite[] legSprites;
    /**
     * Size of frame 0 of sprite set 2, used as the off-screen margin when culling units.
     */
    public static int spriteWidth;
    public static int spriteHeight;
    /**
     * Seven bytes per animation read from /players.anim. Field 0 is a direction bit mask, the low
     * two bits of field 1 give the sprite set, field 2 equal to 1 means looping, field 5 is ticks
     * per frame and field 6 the frame count.
     */
    public static byte[][] playerInfo;
    /**
     * Sprite frame numbers by animation, direction 0..7 and frame; directions without data stay
     * null.
     */
    public static short[][][] animFrames;
    /**
     * Per sprite set, maps a body frame to the leg frame painted over it. A value equal to the
     * table's own length means no legs are drawn.
     */
    private static short[][] legFrameCounts;
    /**
     * Four team colours in each array; only index 2 of each feeds the player palettes.
     */
    private static int[] teamColorsA;
    private static int[] teamColorsB;
    /**
     * Three rows of five colours. Rows 0 and 1 become the two palettes built by loadMode step 0,
     * so they must be filled before that step.
     */
    public static int[][] hudValues;
    /**
     * Transition phase: 0 and 4 draw a one-pixel band with moving lines, 1 opens the band, 2 holds
     * it open, 3 closes it, and 5 is at rest. updateCamera advances it and requestPhase starts it.
     */
    public static int phase;
    /**
     * Packed record of the screen that requested the current phase: PlayerStats.lastCode in the
     * high half and screenParams[0] in the low 16 bits.
     */
    public static int phaseKey;
    private static int prevTick;
    /**
     * Band rectangle for the transition, taken from PlayerStats.dialogRect on the first frame of
     * phase 0.
     */
    private static int transitionTop;
    private static int transitionWidth;
    private static int transitionHeight;
    /**
     * Current transition clip band, recomputed on each frame of a running transition.
     */
    public static int transitionY;
    public static int transitionH;
    /**
     * Frames spent in the current phase. requestPhase sets it to -1 so that the next updateCamera
     * makes it 0.
     */
    private static int phaseTick;
    /**
     * Countdown that updateCamera decrements on most frames. In phase 2 it spaces the progress
     * steps, and once it goes negative requestPhase accepts any phase.
     */
    private static int phaseTimer;
    /**
     * Projected positions in view pixels for 58 slots: 0..21 units (side*11+slot), 44 ball on the
     * ground, 45 ball at height, 46..48 markers, 49..52 net corners, 53 the group figure, 54..57
     * goal points.
     */
    private static int[][] spritePos;
    /**
     * Visible items of this frame as {kind, side, slot, sprite slot}; only the first drawCount
     * rows are current.
     */
    private static int[][] drawList;
    /**
     * Number of drawList rows filled this frame, at most 58, which also keeps entry indices within
     * a byte.
     */
    private static int drawCount;
    /**
     * Paint-order buckets, one for every two pixel rows, each holding a drawList index or -1.
     * render walks them from top to bottom.
     */
    private static byte[] drawOrder;
    /**
     * Bucket count, computed as (screenHeight rounded up to even, plus 40) / 2. That gives 100 for
     * 160, leaving room for markers placed at rows 197..199.
     */
    private static int drawOrderSize;
    /**
     * Per-slot y plus the height term, written alongside spritePos.
     */
    private static int[] drawDepth;

    static {
        // Allocated at class load so that projectToScreen and the palette setup work before any
        // load step runs.
        screenPos = new int[2];
        hudValues = new int[3][5];
    }

    // Loads the shared pitch line and arc geometry.
    public static void loadSprites() {
        // All ten arrays must be loaded before render. The pitch line arrays need at least 14 or 8
        // ints, and each arc array needs 20.
        effectPositions = ResourceLoader.readIntArray("/ad16.bin");
        pitchLinesA = ResourceLoader.readIntArray("/ad6.bin");
        pitchLinesB = ResourceLoader.readIntArray("/ad7.bin");
        pitchLinesC = ResourceLoader.readIntArray("/ad8.bin");
        pitchLinesD = ResourceLoader.readIntArray("/ad9.bin");
        pitchLinesE = ResourceLoader.readIntArray("/ad10.bin");
        pitchLinesF = ResourceLoader.readIntArray("/ad11.bin");
        arcSizes = ResourceLoader.readIntArray("/ad12.bin");
        arcPositions = ResourceLoader.readIntArray("/ad13.bin");
        arcAngles = ResourceLoader.readIntArray("/ad14.bin");
    }

    // Loads the resources of one loading step.
    public static void loadMode(int mode) {
        try {
            int m = mode;
            // The view size is fixed here regardless of the device; render's clip and fill calls
            // also use 128 and 160 directly.
            screenWidth = 128;
            screenHeight = 160;
            viewHeight = 160;
            ready = true;
            // initResources runs before the switch, so step 0 also creates the HUD buffers and
            // card sprite, and step 1 puts the phase at rest.
            initResources(m);
            switch (m) {
                case 0:
                	{
                		teamColorsA = new int[]{16766881, 9002575, 12884600, 10859450};
            			teamColorsB = new int[]{15654246, 7820353, 2236962, 12679976};
            			playerSprites = new Sprite[3][1];
            			legSprites = new Sprite[2];
            			// Ten colour slots handed to buildAnimHeader in order: slots 0..4 come
            			// from a hudValues row, and slots 5, 6 and 9 from the third team colours.
            			int[] palette1 = new int[10];
            			palette1[7] = 0;
            			palette1[8] = 3755075;
            			palette1[0] = hudValues[1][0];
            			palette1[1] = hudValues[1][1];
            			palette1[2] = hudValues[1][2];
            			palette1[3] = hudValues[1][3];
            			palette1[4] = hudValues[1][4];
            			// Two 93-byte palette blocks back to back: side 0 colours (hudValues row
            			// 0) at offset 0 and side 1 colours (row 1) at offset 93.
            			byte[] packedPalettes = new byte[186];
            			palette1[0] = hudValues[0][0];
            			palette1[1] = hudValues[0][1];
            			palette1[2] = hudValues[0][2];
            			palette1[3] = hudValues[0][3];
            			palette1[4] = hudValues[0][4];
            			palette1[5] = teamColorsA[2];
            			palette1[6] = teamColorsA[2];
            			palette1[9] = teamColorsB[2];
            			byte[] palA = buildAnimHeader(palette1);
            			palette1[0] = hudValues[1][0];
            			palette1[1] = hudValues[1][1];
            			palette1[2] = hudValues[1][2];
            			palette1[3] = hudValues[1][3];
            			palette1[4] = hudValues[1][4];
            			palette1[5] = teamColorsA[2];
            			palette1[6] = teamColorsA[2];
            			palette1[9] = teamColorsB[2];
            			byte[] palB = buildAnimHeader(palette1);
            			System.arraycopy(palA, 0, packedPalettes, 0, 93);
            			System.arraycopy(palB, 0, packedPalettes, 93, 93);
            			// All three body sets and both leg sprites get the same packed palette
            			// block.
            			playerSprites[2][0] = Sprite.loadWithPalette("/gk.spr", packedPalettes, 0, 31, 2, false);
            			playerSprites[1][0] = Sprite.loadWithPalette("/of.spr", packedPalettes, 0, 31, 2, false);
            			playerSprites[0][0] = Sprite.loadWithPalette("/dg.spr", packedPalettes, 0, 31, 2, false);
            			legSprites[0] = Sprite.loadWithPalette("/legs.spr", packedPalettes, 0, 31, 2, false);
            			legSprites[1] = Sprite.loadWithPalette("/legskin.spr", packedPalettes, 0, 31, 2, false);
            			// Indexed in the same sprite-set order as playerSprites: 2, 1 and 0.
            			legFrameCounts = new short[3][];
            			legFrameCounts[2] = ResourceLoader.readShortArray("/gkl");
            			legFrameCounts[1] = ResourceLoader.readShortArray("/ofl");
            			legFrameCounts[0] = ResourceLoader.readShortArray("/dgl");
            			spriteWidth = playerSprites[2][0].getFrameWidth(0);
            			spriteHeight = playerSprites[2][0].getFrameHeight(0);
            			// Per-frame buffers sized for the 58 sprite slots. releaseResources drops
            			// them, so this step must run again before the next match frame.
            			spritePos = new int[58][2];
            			drawList = new int[58][4];
            			// Precedence makes this ((screenHeight + 1) & ~1) + 40, shifted right
            			// once: 161 & ~1 is 160, plus 40 is 200, and halving gives 100 buckets.
            			drawOrder = new byte[drawOrderSize = (screenHeight + 1 & ~1) + 40 >> 1];
            			drawDepth = new int[58];
            			return;
                	}
                case 1:
                case 5:
                    return;
                case 2:
                    // Ball and net data. The ballData indices 0..2 match the sprite-set numbers
                    // taken from playerInfo field 1.
                    netSprite = Sprite.load("/net.spr");
                    netWidth = netSprite.getFrameWidth(0);
                    netHeight = netSprite.getFrameHeight(0);
                    ballImage = ResourceLoader.loadImage("/sfball.png");
                    ballData = new byte[3][];
                    ballData[2] = ResourceLoader.readAll("/ball_data_goalkeeper.bin");
                    ballData[0] = ResourceLoader.readAll("/ball_data_common.bin");
                    ballData[1] = ResourceLoader.readAll("/ball_data_outfield.bin");
                    return;
                case 3:
                {
                    // The header is bytes 0..3, with the format version in byte 3. From version 2
                    // a flags byte follows (bit 0 one-byte frame numbers, bit 1 per-direction
                    // extra data, bit 2 one frame count per animation), and then a 16-bit
                    // little-endian animation count.
                    String path = "/players.anim";
                    int frames = 0;
                    int extraCount = 0;
                    int pos = 0;
                    byte[] data = ResourceLoader.readResource(path, ResourceLoader.getResourceLength(path));
                    pos += 4;
                    int version = data[3] & 0xff;
                    boolean oneByteFrames = false;
                    boolean hasExtra = true;
                    boolean sharedLength = false;
                    if (version >= 2) {
                        pos++;
                        int flags = data[4] & 0xff;
                        if ((flags & 1) != 0)
                            oneByteFrames = true;
                        if ((flags & 2) == 0)
                            hasExtra = false;
                        if ((flags & 4) != 0)
                            sharedLength = true;
                    }
                    int countLow = data[pos++] & 0xff;
                    // Little-endian: bytes 0x2C, 0x01 give 0x012C, which is 300 animations.
                    int animCount = (data[pos++] & 0xff) << 8 | countLow;
                    playerInfo = new byte[animCount][7];
                    animFrames = new short[animCount][8][];
                    // Skips 2 bytes, then 2 per animation, then 2 more, before the animation
                    // records begin.
                    pos += 2;
                    // two bytes per animation are skipped
                    for (int anim = 0; anim < animCount; anim++)
                        pos += 2;
                    pos += 2;
                    // Each record holds six info bytes for fields 0..5, an optional shared frame
                    // count, then one table for each bit of the direction mask.
                    for (int anim = 0; anim < animCount; anim++) {
                        for (int field = 0; field < 7; field++) {
                            if (field != 6)
                                playerInfo[anim][field] = data[pos++];
                        }
                        if (sharedLength) {
                            int lengthLow = data[pos++] & 0xff;
                            frames = (data[pos++] & 0xff) << 8 | lengthLow;
                            // The cast keeps only the low eight bits of the count.
                            playerInfo[anim][6] = (byte) frames;
                        }
                        // one frame table for every bit set in the direction mask
                        int directions = 0;
                        // Counts set bits by clearing the lowest one on each pass: mask 0x15 gives
                        // 3 directions. Each table names its own direction in its first byte, so
                        // the file decides which of the 8 slots are filled.
                        for (int mask = playerInfo[anim][0] & 0xff; mask != 0; mask &= mask - 1)
                            directions++;
                        for (int dirIndex = 0; dirIndex < directions; dirIndex++) {
                            int dir = data[pos++] & 0xff;
                            // Without a shared count each direction carries its own, and only the
                            // first direction's count is recorded in field 6.
                            if (!sharedLength) {
                                int lengthLow = data[pos++] & 0xff;
                                frames = (data[pos++] & 0xff) << 8 | lengthLow;
                                if (dirIndex == 0)
                                    playerInfo[anim][6] = (byte) frames;
                            }
                            if (hasExtra) {
                                int extraLow = data[pos++] & 0xff;
                                extraCount = (data[pos++] & 0xff) << 8 | extraLow;
                            }
                            // A direction byte of 8 or more throws, and the catch below turns that
                            // into GameScreen.pendingAction = 1.
                            animFrames[anim][dir] = new short[frames];
                            for (int frame = 0; frame < frames; frame++) {
                                int frameLow = data[pos++] & 0xff;
                                // Frame numbers are 16-bit little-endian unless flag bit 0 makes
                                // them single bytes with a zero high part.
                                int frameHigh = oneByteFrames ? 0 : data[pos++] & 0xff;
                                animFrames[anim][dir][frame] = (short) (frameHigh << 8 | frameLow);
                            }
                            if (hasExtra) {
                                // The extra entries are counted in bytes and skipped unread.
                                for (int extra = 0; extra < extraCount; extra++)
                                    pos++;
                            }
                        }
                    }
                    // Where field 3 is positive it is replaced by field 4 minus field 3: fields 3
                    // = 2 and 4 = 10 become 8.
                    for (int anim = 0; anim < animCount; anim++) {
                        if (playerInfo[anim][3] > 0)
                            playerInfo[anim][3] = (byte) (playerInfo[anim][4] - playerInfo[anim][3]);
                    }
                    return;
                }
                case 4:
                    // These projections ignore the camera, so they hold for the whole match;
                    // updateCamera subtracts the camera from them each frame.
                    goalPoints = new int[4][2];
                    projectToScreen(0, 0, 0);
                    goalPoints[0][0] = screenPos[0];
                    goalPoints[0][1] = screenPos[1];
                    projectToScreen(0, 32015, 0);
                    goalPoints[1][0] = screenPos[0];
                    goalPoints[1][1] = screenPos[1];
                    projectToScreen(16942, 0, 0);
                    goalPoints[2][0] = screenPos[0];
                    goalPoints[2][1] = screenPos[1];
                    projectToScreen(16942, 32015, 0);
                    goalPoints[3][0] = screenPos[0];
                    goalPoints[3][1] = screenPos[1];
                    return;
                case 6:
                    // A width of 128 gives 42, 12 and 21 pixels.
                    stepLarge = screenWidth / 3;
                    stepSmall = screenWidth / 10;
                    stepMid = screenWidth / 6;
                    ready = true;
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            // Any exception leaves the rest of this step's fields unset and sets
            // GameScreen.pendingAction to 1.
            GameScreen.pendingAction = 1;
            return;
        }
    }

    /**
     * Drops sprites, images, HUD buffers and the per-frame draw buffers, while geometry, animation
     * tables, goal points and leg tables stay. updateCamera and render need loadMode steps 0 and 2
     * to run again before they can be used.
     */
    public static void releaseResources() {
        try {
            playerSprites = null;
            legSprites = null;
            spritePos = null;
            drawList = null;
            drawOrder = null;
            drawDepth = null;
            markerPos = null;
            timeText = null;
            scoreText = null;
            cardSprite = null;
            ballImage = null;
            ballData = null;
            netSprite = null;
            return;
        } catch (Exception e) {
            GameScreen.pendingAction = 1;
        }
    }

    // Computes the per-frame camera: selects a focus mode from the match state, projects the target, smooths the movement, then builds the depth-sorted draw list.
    public static void updateCamera() {
        BattleAi.ballState[13] = 0;
        // Per-frame defaults. Only the sweep mode sets these again, so every other mode eases with
        // a cap of 7 * 8 = 56 pixels per frame and no swapped axes.
        swapX = false;
        swapY = false;
        speedLimit = 7;
        swapFlag = false;
        // First pass: choose cameraMode from the current action. Branches that set nothing leave
        // the previous frame's mode, target and clamp flag in force.
        switch (MatchController.actionType) {
            case 1:
                switch (MatchController.actionSubtype) {
                    case 1:
                    {
                        if (cameraMode != 2)
                        {
                            cameraMode = 2;
                            targetPos = BattleAi.unitTable[0][0];
                            clampTarget = false;
                        }
                        break;
                    }
                    case 2:
                    {
                        // Turn 0 shows a fixed point; other turns follow the ball.
                        if (MatchController.turnIndex == 0)
                        {
                            cameraMode = 3;
                            targetX = 8471;
                            targetY = 8003;
                            break;
                        }
                        cameraMode = 0;
                        break;
                    }
                    case 4:
                    case 8:
                    {
                        cameraMode = 0;
                        break;
                    }
                    case 512:
                    {
                        if (cameraMode != 8)
                        {
                            cameraMode = 8;
                            targetPos = BattleAi.unitTable[MatchController.focusTeam][MatchController.focusIndex];
                            clampTarget = false;
                        }
                        break;
                    }
                    case 16777216:
                    case 33554432:
                    {
                        // Re-entering with the same buffer changes nothing, so the snap happens
                        // only when the group buffer switches.
                        if (cameraMode == 2 && targetPos == BattleAi.groupBuffers[BattleAi.currentGroup])
                            break;
                        cameraMode = 2;
                        targetPos = BattleAi.groupBuffers[BattleAi.currentGroup];
                        snapNext = true;
                        clampTarget = false;
                        break;
                    }
                    case 67108864:
                    {
                        if (cameraMode != 0)
                        {
                            cameraMode = 0;
                            snapNext = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 2:
            {
                // Game mode 2 always follows the ball with clamping. Otherwise, when ball flag
                // 0x2000 is set without 0x10000, the camera follows the ball while pathTargets y
                // is between 8003 and 24009, and follows the path target once ballState[3] reaches
                // 128. In any other case the mode from the last frame stays.
                if (MatchController.gameMode == 2)
                {
                    cameraMode = 0;
                    clampTarget = true;
                }
                else if ((BattleAi.ballState[10] & 0x2000) != 0 && (BattleAi.ballState[10] & 0x10000) == 0)
                {
                    if (BattleAi.pathTargets[1] > 8003 && BattleAi.pathTargets[1] < 24009)
                        cameraMode = 0;
                    else if (BattleAi.ballState[3] >= 128)
                    {
                        cameraMode = 2;
                        targetPos = BattleAi.pathTargets;
                    }
                }
                else if (MatchController.primaryTarget != null && (BattleAi.ballState[10] & 0x20) != 0 && (BattleAi.ballState[10] & 0x400) == 0)
                {
                    if (BattleAi.ballState[3] >= 128)
                    {
                        cameraMode = 2;
                        targetPos = MatchController.primaryTarget;
                    }
                }
                else
                {
                    // Default for this action: follow the active unit or the ball, with clamping.
                    cameraMode = 1;
                    clampTarget = true;
                }
                break;
            }
            case 16:
            case 2048:
            case 4096:
                // These set-piece actions follow the taker only when bit 1 of the current side's
                // first flag word is set; otherwise the previous mode stays.
                if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                {
                    cameraMode = 2;
                    targetPos = MatchController.setPieceTaker;
                }
                break;
            case 32:
            case 8192:
                if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                {
                    // Inside the target zone the cursor is followed once it exists; outside it,
                    // the selected unit is followed.
                    if (MatchController.inTargetZone())
                    {
                        if (MatchController.cursorPos != null)
                            cameraMode = 6;
                    }
                    else
                    {
                        cameraMode = 2;
                        targetPos = MatchController.selectedUnit;
                    }
                }
                break;
            case 64:
                // Subtype 524288 follows the set-piece taker and subtype 262144 the selected unit,
                // each only when bit 1 of the current side's flags is set.
                if (MatchController.actionSubtype == 524288)
                {
                    if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                    {
                        cameraMode = 2;
                        targetPos = MatchController.setPieceTaker;
                    }
                    break;
                }
                if (MatchController.actionSubtype == 262144 && (BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                {
                    cameraMode = 2;
                    targetPos = MatchController.selectedUnit;
                }
                break;
            case 128:
                // Entry into the sweep: head toward y 32015 with both axes swapped, a cap of 12
                // unscaled pixels and no clamping. Later frames of action 128 keep mode 7 and
                // leave these values alone.
                if (cameraMode != 7)
                {
                    sideDir = -1;
                    targetX = -128;
                    targetY = screenWidth;
                    swapX = true;
                    swapY = true;
                    clampTarget = false;
                    speedLimit = 12;
                    swapFlag = true;
                    cameraMode = 7;
                }
                break;
            case 1024:
                // On the first frame of this action the camera jumps to the pitch centre.
                // frameCount counts rendered frames; MatchController sets it to 0 when the kick
                // is set up (1024/8192).
                if (frameCount == 1)
                {
                    cameraMode = 3;
                    snapNext = true;
                    targetX = 8471;
                    targetY = 16007;
                    break;
                }
                // From frame 23 on, subtypes with bits 0x6000 follow the cursor or the selected
                // piece, and other subtypes follow the ball. Frames 2 to 22 keep the mode set
                // before them.
                if (frameCount > 22)
                {
                    if ((MatchController.actionSubtype & 0x6000) != 0)
                    {
                        if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                        {
                            if (MatchController.setPieceTaker[22] == 12)
                            {
                                if (MatchController.cursorPos != null)
                                    cameraMode = 6;
                            }
                            else if (MatchController.turnNumber == 0 && MatchController.cursorPos != null)
                            {
                                cameraMode = 2;
                                targetPos = MatchController.selectedPiece;
                            }
                        }
                    }
                    else
                        cameraMode = 0;
                }
                break;
            default:
                // Any action not listed falls back to following the ball.
                cameraMode = 0;
                break;
        }
        // Second pass: turn the mode into targetX and targetY in world units. Mode 3 has no case,
        // so the fixed point set on entry is reused.
        switch (cameraMode)
        {
            case 0:
                // Ball positions with y outside -768..32783 (exclusive) are ignored, and the last
                // target is kept.
                if (BattleAi.ballState[1] > -768 && BattleAi.ballState[1] < 32783)
                {
                    targetX = BattleAi.ballState[0];
                    targetY = BattleAi.ballState[1];
                }
                break;
            case 1:
                // Prefers the target unit when it is also the active unit, then the active unit,
                // both only with ball flag 0x80; otherwise the ball.
                if ((BattleAi.ballState[10] & 0x80) != 0 && BattleAi.activeUnit != null && BattleAi.targetUnit != null && BattleAi.activeUnit == BattleAi.targetUnit)
                {
                    targetX = BattleAi.targetUnit[0];
                    targetY = BattleAi.targetUnit[1];
                }
                else if (BattleAi.activeUnit != null && (BattleAi.ballState[10] & 0x80) != 0)
                {
                    targetX = BattleAi.activeUnit[0];
                    targetY = BattleAi.activeUnit[1];
                }
                else if (BattleAi.ballState[1] > -768 && BattleAi.ballState[1] < 32783)
                {
                    targetX = BattleAi.ballState[0];
                    targetY = BattleAi.ballState[1];
                }
                break;
            case 2:
                targetX = targetPos[0];
                targetY = targetPos[1];
                swapX = false;
                swapY = false;
                break;
            case 6:
                targetX = MatchController.cursorPos[0];
                targetY = MatchController.cursorPos[1];
                break;
            case 7:
            {
                // targetX becomes -128 + screenHeight/2, which is -48 for 160, and on the first
                // approach targetY is 32015. With swapX set, the camera y comes straight from
                // targetX, so the view sits at row -128.
                targetX = -128 + (screenHeight >> 1);
                swapX = true;
                swapFlag = true;
                if (sideDir >= 0)
                    speedLimit = 4;
                else
                    targetY = 32015;
                projectToScreen(targetX, targetY, 0);
                int targetCameraY;
                if (!swapX)
                    targetCameraY = screenPos[1] - (screenHeight >> 1);
                else
                    targetCameraY = targetX - (screenHeight >> 1);
                int targetCameraX;
                if (!swapY)
                    targetCameraX = screenPos[0] - (screenWidth >> 1);
                else
                    targetCameraX = targetY - (screenWidth >> 1);
                // Within 5 pixels of the goal position on both axes the sweep turns: left of 556
                // (half the 1112 x bound) it heads for y 32015, right of it for y 0, with a slower
                // cap of 3.
                boolean nearTarget = cameraX >= targetCameraX - 5 && cameraX <= targetCameraX + 5 && cameraY >= targetCameraY - 5 && cameraY <= targetCameraY + 5;
                if (nearTarget)
                {
                    if (cameraX < 556 && sideDir != 1)
                    {
                        sideDir = 1;
                        targetY = 32015;
                    }
                    if (cameraX > 556 && sideDir != 0)
                    {
                        sideDir = 0;
                        targetY = 0;
                    }
                    targetX = -128;
                    swapX = true;
                    speedLimit = 3;
                }
                break;
            }
            case 8:
                // Offsets the target by -768 in world x. Projected screen y grows with x, so the
                // view moves up.
                targetX = targetPos[0] - 768;
                targetY = targetPos[1];
                swapX = false;
                swapY = false;
                break;
            default:
                break;
        }
        // Example: a target at x 1000, y 40000 becomes 2560, 32015.
        if (clampTarget)
        {
            if (targetX < 2560)
                targetX = 2560;
            if (targetX > 15662)
                targetX = 15662;
            if (targetY < 0)
                targetY = 0;
            if (targetY > 32015)
                targetY = 32015;
        }
        projectToScreen(targetX, targetY, 0);
        // Leads the view ahead of the active unit. A heading unit[17] strictly between 64 and 192
        // counts as facingLeft, exactly 64 or 192 counts as neither, and anything else counts as
        // facingRight.
        if (cameraMode == 1 && (BattleAi.ballState[10] & 0x80) != 0 && BattleAi.activeUnit != null && (BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
        {
            boolean facingLeft = false;
            boolean facingRight = false;
            int facing = BattleAi.activeUnit[17];
            if (facing <= 192 && facing >= 64)
            {
                if (facing < 192 && facing > 64)
                    facingLeft = true;
            }
            else
                facingRight = true;
            // With bit 0 of the side flags set, facingLeft shifts the target 42 pixels left on a
            // 128-wide screen and facingRight shifts it 12; the small step is skipped when
            // unit[22] is 85. With the bit clear, the signs and steps are mirrored.
            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 1) == 1)
            {
                if (facingLeft)
                    screenPos[0] -= stepLarge;
                else if (facingRight && BattleAi.activeUnit[22] != 85)
                    screenPos[0] -= stepSmall;
            }
            else if (facingLeft && BattleAi.activeUnit[22] != 85)
                screenPos[0] += stepSmall;
            else if (facingRight)
                screenPos[0] += stepLarge;
        }
        else if ((BattleAi.ballState[10] & 0x80) != 0 && (BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 0 && BattleAi.activeUnit != null)
        {
            int facing = BattleAi.activeUnit[17];
            if (facing <= 192 && facing >= 64)
            {
                if (facing < 192 && facing > 64)
                    screenPos[0] -= stepMid;
            }
            else
                screenPos[0] += stepMid;
        }
        // Centres the view on the projected target: a target at screen x 300 gives cameraX 236
        // before clamping.
        if (!swapY)
            cameraX = screenPos[0] - (screenWidth >> 1);
        else
            cameraX = targetY - (screenWidth >> 1);
        if (!swapX)
            cameraY = screenPos[1] - (viewHeight >> 1);
        else
            cameraY = targetX - (viewHeight >> 1);
        // Clamps to the horizontal bound, which is 0..984 for a 128-wide screen.
        if (cameraX < 0)
            cameraX = 0;
        if (cameraX > 1112 - screenWidth)
            cameraX = 1112 - screenWidth;
        if (cameraY < -128)
            cameraY = -128;
        // Gaps are kept in 24.8 fixed point, so the division below keeps fractions until the final
        // shift.
        int dx = cameraX - smoothX << 8;
        int dy = cameraY - smoothY << 8;
        if (!snapNext)
        {
            int dxs, dys;
            // Catch-up rate is a quarter of the gap per frame when ball flag 0x20 is set without
            // 0x400, or when 0x40 or 0x2000 is set; otherwise it is a sixth.
            if ((BattleAi.ballState[10] & 0x20) != 0 && (BattleAi.ballState[10] & 0x400) == 0 || (BattleAi.ballState[10] & 0x40) != 0 | (BattleAi.ballState[10] & 0x2000) != 0)
            {
                dxs = dx / 4;
                dys = dy / 4;
            }
            else
            {
                dxs = dx / 6;
                dys = dy / 6;
            }
            // Outside the sweep the cap becomes 56 pixels per frame.
            if (!swapFlag)
                speedLimit <<= 3;
            // Example: a 300-pixel gap is 76800 in fixed point. A sixth of that is 12800, or 50
            // pixels, which is under the 56 cap, so the camera moves 50.
            if (dxs > speedLimit << 8)
                dxs = speedLimit << 8;
            if (dys > speedLimit << 8)
                dys = speedLimit << 8;
            if (dxs < -speedLimit << 8)
                dxs = -speedLimit << 8;
            if (dys < -speedLimit << 8)
                dys = -speedLimit << 8;
            // The arithmetic shift rounds down, so at a sixth a gap of 5 pixels gives no step,
            // while a gap of -1 still moves one pixel.
            cameraX = smoothX + (dxs >> 8);
            cameraY = smoothY + (dys >> 8);
            smoothX = cameraX;
            smoothY = cameraY;
        }
        else
        {
            // Snap: take the target position exactly and reseed the smoothing state.
            snapNext = false;
            smoothX = cameraX;
            smoothY = cameraY;
        }
        // Marker slots start each frame at -999 and keep that value unless a unit below claims
        // them.
        spritePos[46][0] = -999;
        spritePos[46][1] = -999;
        spritePos[47][0] = -999;
        spritePos[47][1] = -999;
        spritePos[48][0] = -999;
        spritePos[48][1] = -999;
        // Units with unit[43] equal to 2 are skipped unless unit[22] is 75; skipped units are
        // neither projected nor animated here.
        for (int side = 0; side < 2; side++)
        {
            for (int slot = 0; slot < 11; slot++)
            {
                int[] unit = BattleAi.unitTable[side][slot];
                if (unit[43] != 2 || unit[22] == 75)
                {
                    // A unit with flag 0x2000 carries the ball. Its animation is advanced here,
                    // and the draw-list pass below does not advance it again. The ball is moved to
                    // the unit's position plus the offset stored for the current frame.
                    if ((unit[10] & 0x2000) != 0)
                    {
                        advanceAnimation(unit);
                        int spriteSet = playerInfo[unit[51]][1] & 3;
                        int frame = getFrameIndex(unit);
                        // Record count, read as a 32-bit little-endian value from bytes 0..3.
                        int recordCount = ballData[spriteSet][0] & 255 | (ballData[spriteSet][1] & 255) << 8 | (ballData[spriteSet][2] & 255) << 16 | (ballData[spriteSet][3] & 255) << 24;
                        for (int animStep = 0; animStep < recordCount; animStep++)
                        {
                            // Record n starts at byte 4 + 8n, so record 2 starts at byte 20.
                            int index = 4 + (animStep << 3);
                            int animFrame = (ballData[spriteSet][index + 1] & 255) << 8 | ballData[spriteSet][index] & 255;
                            // The scan does not stop at a match, so with duplicate frame numbers
                            // the last record wins; with no match the ball keeps its position.
                            if (animFrame == frame)
                            {
                                short offsetX = (short)((ballData[spriteSet][index + 3] & 255) << 8 | ballData[spriteSet][index + 2] & 255);
                                short offsetY = (short)((ballData[spriteSet][index + 5] & 255) << 8 | ballData[spriteSet][index + 4] & 255);
                                short offsetZ = (short)((ballData[spriteSet][index + 7] & 255) << 8 | ballData[spriteSet][index + 6] & 255);
                                BattleAi.ballState[0] = unit[0] + offsetX;
                                BattleAi.ballState[1] = unit[1] + offsetY;
                                BattleAi.ballState[2] = unit[2] + offsetZ;
                            }
                        }
                    }
                    projectToScreen(unit[0], unit[1], unit[2]);
                    spritePos[side * 11 + slot][0] = screenPos[0];
                    spritePos[side * 11 + slot][1] = screenPos[1];
                    // Height lifts the sprite by z * 2384 / 65536 pixels, rounding down: z 1000
                    // gives -37.
                    drawDepth[side * 11 + slot] = spritePos[side * 11 + slot][1] + (unit[2] * -2384 >> 16);
                    // Markers are set only for units of a side with flag bit 1. Slot 46 takes the
                    // target unit, slot 0 during actions 256 and 16384, or the set-piece taker
                    // during actions with bit 0x2000. Slot 47 takes the selected or focus unit.
                    // Slot 48 takes the secondary, primary target or reserved unit. A later unit
                    // overwrites an earlier one.
                    if ((BattleAi.unitFlags[side][0] & 2) == 2)
                    {
                        if (unit != BattleAi.targetUnit && (MatchController.actionType != 256 && MatchController.actionType != 16384 || slot != 0) && (unit != MatchController.setPieceTaker || (MatchController.actionType & 0x2000) == 0))
                        {
                            if (unit != MatchController.selectedUnit && unit != MatchController.focusUnit)
                            {
                                if (unit == MatchController.secondaryUnit || unit == MatchController.primaryTarget || unit == MatchController.reservedUnit)
                                {
                                    projectToScreen(unit[0], unit[1], unit[2]);
                                    spritePos[48][0] = screenPos[0];
                                    spritePos[48][1] = screenPos[1];
                                    drawDepth[48] = spritePos[48][1];
                                }
                            }
                            else
                            {
                                projectToScreen(unit[0], unit[1], unit[2]);
                                spritePos[47][0] = screenPos[0];
                                spritePos[47][1] = screenPos[1];
                                drawDepth[47] = spritePos[47][1];
                            }
                        }
                        else
                        {
                            projectToScreen(unit[0], unit[1], unit[2]);
                            spritePos[46][0] = screenPos[0];
                            spritePos[46][1] = screenPos[1];
                            drawDepth[46] = spritePos[46][1];
                        }
                    }
                }
            }
        }
        // Slot 44 holds the ball at ground level for the shadow, and slot 45 holds the ball at its
        // height.
        projectToScreen(BattleAi.ballState[0], BattleAi.ballState[1], 0);
        spritePos[44][0] = screenPos[0];
        spritePos[44][1] = screenPos[1];
        drawDepth[44] = spritePos[22][1];
        projectToScreen(BattleAi.ballState[0], BattleAi.ballState[1], BattleAi.ballState[2]);
        spritePos[45][0] = screenPos[0];
        spritePos[45][1] = screenPos[1];
        drawDepth[45] = drawDepth[44];
        // During action 4 with ball flag 256 clear, the ball's depth value moves 10 up.
        if (MatchController.actionType == 4 && (BattleAi.ballState[10] & 256) == 0)
            drawDepth[45] -= 10;
        for (int cornerIdx = 0; cornerIdx < 4; cornerIdx++)
        {
            projectToScreen(goalCorners[cornerIdx][0], goalCorners[cornerIdx][1], 0);
            spritePos[cornerIdx + 49][0] = screenPos[0];
            spritePos[cornerIdx + 49][1] = screenPos[1];
            drawDepth[cornerIdx + 49] = spritePos[cornerIdx + 49][1];
            // The near net corners, 0 and 2, move in front of or behind the ball depending on ball
            // flag 256, so the ball appears inside or outside the net.
            if (cornerIdx == 0 || cornerIdx == 2)
            {
                if ((BattleAi.ballState[10] & 256) == 0)
                    drawDepth[cornerIdx + 49] += 10;
                else if ((BattleAi.ballState[10] & 256) != 0)
                    drawDepth[cornerIdx + 49] -= 10;
            }
        }
        // Slot 53 is filled only when the last side's group buffer exists and its field 22 is
        // non-zero.
        if (BattleAi.groupBuffers[BattleAi.lastSide] != null && BattleAi.groupBuffers[BattleAi.lastSide][22] != 0)
        {
            projectToScreen(BattleAi.groupBuffers[BattleAi.lastSide][0], BattleAi.groupBuffers[BattleAi.lastSide][1], BattleAi.groupBuffers[BattleAi.lastSide][2]);
            spritePos[53][0] = screenPos[0];
            spritePos[53][1] = screenPos[1];
            drawDepth[53] = spritePos[53][1] + (BattleAi.groupBuffers[BattleAi.lastSide][2] * -2384 >> 16);
        }
        // Goal points were projected at load time; copying them here lets the camera shift below
        // apply to them like every other slot.
        for (int cornerIdx = 0; cornerIdx < 4; cornerIdx++)
        {
            spritePos[cornerIdx + 54][0] = goalPoints[cornerIdx][0];
            spritePos[cornerIdx + 54][1] = goalPoints[cornerIdx][1];
            drawDepth[cornerIdx + 54] = spritePos[cornerIdx + 54][1];
        }
        // From here on, spritePos is in view pixels.
        for (int spriteIdx = 0; spriteIdx < 58; spriteIdx++)
        {
            spritePos[spriteIdx][0] -= cameraX;
            spritePos[spriteIdx][1] -= cameraY;
        }
        // Draw list kinds: 0 player, 2 ball shadow, 3 ball, 4-6 markers, 7-10 nets, 12 extra figure, 13-16 goal points
        drawCount = 0;
        for (int spriteIdx = 0; spriteIdx < 58; spriteIdx++)
        {
            // Culling: units and the group figure get a sprite-size margin, net corners a net-size
            // margin, and goal points must lie strictly inside the view. The ball and marker slots
            // always pass.
            if ((spriteIdx < 22 || spriteIdx == 53) && spritePos[spriteIdx][0] > -spriteWidth && spritePos[spriteIdx][0] < screenWidth + spriteWidth && spritePos[spriteIdx][1] > -spriteHeight && spritePos[spriteIdx][1] < viewHeight + spriteHeight
                    || spriteIdx >= 49 && spriteIdx < 53 && spritePos[spriteIdx][0] > -netWidth && spritePos[spriteIdx][0] < screenWidth + netWidth && spritePos[spriteIdx][1] > -netHeight && spritePos[spriteIdx][1] < viewHeight + netHeight
                    || spriteIdx >= 54 && spriteIdx < 58 && spritePos[spriteIdx][0] > 0 && spritePos[spriteIdx][0] < screenWidth && spritePos[spriteIdx][1] > 0 && spritePos[spriteIdx][1] < viewHeight
                    || spriteIdx >= 44 && spriteIdx < 46 || spriteIdx >= 46 && spriteIdx < 49)
            {
                if (spriteIdx < 22)
                {
                    drawList[drawCount][0] = 0;
                    // Side and slot come from the sprite slot: slot 15 gives side 1, slot 4.
                    drawList[drawCount][1] = spriteIdx / 11;
                    drawList[drawCount][2] = (spriteIdx - spriteIdx / 11 * 11) % 11;
                    // Units that are not carrying the ball advance their animation only when they
                    // pass culling, so off-screen players hold their frame.
                    if ((BattleAi.unitTable[drawList[drawCount][1]][drawList[drawCount][2]][10] & 0x2000) == 0)
                        advanceAnimation(BattleAi.unitTable[drawList[drawCount][1]][drawList[drawCount][2]]);
                }
                else if (spriteIdx == 44)
                    drawList[drawCount][0] = 2;
                else if (spriteIdx == 45)
                    drawList[drawCount][0] = 3;
                else if (spriteIdx == 46)
                    drawList[drawCount][0] = 4;
                else if (spriteIdx == 47)
                    drawList[drawCount][0] = 5;
                else if (spriteIdx == 48)
                    drawList[drawCount][0] = 6;
                else if (spriteIdx < 53)
                    drawList[drawCount][0] = spriteIdx - 49 + 7;
                else if (spriteIdx == 53)
                {
                    drawList[drawCount][0] = 12;
                    // The figure is tagged with the controlled side, and the slot column holds
                    // field 13 of the group buffer.
                    drawList[drawCount][1] = MatchController.findControlledSide();
                    drawList[drawCount][2] = BattleAi.groupBuffers[BattleAi.lastSide][13];
                }
                else if (spriteIdx < 58)
                    drawList[drawCount][0] = spriteIdx - 54 + 13;
                drawList[drawCount][3] = spriteIdx;
                drawCount++;
            }
        }
        // Clears all buckets; -1 marks an empty one.
        for (int bucket = 0; bucket < drawOrderSize; bucket++)
            drawOrder[bucket] = -1;
        for (byte entry = 0; entry < drawCount; entry++)
        {
            // Items are bucketed by projected y, capped at screenHeight. Marker kinds 4..6 go to
            // rows 199, 198 and 197 so that they sit in the last buckets.
            int pixelY = spritePos[drawList[entry][3]][1];
            if (pixelY > screenHeight)
                pixelY = screenHeight;
            if (drawList[entry][0] == 4)
                pixelY = screenHeight + 39;
            else if (drawList[entry][0] == 5)
                pixelY = screenHeight + 38;
            else if (drawList[entry][0] == 6)
                pixelY = screenHeight + 37;
            // Two rows share a bucket. On a collision, items at or below a quarter of screenHeight
            // (40 for 160) move to an earlier bucket and are painted before the occupant, while
            // items above it move later. Example: units at y 100 and 101 share bucket 50, so the
            // second goes to 49.
            int bucket = pixelY >> 1;
            if (bucket < 0)
                bucket = 0;
            if (bucket < drawOrderSize)
            {
                while (drawOrder[bucket] >= 0)
                    if (pixelY >= screenHeight >> 2)
                        bucket--;
                    else
                        bucket++;
                drawOrder[bucket] = entry;
            }
        }
        // Phases 0, 1, 3 and 4 advance once phaseTick exceeds 4. Phase 2 waits for phaseTimer to
        // reach 0, then adds progressStep to PlayerStats.progressValue and waits 20 more frames;
        // it advances to 3 once another step would reach progressLimit. Phase 5 never advances
        // here. The decrement runs whenever the first test fails, so the timer also counts down at
        // rest.
        if ((phase != 5 && phase != 2 && phaseTick > 4) || --phaseTimer <= 0 && phase == 2 && phaseTick > 4)
        {
            if (phase == 2 && PlayerStats.progressValue + PlayerStats.progressStep < PlayerStats.progressLimit)
            {
                PlayerStats.progressValue += PlayerStats.progressStep;
                phaseTimer = 20;
                phaseTick = 0;
                return;
            }
            // Example: after requestPhase sets phaseTick to -1, phase 0 lasts seven calls. Later
            // phases last five, because phaseTick restarts at 0 and is incremented straight away.
            phase++;
            phaseTick = 0;
        }
        phaseTick++;
    }

    // Main frame painter: paints the pitch, the depth-sorted entities, markers and HUD, then the phase transition overlay.
    public static void render(Graphics g) {
        int drawMode = 0;
        g.setClip(0, 0, 128, 160);
        g.setClip(0, 0, 128, viewHeight);
        g.setColor(7842372);
        // Background fill over the whole 128 by 160 area; the view clip is set again before the
        // lines are drawn.
        g.fillRect(0, 0, 128, 160);
        g.setClip(0, 0, 128, viewHeight);
        if (teamColor == 0)
            g.setColor(12249238);
        else
            g.setColor(10933378);
        // pitchLinesF uses the team-dependent colour. 14 ints give 6 segments and 8 ints give 3.
        drawPitchLines(g, pitchLinesF, 0, 14);
        if (teamColor == 0)
            g.setColor(12249238);
        else
            g.setColor(10933378);
        drawPitchLines(g, pitchLinesA, 0, 14);
        drawPitchLines(g, pitchLinesB, 0, 8);
        drawPitchLines(g, pitchLinesC, 0, 8);
        drawPitchLines(g, pitchLinesD, 0, 8);
        drawPitchLines(g, pitchLinesE, 0, 8);
        g.setColor(12249238);
        // Arcs are stored by centre and size, so the top-left is the centre minus half the size:
        // centre 100,60 with size 40,20 gives 80,50. The first seven are outlined and culled
        // against the view; the last three are filled without culling.
        for (int arc = 0; arc < 10; arc++)
        {
            int arcX = arcPositions[arc << 1] - (arcSizes[arc << 1] >> 1);
            int arcY = arcPositions[(arc << 1) + 1] - (arcSizes[(arc << 1) + 1] >> 1);
            int arcW = arcSizes[arc << 1];
            int arcH = arcSizes[(arc << 1) + 1];
            int startAngle = arcAngles[arc << 1];
            int arcAngle = arcAngles[(arc << 1) + 1];
            if (arc < 7)
            {
                if (arcX + arcW >= cameraX && arcX <= cameraX + 128 && arcY + arcW >= cameraY && arcY <= cameraY + viewHeight)
                    g.drawArc(arcX - cameraX, arcY - cameraY, arcW, arcH, startAngle, arcAngle);
            }
            else
            {
                g.fillArc(arcX - cameraX, arcY - cameraY, arcW, arcH, startAngle, arcAngle);
            }
        }
        // The cursor mark at ground level is drawn before the entities so that they cover it; a
        // second mark at the cursor's height follows after them.
        if (MatchController.actionType == 1024 && MatchController.actionSubtype == 16384 || MatchController.actionType == 8192 && MatchController.inTargetZone())
            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
            {
                projectToScreen(MatchController.cursorPos[0], MatchController.cursorPos[1], 0);
                screenPos[0] -= cameraX;
                screenPos[1] -= cameraY;
                g.setClip(0, 0, 128, viewHeight);
                g.setColor(16711935);
                g.setColor(4227080);
                g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
                g.fillRect(screenPos[0] - 1, screenPos[1] - 2, 2, 4);
            }
        if (drawMode == 0)
        {
            byte entry;
            // Buckets are walked from the top rows to the bottom, so lower items paint over higher
            // ones.
            for (int bucket = 0; bucket < drawOrderSize; bucket++)
                if ((entry = drawOrder[bucket]) >= 0)
                    if (drawList[entry][0] == 0 || drawList[entry][0] == 12)
                    {
                        int[] unit;
                        if (drawList[entry][0] == 0)
                            unit = BattleAi.unitTable[drawList[entry][1]][drawList[entry][2]];
                        else
                            unit = BattleAi.groupBuffers[BattleAi.lastSide];
                        int frameIdx = getFrameIndex(unit);
                        // Packs the side (bit 8), the sprite set (bits 6..7) and three fields of
                        // unit[44]; the side bit and sprite set are read back out just below.
                        int packedFlags = (drawList[entry][1] & 1) << 8 | (playerInfo[unit[51]][1] & 3) << 6 | ((unit[44] >> 3) & 3) << 3 | ((unit[44] >> 1) & 3) << 1 | (unit[44] & 1);
                        g.setClip(0, 0, 128, viewHeight);
                        // The sprite's top-left sits 12 pixels left of and 25 above the unit's
                        // projected point.
                        int frameX = spritePos[drawList[entry][3]][0] - 12;
                        int frameY = spritePos[drawList[entry][3]][1] - 25;
                        int animFlip = packedFlags >> 8 & 1;
                        int spriteSet = packedFlags >> 6 & 3;
                        // Both sides paint with the same sprite object; the per-side difference in
                        // the call is the side bit passed as animFlip.
                        playerSprites[spriteSet][0].paint(g, frameX, frameY, frameIdx, animFlip, 0, 0);
                        // A leg table entry equal to the table's length marks a frame without
                        // legs. Otherwise legs and skin are painted over the body with the mapped
                        // frame, the skin always with 0 in place of the side bit.
                        if (legFrameCounts[spriteSet][frameIdx] != legFrameCounts[spriteSet].length)
                        {
                            legSprites[0].paint(g, frameX, frameY, legFrameCounts[spriteSet][frameIdx], animFlip, 0, 0);
                            legSprites[1].paint(g, frameX, frameY, legFrameCounts[spriteSet][frameIdx], 0, 0, 0);
                        }
                    }
                    else if (drawList[entry][0] == 2)
                    {
                        g.setClip(0, 0, 128, viewHeight);
                        g.setColor(2774289);
                        // The shadow is a 3 by 2 ellipse. The ball image is drawn in the same
                        // entry from a fresh projection at its height, so the ball takes the
                        // shadow's place in the paint order.
                        g.fillArc(spritePos[drawList[entry][3]][0] - 2, spritePos[drawList[entry][3]][1] - 2, 3, 2, 0, 360);
                        projectToScreen(BattleAi.ballState[0], BattleAi.ballState[1], BattleAi.ballState[2]);
                        screenPos[0] -= cameraX;
                        screenPos[1] -= cameraY;
                        screenPos[0] -= 2;
                        screenPos[1] -= 3;
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The 4 by 4 region is drawn
                        // only when the image is at least that large.
                        if (4 <= ballImage.getWidth() && 4 <= ballImage.getHeight())
                            g.drawRegion(ballImage, 0, 0, 4, 4, 0, screenPos[0], screenPos[1], 20);
                    } else if (drawList[entry][0] == 4 || drawList[entry][0] == 5 || drawList[entry][0] == 6) {
                		// Markers are not painted here: kind 5, for example, stores into
                		// markerPos[2] and [3] for the marker pass below.
                		markerPos[drawList[entry][0] - 4 << 1] = (short)spritePos[drawList[entry][3]][0];
                		markerPos[(drawList[entry][0] - 4 << 1) + 1] = (short)spritePos[drawList[entry][3]][1];
            		} else if (drawList[entry][0] >= 7 && drawList[entry][0] <= 10) {
                		int netIdx = drawList[entry][0] - 7;
                		// Nets are painted at the fixed effectPositions, not at the culled corner
                		// slot, and net i uses frame i.
                		netSprite.paint(g, effectPositions[netIdx << 1] - cameraX, effectPositions[(netIdx << 1) + 1] - cameraY, netIdx, 0, 20, 0);
            		}
        }
        if (MatchController.actionType == 1024 && MatchController.actionSubtype == 16384 || MatchController.actionType == 8192 && MatchController.inTargetZone())
            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
            {
                projectToScreen(MatchController.cursorPos[0], MatchController.cursorPos[1], MatchController.cursorPos[2]);
                screenPos[0] -= cameraX;
                screenPos[1] -= cameraY;
                g.setClip(0, 0, 128, viewHeight);
                g.setColor(16711935);
                g.setColor(16316416);
                g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
                g.fillRect(screenPos[0] - 1, screenPos[1] - 4, 2, 8);
            }
        // While flashTimer is positive, this frame only counts it down; everything in the else
        // branch, including the transition overlay, is skipped.
        if (flashTimer > 0)
        {
            flashTimer--;
        }
        else if (drawMode == 0)
        {
            int gateY = -1;
            int gateX = -1;
            // The chance gate bar sits over the target unit, or over the set-piece taker during
            // subtype 32768 or action 2048, shifted 16 pixels left. With neither, gateX and gateY
            // stay -1.
            if (ChanceGate.state == 1)
            {
                if (BattleAi.targetUnit != null)
                {
                    projectToScreen(BattleAi.targetUnit[0], BattleAi.targetUnit[1], BattleAi.targetUnit[2]);
                    screenPos[0] -= cameraX + 16;
                    screenPos[1] -= cameraY;
                    gateX = screenPos[0];
                    gateY = screenPos[1];
                }
                else if (MatchController.actionSubtype == 32768 || MatchController.actionType == 2048)
                {
                    projectToScreen(MatchController.setPieceTaker[0], MatchController.setPieceTaker[1], 0);
                    screenPos[0] -= cameraX + 16;
                    screenPos[1] -= cameraY;
                    gateX = screenPos[0];
                    gateY = screenPos[1];
                }
                int barLeft = gateX + 4;
                g.setClip(0, 0, 128, viewHeight);
                g.setColor(14618386);
                g.fillRect(gateX + 4, gateY - 33, 24, 6);
                for (int range = 0; range < ChanceGate.rangeCount; range++)
                {
                    // Range bounds in 0..1000 scale to 0..24 pixels: 250 and 500 give 6 and 12
                    // pixels from barLeft.
                    int rangeStart = barLeft + ChanceGate.ranges[range << 1] * 240 / 1000;
                    int rangeEnd = barLeft + ChanceGate.ranges[(range << 1) + 1] * 240 / 1000;
                    g.setClip(rangeStart, gateY - 33, rangeEnd - rangeStart, 6);
                    g.setColor(5496591);
                    g.fillRect(rangeStart, gateY - 33, rangeEnd - rangeStart, 6);
                }
                g.setClip(0, 0, 128, viewHeight);
                // The needle uses 230 per 1000, so a value of 1000 lands 23 pixels in, inside the
                // 24-pixel bar.
                int needle = ChanceGate.value * 230 / 1000;
                g.setColor(16777215);
                g.fillRect(gateX + needle + 4, gateY - 33, 1, 6);
            }
            // The marker pass is skipped for action 1 when any of subtype bits 0x100f is set.
            if (MatchController.actionType != 1 || (MatchController.actionSubtype & 0x100f) == 0)
            {
                g.setClip(0, 0, 128, viewHeight);
                for (int marker = 0; marker < 3; marker++)
                {
                    screenPos[0] = markerPos[marker << 1];
                    screenPos[1] = markerPos[(marker << 1) + 1];
                    // Marker 0, over the player the user controls, is skipped while the chance
                    // gate is active or the action is 67108864.
                    if (screenPos[0] == -999 && screenPos[1] == -999 || GameScreen.scene == 7)
                        continue;
                    // pos aliases screenPos, so the edits below change the shared array.
                    int[] pos = screenPos;
                    // Idle means none of ball flags 0x20, 0x40 and 0x80 is set.
                    boolean idle = (BattleAi.ballState[10] & 0xe0) == 0;
                    int color = 0xffff00;
                    switch (marker)
                    {
                    case 0:
                        if (ChanceGate.state != 1 && MatchController.actionType != 67108864)
                        {
                            break;
                        }
                        continue;

                    case 1:
                        // Marker 1 needs a selected or focus unit and a side with flag bit 1, and
                        // while idle it shows only during actions 64, 32 and 8192. It is drawn in
                        // blue, 255.
                        if (MatchController.selectedUnit != null || MatchController.focusUnit != null)
                        {
                            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 0 || (BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2 && idle && MatchController.actionType != 64 && MatchController.actionType != 32 && MatchController.actionType != 8192)
                                continue;
                            color = 255;
                        }
                        else
                            continue;
                        break;

                    case 2:
                        // Marker 2 is red and needs a secondary, primary or reserved unit, a side
                        // with flag bit 1, and an action other than 8192.
                        if (MatchController.secondaryUnit == null && MatchController.primaryTarget == null && MatchController.reservedUnit == null)
                            continue;
                        if (MatchController.actionType == 8192)
                            continue;
                        if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 0)
                            continue;
                        if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2 && idle && MatchController.actionType != 64 && MatchController.actionType != 32 && MatchController.actionType != 8192)
                            continue;
                        // During actions 67108864 and 0x20000000, a negative x is replaced by
                        // reservedUnit's [0] and [1].
                        if (pos[0] < 0 && (MatchController.actionType == 67108864 || MatchController.actionType == 0x20000000) && MatchController.reservedUnit != null)
                        {
                            pos[0] = MatchController.reservedUnit[0];
                            pos[1] = MatchController.reservedUnit[1];
                        }
                        color = 0xff0000;
                        break;
                    default:
                        break;
                    }
                    boolean blink = false;
                    // Markers are hidden in game mode 3, in game mode 1 at turn 4, and for action
                    // 1 with any subtype bit in 0x1ea00.
                    if (MatchController.gameMode == 3 || MatchController.gameMode == 1 && MatchController.turnIndex == 4)
                        continue;
                    if (MatchController.actionType == 1 && (MatchController.actionSubtype & 0x1ea00) != 0)
                        continue;
                    // For a side with flag bit 1, markers hide while ball flag 0x20 is set, and
                    // they blink in the retreat zone or when pathBuffer is the marked unit.
                    if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                    {
                        if ((BattleAi.ballState[10] & 0x20) != 0)
                            continue;
                        if (MatchController.inRetreatZone && (marker == 1 || marker == 2))
                        {
                            if (MatchController.secondaryUnit != null && marker == 1 && MatchController.actionType != 64)
                                continue;
                            blink = true;
                        }
                        if (MatchController.actionType != 67108864 && MatchController.pathBuffer != null)
                        {
                            if (MatchController.pathBuffer == MatchController.selectedUnit && marker == 1)
                                blink = true;
                            if (MatchController.pathBuffer == MatchController.secondaryUnit && marker == 2)
                                blink = true;
                        }
                    }
                    // Blinking changes the colour only on odd frames, alternating white and black
                    // through markerToggle; on even frames the base colour shows.
                    if (blink && (frameCount & 1) != 0)
                        if (markerToggle[marker])
                        {
                            color = 16777215;
                            markerToggle[marker] = false;
                        }
                        else
                        {
                            color = 0;
                            markerToggle[marker] = true;
                        }
                    if (marker == 1 || marker == 2)
                    {
                        int[] markedUnit = null;
                        if (marker == 1)
                            markedUnit = MatchController.selectedUnit;
                        else
                            markedUnit = MatchController.secondaryUnit;
                        if (markedUnit == null)
                            continue;
                        // With the offside rule on, a marked player beyond the opponent baseline
                        // is greyed out. The direction of the test depends on bit 1 of the
                        // controlled side's flags.
                        if (PlayerStats.offsideRule == 1 && ((BattleAi.unitFlags[MatchController.findControlledSide()][0] & 1) == 1 && markedUnit[1] < MatchController.sideBaselines[MatchController.findControlledSide() ^ 1] || (BattleAi.unitFlags[MatchController.findControlledSide()][0] & 1) == 0 && markedUnit[1] > MatchController.sideBaselines[MatchController.findControlledSide() ^ 1]))
                            color = 11184810;
                    }
                    // Moves the arrow 5 left and 26 up, one pixel above the sprite's top edge.
                    pos[0] -= 5;
                    pos[1] -= 26;
                    int maxY = screenHeight;
                    int edge = 0;
                    // A marker off both the left and top edges is not drawn. Otherwise it is
                    // clamped into the view, and edge records where it was pushed: 1 left, 3
                    // right, plus 2 when pushed to the top.
                    if (pos[0] >= 0 || pos[1] >= 0)
                    {
                        if (pos[0] < 0)
                        {
                            edge++;
                            pos[0] = 0;
                            if (pos[1] < 0)
                                pos[1] = 0;
                            else if (pos[1] > maxY - 7)
                                pos[1] = maxY - 7;
                        }
                        else if (pos[0] > screenWidth - 4)
                        {
                            edge += 3;
                            pos[0] = screenWidth - 4;
                            if (pos[1] < 0)
                                pos[1] = 0;
                            else if (pos[1] > maxY - 7)
                                pos[1] = maxY - 7;
                        }
                        if (pos[1] < 0)
                        {
                            edge += 2;
                            pos[1] = 0;
                        }
                        else if (pos[1] > maxY - 4)
                            pos[1] = maxY - 4;
                        int[] owner = null;
                        switch (marker)
                        {
                        case 0:
                            owner = BattleAi.targetUnit;
                            break;

                        case 1:
                            owner = MatchController.selectedUnit;
                            break;

                        case 2:
                            owner = MatchController.secondaryUnit;
                            break;
                        default:
                            break;
                        }
                        if (owner != null)
                        {
                            // The arrow is a triangle of rows 7, 5, 3 and 1 pixels long, each
                            // starting one pixel further in. Edge 0 at 10,20 draws rows at y
                            // 20..23 starting at x 10..13, pointing down; edge 2 starts 4 lower
                            // and steps up.
                            int arrowLen = 7;
                            int arrowY = pos[1];
                            int arrowX = pos[0];
                            g.setColor(color);
                            int step = 1;
                            // edge: 0 down, 1 left, 2 up, 3 right
                            switch (edge)
                            {
                            case 0:
                            case 2:
                                if (edge == 2)
                                {
                                    arrowY += 4;
                                    step = -1;
                                }
                                for (; arrowLen > 0; arrowLen -= 2)
                                {
                                    g.fillRect(arrowX, arrowY, arrowLen, 1);
                                    arrowY += step;
                                    arrowX++;
                                }
                                break;

                            case 1:
                            case 3:
                                if (edge == 1)
                                {
                                    arrowX += 4;
                                    step = -1;
                                }
                                for (; arrowLen > 0; arrowLen -= 2)
                                {
                                    g.fillRect(arrowX, arrowY, 1, arrowLen);
                                    arrowX += step;
                                    arrowY++;
                                }
                                break;
                            default:
                                break;
                            }
                            // When bit 3 of the owner's text flags is set, card frame 6 is drawn
                            // beside the arrow, on the side away from the screen edge.
                            if ((PlayerStats.playerTexts[0][owner[54] * 3 + 2][0] & 8) != 0)
                            {
                                int cardHeight = cardSprite.getFrameHeight(6) + 1;
                                switch (edge)
                                {
                                case 0:
                                    pos[1] -= cardHeight;
                                    break;

                                case 1:
                                    pos[0] += 5;
                                    break;

                                case 2:
                                    pos[1] += 5;
                                    break;

                                case 3:
                                    pos[0] -= cardHeight;
                                    break;
                                default:
                                    break;
                                }
                                cardSprite.paint(g, pos[0], pos[1], 6, 0, 0, 0);
                            }
                        }
                    }
                }

            }
            // Score and clock are hidden in scene 7 and for actions with any bit of 0x40000088.
            if (GameScreen.scene != 7 && (MatchController.actionType & 0x40000088) == 0)
            {
                if (MatchController.actionType != 1 || MatchController.actionSubtype != 512 || MatchController.findControlledSide() != (BattleAi.ballState[14] & 1))
                {
                    if (MatchController.actionType != 1 || (MatchController.actionSubtype & 0x1003) == 0)
                    {
                        g.setClip(0, 0, 128, 160);
                        PlayerStats.drawText(g, 13, scoreY, 0, PlayerStats.teamShortNames[0], 0, 3, 5, 0, 20);
                        PlayerStats.drawText(g, 74, scoreY, 0, PlayerStats.teamShortNames[1], 0, 3, 5, 0, 20);
                        short homeGoals;
                        // Goals become two characters: 7 gives " 7" and 12 gives "12".
                        if ((homeGoals = BattleAi.unitFlags[0][6]) >= 10)
                        {
                            scoreText.setCharAt(0, (char)(homeGoals / 10 + 48));
                            scoreText.setCharAt(1, (char)((homeGoals - 10) + 48));
                        }
                        else
                        {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char)(homeGoals + 48));
                        }
                        PlayerStats.drawText(g, 29, scoreY, 0, scoreText, 0, 2, 5, 0, 20);
                        short awayGoals;
                        if ((awayGoals = BattleAi.unitFlags[1][6]) >= 10)
                        {
                            scoreText.setCharAt(0, (char)(awayGoals / 10 + 48));
                            scoreText.setCharAt(1, (char)((awayGoals - 10) + 48));
                        }
                        else
                        {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char)(awayGoals + 48));
                        }
                        PlayerStats.drawText(g, 90, scoreY, 0, scoreText, 0, 2, 5, 0, 20);
                    }
                    if (MatchController.actionType != 1 || (MatchController.actionSubtype & 0x1003) == 0)
                        if (MatchController.gameMode != 3 && MatchController.turnIndex != 4)
                        {
                            int minutes;
                            // Minutes of 47 write '4' and '7' into positions 1 and 2, and 105
                            // writes '1', '0', '5' into positions 0..2. Seconds of 5 become "05"
                            // in positions 4 and 5, and position 3 keeps the ':'.
                            if ((minutes = MatchController.angleSteps[MatchController.turnIndex] + MatchController.minutesElapsed) >= 100)
                            {
                                timeText.setCharAt(0, (char)(minutes / 100 + 48));
                                timeText.setCharAt(1, (char)((minutes - 100) / 10 + 48));
                            }
                            else
                            {
                                timeText.setCharAt(1, (char)(minutes / 10 + 48));
                            }
                            timeText.setCharAt(2, (char)(minutes % 10 + 48));
                            timeText.setCharAt(4, (char)(MatchController.secondsElapsed / 10 + 48));
                            timeText.setCharAt(5, (char)(MatchController.secondsElapsed % 10 + 48));
                            PlayerStats.drawText(g, 42, scoreY, 0, timeText, 0, 6, 5, 0, 20);
                        }
                }
                // Player panel, shown only when no transition runs. Each later step may override
                // the shown unit: the target or secondary unit; the selected piece in game mode 3
                // or action 1024; the selected unit for some actions; slot 0 of the controlled
                // side when still empty; focusTarget for action 65536; and finally the forced or
                // current BattleAi unit.
                if (phase == 5)
                {
                    int shownSide = MatchController.findControlledSide();
                    int[] shown;
                    if (MatchController.gameMode != 3 && MatchController.actionType != 1024)
                        if (BattleAi.targetUnit != null)
                            shown = BattleAi.targetUnit;
                        else
                            shown = MatchController.secondaryUnit;
                    else
                    {
                        shown = MatchController.selectedPiece;
                        shownSide = MatchController.lastSide;
                    }
                    if ((MatchController.actionType & 0x20) != 0 || (MatchController.actionType & 0x40) != 0 && (MatchController.actionSubtype & 0x40000) != 0 || (MatchController.actionType & 0x2000) != 0 && !MatchController.inTargetZone() && MatchController.selectedUnit != null)
                        shown = MatchController.selectedUnit;
                    boolean noPlayer = false;
                    if (shown == null)
                        if ((MatchController.actionType & 0x2400c300) != 0 || MatchController.actionType == 1 && (MatchController.actionSubtype & 0x30) != 0)
                            if ((BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2)
                                shown = BattleAi.unitTable[MatchController.findControlledSide()][0];
                            else
                                noPlayer = true;
                        else
                            noPlayer = true;
                    if (MatchController.actionType == 65536)
                    {
                        shown = MatchController.focusTarget;
                        shownSide = MatchController.activeSide ^ 1;
                        noPlayer = false;
                    }
                    if (BattleAi.isActive() || MatchController.actionType == 1 && (MatchController.actionSubtype == 0x100000 || MatchController.actionSubtype == 512 || MatchController.actionSubtype == 1024))
                    {
                        if (MatchController.forcedTarget != null)
                            shown = MatchController.forcedTarget;
                        else
                            shown = BattleAi.getCurrent();
                        noPlayer = false;
                    }
                    if (MatchController.actionType != 8 && MatchController.actionType != 0x40000000 && (shown != null || (BattleAi.unitFlags[MatchController.currentSide][0] & 2) == 2 && MatchController.actionSubtype == 262144 || MatchController.gameMode == 3 || MatchController.actionType == 1024) && (MatchController.actionType != 1 || (MatchController.actionSubtype & 0x1003) == 0) && !noPlayer)
                    {
                        // Names come from text set 0 for the controlled side and from the opponent
                        // set otherwise.
                        int textSet = shownSide == MatchController.findControlledSide() ? 0 : PlayerStats.opponentTextSet;
                        PackedString name = PlayerStats.wrapChars(PlayerStats.playerTexts[textSet][shown[54] * 3], 0, -1);
                        PlayerStats.drawText(g, 30, textY, 0, name, 0, name.length(), 5, 0, 20);
                        // The number text is loaded into the same buffer after the name has been
                        // drawn, so the drawing order here matters.
                        int numberLength = PlayerStats.loadText(name, PlayerStats.playerTextIds[BattleAi.unitFlags[0][4]][shown[13]] + 26, 0);
                        PlayerStats.drawText(g, 18, textY, 0, name, 0, numberLength, 5, 0, 1);
                        g.setClip(0, 0, 128, 160);
                        // Icons fill leftward from iconX + 6, and each icon drawn moves the next
                        // one left by its width plus 2.
                        textOffset = 3;
                        int iconX = 128 - cardSprite.getFrameWidth(0) * 3;
                        if (shown[43] == 1)
                        {
                            cardSprite.paint(g, iconX + 9 - textOffset, textY + 3, 1, 0, 24, 0);
                            textOffset += cardSprite.getFrameWidth(1) + 2;
                        }
                        if ((shown[10] & 0x1000000) != 0)
                        {
                            cardSprite.paint(g, iconX + 9 - textOffset, textY + 3, 3, 0, 24, 0);
                            textOffset += cardSprite.getFrameWidth(3) + 2;
                        }
                        if (MatchController.actionSubtype != 4 && MatchController.actionSubtype != 8 && (PlayerStats.playerTexts[0][shown[54] * 3 + 2][0] & 8) != 0)
                            cardSprite.paint(g, iconX + 9 - textOffset, textY + 3, 6, 0, 24, 0);
                    }
                    int barFill;
                    if (noPlayer)
                        barFill = 0;
                    else
                        barFill = PlayerStats.staminaLevels[shown[45]] * 56 / 5000 + 1;
                    g.setColor(16128);
                    g.setColor(7601967);
                    g.fillRect(15, barY, 56, 2);
                    g.setColor(16128);
                    g.fillRect(barFill + 15, barY, 56 - barFill, 2);
                }
                // Team lines for action 1 with subtype bit 0 sit at 2, 3 and 4 sixteenths of
                // screenHeight (20, 30 and 40 for 160). Scores are appended except on turn 0, when
                // text 7 of set 243 goes between the two lines.
                if (MatchController.actionType == 1 && (MatchController.actionSubtype & 1) != 0)
                {
                    PlayerStats.lineText.setLength(0);
                    PlayerStats.lineText.appendString(PlayerStats.teamNames[0]);
                    if (MatchController.turnIndex != 0)
                    {
                        PlayerStats.lineText.appendString(" " + String.valueOf(BattleAi.unitFlags[0][6]));
                    }
                    PlayerStats.drawText(g, screenWidth >> 1, (screenHeight >> 4) << 1, 0, PlayerStats.lineText, 0, PlayerStats.lineText.length(), 3, 0, 17);
                    if (MatchController.turnIndex == 0)
                    {
                        PlayerStats.loadText(PlayerStats.messageText, 243, 7);
                        PlayerStats.drawText(g, screenWidth >> 1, (screenHeight >> 4) * 3, 0, PlayerStats.messageText, 0, PlayerStats.messageText.length(), 3, 0, 17);
                    }
                    PlayerStats.lineText.setLength(0);
                    PlayerStats.lineText.appendString(PlayerStats.teamNames[1]);
                    if (MatchController.turnIndex != 0)
                    {
                        PlayerStats.lineText.appendString(" " + String.valueOf(BattleAi.unitFlags[1][6]));
                    }
                    PlayerStats.drawText(g, screenWidth >> 1, (screenHeight >> 4) << 2, 0, PlayerStats.lineText, 0, PlayerStats.lineText.length(), 3, 0, 17);
                }
            }
            if (GameScreen.scene != 7)
            {
                // Picks one centred message index into text set 243, or -1 for none.
                int message = -1;
                if (MatchController.actionType == 4)
                    switch (MatchController.actionArg1)
                    {
                    case 64:
                        message = 1;
                        break;

                    case 0x1000000:
                        message = 0;
                        break;

                    case 0x4000000:
                        message = 2;
                        break;

                    case 0x10000000:
                        if (MatchController.phase == 4)
                            message = 19;
                        else
                            message = 3;
                        break;
                    default:
                        break;
                    }
                else if (MatchController.actionType == 1)
                {
                    if (MatchController.actionSubtype == 8)
                    {
                        switch (MatchController.turnIndex)
                        {
                        case 0:
                            if (MatchController.minutesElapsed < 1)
                                message = 4;
                            break;

                        case 1:
                            if (MatchController.minutesElapsed < 1)
                                message = 5;
                            break;

                        case 2:
                        case 3:
                            if (MatchController.minutesElapsed < 1)
                                message = 6;
                            break;
                        default:
                            break;
                        }
                    }
                    else if (MatchController.actionSubtype == 512)
                        message = 16;
                    else
                    if (MatchController.actionSubtype == 1024)
                        message = 15;
                }
                else if (MatchController.actionType == 65536)
                {
                    if (MatchController.phase == 3)
                        if (MatchController.focusTarget[43] == 2)
                            message = 13;
                        else
                            message = 12;
                }
                else if (MatchController.actionType == 8)
                {
                    switch (MatchController.turnIndex)
                    {
                    case 0:
                        message = 8;
                        break;

                    case 1:
                    case 3:
                        message = 20;
                        break;

                    case 2:
                        message = 18;
                        break;
                    default:
                        break;
                    }
                }
                else if (MatchController.actionType == 0x40000000)
                {
                    // At action 0x40000000 the message depends on the controlled side's goals: 9
                    // when ahead, 10 when level, 11 when behind.
                    short ownGoals = BattleAi.unitFlags[MatchController.findControlledSide()][6];
                    short otherGoals = BattleAi.unitFlags[MatchController.findControlledSide() ^ 1][6];
                    if (ownGoals > otherGoals)
                        message = 9;
                    else
                    if (ownGoals == otherGoals)
                        message = 10;
                    else
                        message = 11;
                }
                else
                if (MatchController.actionSubtype == 8192 && MatchController.turnIndex != 4)
                {
                    message = 17;
                }
                if (message >= 0)
                {
                    g.setClip(0, 0, 128, 160);
                    int messageLength = PlayerStats.loadText(PlayerStats.messageText, 243, message);
                    PlayerStats.drawText(g, screenWidth >> 1, screenHeight >> 1, 0, PlayerStats.messageText, 0, messageLength, 3, 0, 1);
                }
            }
            // Transition band, drawn only after certain PlayerStats codes. Phases 0 and 4 use a
            // one-pixel band in the middle. Phase 1 opens it: with height 80 at tick 2, y is top +
            // 40 - 20 and the height is 40. Phase 3 closes it the same way using 4 - tick.
            if (phase != 5 && (PlayerStats.lastCode == -89 || PlayerStats.lastCode == -90 || PlayerStats.lastCode == -91 || PlayerStats.lastCode == 5 || PlayerStats.lastCode == -88 || PlayerStats.lastCode == 6))
            {
                transitionY = transitionTop;
                transitionH = transitionHeight;
                switch (phase)
                {
                case 0:
                case 4:
                    transitionY = transitionTop + (transitionHeight >> 1);
                    transitionH = 1;
                    break;

                case 1:
                    transitionY = transitionTop + (transitionHeight >> 1) - (transitionHeight / 8 * phaseTick);
                    // MathUtil.min caps the height, since phaseTick can reach 5 before the phase
                    // advances.
                    transitionH = MathUtil.min(transitionHeight / 4 * phaseTick, transitionHeight);
                    break;

                case 3:
                    transitionY = transitionTop + (transitionHeight >> 1) - (transitionHeight / 8 * (4 - phaseTick));
                    transitionH = transitionHeight / 4 * (4 - phaseTick);
                    break;
                default:
                    break;
                }
                g.setClip(0, transitionY, transitionWidth, transitionH);
                if (phase == 1 || phase == 2 || phase == 3)
                {
                    g.setColor(2263605);
                    g.fillRect(0, transitionTop, transitionWidth, transitionHeight);
                }
                if (phase == 0 || phase == 4)
                {
                    // On the first frame of phase 0, the bonus screen is drawn once with the band
                    // set to 0,0, and the band rectangle is then taken from
                    // PlayerStats.dialogRect. This depends on updateCamera having already moved
                    // phaseTick from -1 to 0.
                    if (phase == 0 && phaseTick == 0)
                    {
                        int savedY = transitionY;
                        int savedH = transitionH;
                        transitionY = 0;
                        transitionH = 0;
                        PlayerStats.menuState = 1;
                        PlayerStats.drawBonus(g);
                        transitionY = savedY;
                        transitionH = savedH;
                        prevTick = 0;
                        transitionTop = PlayerStats.dialogRect[1];
                        transitionWidth = screenWidth;
                        transitionHeight = PlayerStats.dialogRect[3];
                    }
                    PlayerStats.startFade(0, 5, 255, 2);
                }
                else
                {
                    PlayerStats.menuState = 1;
                    PlayerStats.drawBonus(g);
                }
                g.setClip(0, 0, 128, 160);
                int lineColor = 0;
                int lineX = 0;
                if (phase == 0 || phase == 4)
                {
                    // During phases 0 and 4, two lines sweep across in colour 5592405 times
                    // phaseTick, moving a quarter width per tick: in from the right in phase 0
                    // (tick 1 gives x 96) and out to the left in phase 4.
                    lineColor = 5592405 * phaseTick;
                    int shift = screenWidth / 4 * phaseTick;
                    if (phase == 0)
                        lineX = screenWidth - shift;
                    else
                        lineX = -shift;
                }
                g.setColor(lineColor);
                g.drawLine(lineX, transitionY, lineX + 128 - 1, transitionY);
                g.drawLine(lineX, transitionY + transitionH - 1, lineX + 128 - 1, transitionY + transitionH - 1);
            }
            else
            {
                PlayerStats.drawBonus(g);
            }
            // The tally overlay is skipped in scene 7 and during action 128.
            if (GameScreen.scene != 7 && MatchController.actionType != 128)
                drawStatsOverlay(g);
        }
        else
        {
            PlayerStats.drawBonus(g);
        }
        // Counted even on frames where flashTimer suppressed the overlays.
        frameCount++;
    }

    private static void drawPitchLines(Graphics g, int[] points, int offset, int count) {
        // Joins consecutive points of a flat x,y list, so count ints give count/2 - 1 segments and
        // 8 ints draw 3. A segment is skipped only when both ends lie beyond the same view edge.
        for (int k = 0; k < count - 2; k += 2) {
            int x1 = points[k] - cameraX, y1 = points[k + 1] - cameraY, x2 = points[k + 2] - cameraX, y2 =
            points[k + 2 + 1] - cameraY;
            if (x1 < 0 && x2 < 0 || x1 > 128 && x2 > 128 || y1 < 0 && y2 < 0 ||
                y1 > viewHeight && y2 > viewHeight) continue;
            g.drawLine(x1, y1, x2, y2);
        }
    }

    // 3D-to-screen projection with fixed-point perspective; writes the result to screenPos.
    public static void projectToScreen(int x, int y, int z) {
        // Screen y depends only on x and z, while screen x depends on y, with a spread that itself
        // comes from x. Example: (0,0,0) gives depth 0, spread 6483 and across 46032, which is
        // 337,28 before scaling and 252,21 after; at x 0, y 32015 the result is 861,21.
        int fromFar = 32015 - y;
        int scaledX = x * 1509 >> 8;
        int depth = (1024 - (99840 - scaledX << 10) / 294982) * scaledX >> 10;
        int spread = 149760 - ((99840 - depth) * 118 >> 8) >> 4;
        int across = ((16007 - fromFar) * spread / 16007 << 4) + 149760;
        screenPos[0] = (across >> 8) + 158;
        screenPos[1] = (depth >> 8) + 28;
        screenPos[0] = screenPos[0] * 75 / 100;
        screenPos[1] = screenPos[1] * 75 / 100;
        // Height shifts y up by z * 2384 / 65536 pixels after scaling, rounding down.
        screenPos[1] += z * -2384 >> 16;
    }

    // Draws the per-side tally of five attempts and, outside game mode 3, the score line.
    private static void drawStatsOverlay(Graphics g) {
		if (MatchController.gameMode == 3 || MatchController.turnIndex == 4) {
            g.setClip(0, 0, 128, viewHeight);
            for(int side = 0; side < 2; side++) {
                int left = side == 0 ? 13 : 74;
                for (int box = 0; box < 5; box++) {
                    int color;
                    // Precedence makes this box < ((turnNumber % 10 + 1 - side) >> 1). With
                    // turnNumber 5, side 0 fills 3 boxes and side 1 fills 2, so the sides
                    // alternate, starting with side 0. Filled boxes are green, 65280, when
                    // pieceBlocked is set, and red otherwise.
                    if(box < MatchController.turnNumber % 10 + (1 - side) >> 1) {
                        if(MatchController.pieceBlocked[side][box]) color = 65280;
                        else color = 16711680;
                    } else {
                        color = 0;
                    }
                    g.setColor(16777215);
                    // Boxes step 8 pixels, so neighbouring 8 by 8 outlines share an edge.
                    g.drawRect(left + box*8, 17, 8, 8);
                    g.setColor(color);
                    g.fillRect(left + box*8 + 1, 18, 7, 7);
                }
            }
            if(MatchController.gameMode != 3) {
                // The clock buffer is reused for the score line, built from unitFlags field 15 of
                // each side.
                timeText.setLength(0);
                timeText.appendInt(BattleAi.unitFlags[0][15]);
                timeText.appendString(" : ");
                timeText.appendInt(BattleAi.unitFlags[1][15]);
                PlayerStats.drawText(g, 47, scoreY, 0, timeText, 0, timeText.length(), 5, 0, 20);
            }
        }
	}

    // Looks up the sprite frame for a unit's animation, direction and tick, trying neighbouring directions when one is missing.
    private static int getFrameIndex(int[] unit) {
        if (unit[22] == 9 && (unit[10] & 0x1000000) != 0) {
            unit[50] = unit[50];
        }
        int anim = unit[51];
        // Rounds the heading unit[17] to the nearest of eight 32-step sectors: 250 gives 0 and 60
        // gives 2.
        int dir = (unit[17] + 16 & 0xff) >> 5;
        if (unit[50] < 0) {
            unit[50] = 0;
        }
        // The frame is the tick divided by ticks per frame; a negative tick has just been stored
        // back as 0.
        int frame = unit[50] / playerInfo[unit[51]][5];
        short result = -1;
        int spread = 0;
        // The search widens in both directions until it finds an existing frame table. A table
        // too short for the frame moves the search on, so an animation with no tables for any
        // direction never returns.
        do {
            try {
                // dir + spread is tried before dir - spread, so with direction 2 missing and both
                // 1 and 3 present, 3 is used.
                if (animFrames[anim][dir + spread & 7] != null) {
                    result = animFrames[anim][dir + spread & 7][frame];
                } else if (animFrames[anim][dir - spread & 7] != null) {
                    result = animFrames[anim][dir - spread & 7][frame];
                } else {
                    spread++;
                }
            } catch (Exception e) {
                spread++;
            }
        } while (result == -1);
        return result;
    }

    public static void advanceAnimation(int[] unit) {
        int frame;
        // Increments the tick. Once the frame reaches the frame count, it loops to 0 when field 2
        // is 1 and otherwise holds the last tick: with 3 ticks per frame and 4 frames it holds at
        // tick 11, which is frame 3.
        if ((frame = ++unit[50] / playerInfo[unit[51]][5]) >= playerInfo[unit[51]][6]) {
            if (playerInfo[unit[51]][2] == 1) {
                unit[50] = 0;
            } else {
                unit[50] = playerInfo[unit[51]][6] * playerInfo[unit[51]][5] - 1;
            }
        }
    }

    // Builds a 93-byte palette block from ten colours, each expanded into darker shades.
    private static byte[] buildAnimHeader(int[] values) {
        // Bytes 0..2 stay zero. Groups 0..5 and 9 write three RGB shades each, group 6 writes six,
        // group 7 writes three zero bytes and group 8 six fixed bytes, for 3 + 54 + 18 + 3 + 6 + 9
        // = 93.
        int pos = 3;
        int valueIndex = 0;
        byte[] newData = new byte[93];
        for (int group = 0; group < 10; group++) {
            int shades = 3;
            if (group == 6) {
                shades = 6;
            } else if (group == 8) {
                newData[pos++] = 57;
                newData[pos++] = 76;
                newData[pos++] = 67;
                newData[pos++] = 58;
                newData[pos++] = 104;
                newData[pos++] = 34;
                shades = 0;
            } else if (group == 7) {
                pos += 3;
                shades = 0;
            }
            for (int shade = 0; shade < shades; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    // Channel 0 is bits 16..23 (red), channel 1 green and channel 2 blue.
                    int component = values[valueIndex] >> (2 - channel << 3) & 255;
                    int shaded;
                    if (shades == 6) {
                        // Group 6 steps down by 25 for components above 80 and by 15 otherwise: 60
                        // gives 60, 45, 30, 15, 0, 0 after clamping.
                        shaded = component > 80 ? component - shade * 25 : component - shade * 15;
                    } else {
                        // These shades subtract 0, 40 and 60, so a component of 200 gives 200, 160
                        // and 140.
                        shaded = component - (50 - shade * 10) * shade;
                    }
                    if (shaded < 0)
                        shaded = 0;
                    if (pos < 93)
                        newData[pos + channel] = (byte) shaded;
                }
                pos += 3;
            }
            // valueIndex advances for every group, so group g always reads values[g].
            valueIndex++;
        }
        return newData;
    }

    // Accepts a new transition phase only from allowed states or after the timer ran out, and records the current screen key.
    public static void requestPhase(int newPhase, int newTimer) {
        // A phase change is accepted only from 5 to 0, from 2 to 3, or once the timer has gone
        // negative. The timer is always replaced by newTimer, even when the request is refused.
        if (phase == 5 && newPhase == 0 || phase == 2 && newPhase == 3 || phaseTimer < 0) {
            phase = newPhase;
            // Shift binds before & and & before |, so lastCode 6 with screenParams[0] 3 gives
            // 0x60003.
            phaseKey = PlayerStats.lastCode << 16 | PlayerStats.screenParams[0] & 0xffff;
            // Set to -1 so the next updateCamera brings it to 0, the tick on which render measures
            // the band rectangle.
            phaseTick = -1;
        }
        phaseTimer = newTimer;
    }

    private static void initResources(int mode) {
        // Per-step setup that loadMode runs before its own switch. Any exception here is caught
        // and ignored, and loadMode continues.
        try {
            switch (mode) {
                case 0: {
                	markerPos = new short[6];
                    markerToggle = new boolean[3];
                    headerY = 7;
                    scoreY = 7;
                    timeText = new PackedString(6, 1);
                    timeText.appendString(" 00:00");
                    scoreText = new PackedString(2, 1);
                    cardSprite = Sprite.load("/mcards.spr");
                    // textY sits the font height plus 8 pixels above the bottom, with the bar 10
                    // below it: a font height of 8 gives textY 144 and barY 154.
                    barY = screenHeight - PlayerStats.fontHeight(0) - 2 - 7 + 1;
                    textY = barY;
                    barY += 10;
                    break;
                }
                case 1: {
                	// Step 1 leaves the transition at rest.
                	phase = 5;
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    public static void beginMatch(int value, int offset) {
        // Switches PlayerStats to state 6, stores value + offset as screen parameter 0, then
        // requests phase 0 with a 48-frame timer. The parameter is set first so that phaseKey
        // records it, and from rest the request is always accepted.
        PlayerStats.transition(6);
        PlayerStats.screenParams[0] = value + offset;
        PlayerStats.menuState = 1;
        requestPhase(0, 48);
    }
}
