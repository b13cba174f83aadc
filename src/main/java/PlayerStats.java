/*
 * Drives the front-end screens and in-match overlays of a 128x160 display from shared static
 * fields. stepMenu is called during loading: type 2 step 0 loads the language header and first
 * text page, step 1 builds fontState from two font images, and step 15 opens the sound prompt,
 * while type 3 step 0 prepares the match. open fills items with text ids for a screen, updateMenu
 * moves cursor and scroll, switches screens or hands control to GameScreen scenes, and drawBonus
 * draws the current screen from that same items, cursor and scroll state. drawText draws nothing
 * until fontState is set, and settings persist as a 14-byte record that save writes and initMenu
 * reads back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The front end: boot prompt, main menu, options, help, pause and in-match screens, and the text
 * layer (BitmapFont pages and fonts) that MatchView draws with. Keys are AudioManager bits: 1 left,
 * 2 right, 4 up, 8 down, 16 fire, 32 left soft key (select), 64 right soft key (back).
 */
final class PlayerStats {
    /**
     * Set to 5 whenever a screen opens or updateMenu is resumed, to 1 by transition and to 0 by
     * clearMenu.
     */
    static int menuState;
    /**
     * In-match overlay code: 5 is the substitution message, 6 a hint box, 7 the result, which
     * showMenu answers with the RESULT screen.
     */
    static int lastCode;
    static int logoMode;
    /**
     * -1 means nothing pending; on TEAM it holds the team chosen for side 0, and between SUBOUT
     * and SUBIN the squad index of the leaving player.
     */
    static int pendingSlot = -1;
    static int opponentTextSet = 1;
    static int readSlot;
    /**
     * writeSlot counts queued substitutions, and PAUSE offers SUBOUT only while it is below 3;
     * readSlot picks the pair transition(5) describes.
     */
    static int writeSlot;
    static boolean menuOpen;
    static int menuMode = -1;
    static byte menuCount;
    /**
     * The first menuCount entries feed the MORE screen, labelled with text 40 + id, and index
     * menuUrls, whose first non-null URL is opened.
     */
    static int[] menuIds = new int[3];
    static String[][] menuUrls = new String[3][2];
    static String[] menuNames;
    /**
     * menuFlags[1] keeps the pause cursor so the pause menu reopens on the same item.
     */
    static int[] menuFlags = new int[8];
    /**
     * Bytes 100 to 107 are stored in settings bytes 6 to 13, and turning hints off sets them all
     * to 1.
     */
    static byte[] flags = new byte[128];
    static int[] unitBits = new int[80];
    static int[] staminaLevels = new int[256];
    /**
     * Per side, three entries per squad player: name, shirt number and a one-element char array;
     * 18 players fill all 54.
     */
    static char[][][] playerTexts = new char[2][54][];
    /**
     * Three (out, in) pairs of squad indices, the outgoing one at 2k and the incoming one at 2k +
     * 1.
     */
    static int[] slotValues = new int[6];
    static PackedString lineText = new PackedString(32, 0);
    static PackedString messageText = new PackedString();
    static String[] teamNames = new String[2];
    static PackedString[] teamShortNames = new PackedString[2];
    static byte[][] playerTextIds;
    static int offsideRule;
    /**
     * screenParams[0] is the text id the hint box shows when lastCode is 6; transition(5) sets it
     * to 25.
     */
    static int[] screenParams = new int[4];
    /**
     * x, y, width and height of the dialog box, set by drawDialog to a full-width box at y 58,
     * three font lines plus 8 pixels high.
     */
    static int[] dialogRect = new int[4];
    /**
     * First wrapped line shown, lines per page and total line count of the dialog text.
     */
    static int progressValue, progressStep, progressLimit;
    /**
     * Fonts by index: 0, 1, 2 and 5 are the small font, 3 and 4 the big one.
     */
    static Object[] fontState;

    // Screens of the front end (lastCode holds the in-match screen codes 5, 6 and 7 instead).
    private static final int SOUND = 1, MAIN = 2, MODE = 3, TEAM = 4, OPTIONS = 5, HELP = 6, ABOUT = 7,
            MORE = 8, PAUSE = 9, SUBOUT = 10, SUBIN = 11, PREMATCH = 12, RESULT = 13;
    // Game modes in the order of the mode menu: match, shoot-out, training, free kicks.
    private static final int[] MODES = {1, 3, 2, 4};
    /**
     * Match lengths for MatchController.startTimer; lengthIndex stays in 0 to 2 to index this
     * table.
     */
    private static final int[] LENGTHS = {2, 5, 10};
    // Per team: formation, tactic, strength, then 5 kit colours (shirt, shirt shade, shorts, socks, trim).
    private static final int[] TEAMS = {
        2, 2, 3, 0xF0F0F0, 0xB0B0B0, 0x1830A0, 0xF0F0F0, 0xC01010,
        1, 2, 3, 0x1838C0, 0x102080, 0xF0F0F0, 0xC01010, 0xF0F0F0,
        0, 2, 3, 0xF0F0F0, 0xB0B0B0, 0x101010, 0xF0F0F0, 0x101010,
        2, 1, 3, 0x2060E0, 0x1840A0, 0xF0F0F0, 0x2060E0, 0xF0F0F0,
        3, 2, 3, 0xD01818, 0x901010, 0x1828A0, 0x101010, 0xF0D020,
        4, 3, 3, 0xF0D820, 0xC0A810, 0x1838C0, 0xF0F0F0, 0x18A040,
        1, 3, 3, 0xF07818, 0xC05810, 0xF0F0F0, 0xF07818, 0x101010,
        2, 2, 3, 0x90C8F0, 0x6098C0, 0x101010, 0xF0F0F0, 0xF0F0F0
    };
    /**
     * hints starts at 1 and scroll serves both list paging and the wrapped help text.
     */
    private static int screen, cursor, scroll, vibration, lengthIndex, hints = 1;
    private static int[] items;
    /**
     * Team indices, 0 to 7, into TEAMS for side 0 and side 1.
     */
    private static int[] team = {0, 1};
    /**
     * wrapped[0] is the line count, compared with scroll and used as the dialog's progressLimit.
     */
    private static short[] wrapped;
    private static PackedString wrappedText;
    /**
     * buf is shared by label and line, so each overwrites it; subText holds the substitution
     * message built by transition.
     */
    private static PackedString buf = new PackedString(80, 0), subText = new PackedString(80, 0);

    /**
     * Gives every player text a placeholder so drawing works before setupMatch fills real names,
     * then loads saved settings.
     */
    static void initMenu(GameScreen screen) {
        menuNames = new String[] {"striker", "keeper", "league"};
        for (int i = 0; i < 54; i++) {
            playerTexts[0][i] = new char[1];
            playerTexts[1][i] = new char[1];
        }
        playerTextIds = new byte[10][11];
        for (int f = 0; f < 10; f++)
            for (int s = 0; s < 11; s++)
                playerTextIds[f][s] = (byte) (s == 0 ? 0 : s < 5 ? 1 : s < 9 ? 2 : 3);
        byte[] b = ResourceLoader.readRecord("settings");
        // With no record or one shorter than 14 bytes, sound is on and the other settings keep
        // their defaults.
        AudioManager.setSoundEnabled(b == null || b.length < 14 || b[1] == 1);
        if (b != null && b.length >= 14) {
            AudioManager.setVibrationEnabled((vibration = b[2]) == 1);
            offsideRule = b[3];
            // The modulo keeps the index inside LENGTHS; a stored 4, for example, reads back as 1.
            lengthIndex = b[4] % 3;
            hints = b[5];
            System.arraycopy(b, 6, flags, 100, 8);
        }
    }

    /**
     * Mirrors the layout initMenu reads: byte 0 is always 1, bytes 1 to 5 the sound, vibration,
     * offside, length and hint settings, bytes 6 to 13 the hint flags.
     */
    private static void save() {
        byte[] b = new byte[14];
        b[0] = 1;
        b[1] = (byte) (AudioManager.getSoundEnabled() ? 1 : 0);
        b[2] = (byte) vibration;
        b[3] = (byte) offsideRule;
        b[4] = (byte) lengthIndex;
        b[5] = (byte) hints;
        System.arraycopy(flags, 100, b, 6, 8);
        ResourceLoader.writeRecord("settings", b, 14);
    }

    /**
     * Exceptions from loading are swallowed, so a failed step leaves its fields as they were.
     */
    static void stepMenu(int type, int step, int selected, int unused) {
        try {
            if (type == 2 && step == 0) {
                BitmapFont.loadHeader(ResourceLoader.readAll("/lang.bin"));
                BitmapFont.setLocale(BitmapFont.selectLocale(0));
                BitmapFont.loadPage(1);
            } else if (type == 2 && step == 1) {
                Object big = Sprite.load("/font.png").toNativeImage(0);
                Object small = Sprite.load("/smallfont.png").toNativeImage(0);
                // Order matters because the font argument of drawText and fontHeight indexes this
                // array.
                fontState = new Object[] {small, small, small, big, big, small};
            } else if (type == 2 && step == 15) {
                open(SOUND);
                // Preselects the current setting: Yes (index 0) when sound is on.
                cursor = AudioManager.getSoundEnabled() ? 0 : 1;
            } else if (type == 3 && step == 0) {
                setupMatch();
            }
        } catch (Exception e) {
        }
    }

    // The match set-up that scene 5 needs before MatchView.loadMode(0) builds the kit palettes.
    private static void setupMatch() {
        menuOpen = false;
        readSlot = writeSlot = 0;
        lastCode = 0;
        opponentTextSet = 1;
        for (int i = 0; i < 256; i++)
            staminaLevels[i] = 5000;
        for (int s = 0; s < 2; s++) {
            int t = team[s];
            // Text ids are 48 + team for the name, 56 + team for the short name and 64 + team * 18
            // + player for squad names; team 2, player 5 reads text 105.
            teamNames[s] = text(48 + t).toString();
            teamShortNames[s] = text(56 + t);
            for (int i = 0; i < 18; i++) {
                PackedString name = text(64 + t * 18 + i);
                char[] c = new char[name.length()];
                for (int k = 0; k < c.length; k++)
                    c[k] = (char) name.charAt(k);
                playerTexts[s][i * 3] = c;
                // The shirt number is the squad index plus 1.
                playerTexts[s][i * 3 + 1] = String.valueOf(i + 1).toCharArray();
                playerTexts[s][i * 3 + 2] = new char[1];
            }
        }
        MatchController.startTimer(LENGTHS[lengthIndex]);
        MatchController.clearTokenFlags();
        for (int s = 0; s < 2; s++) {
            // d[1] and d[2] take formation and tactic, d[4] strength and d[5] to d[9] the five kit
            // colours; d[0], d[3] and d[10] stay 0. Team 1 reads TEAMS from offset 8.
            int[] d = new int[11];
            System.arraycopy(TEAMS, team[s] * 8, d, 1, 2);
            d[4] = TEAMS[team[s] * 8 + 2];
            System.arraycopy(TEAMS, team[s] * 8 + 3, d, 5, 5);
            MatchController.loadUnitStats(s, d);
            for (int j = 0; j < 11; j++) {
                // Field 54 is the squad index and field 45 is side * 40 + slot, so side 1 slot 3
                // gets 43.
                BattleAi.unitTable[s][j][54] = j;
                BattleAi.unitTable[s][j][45] = s * 40 + j;
            }
        }
        // Bit 2 of flag word 0 is set for side 0 and cleared for side 1.
        BattleAi.unitFlags[0][0] |= 2;
        BattleAi.unitFlags[1][0] &= ~2;
    }

    static void resetMenu() {
        scroll = 0;
    }

    static void clearMenu() {
        screen = 0;
        lastCode = 0;
        menuState = 0;
    }

    static void openMenu() {
        open(MAIN);
    }

    /**
     * Id 4 opens the pre-match card; otherwise a finished match (lastCode 7) shows the result and
     * anything else the pause menu.
     */
    static void showMenu(int id) {
        if (id == 4) {
            open(PREMATCH);
        } else if (lastCode == 7) {
            open(RESULT);
        } else {
            open(PAUSE);
            // The modulo keeps the remembered cursor valid, since the pause list has two items in
            // mode 3 and three otherwise.
            cursor = menuFlags[1] % items.length;
        }
    }

    /**
     * Mode 2 and 4 start their turn here; exceptions from setTurn are ignored.
     */
    static void setMenuItem(int a, int b) {
        configure(a, b);
        // runPhase(2) starts the turn only in modes 1 and 3; training and free kicks start here.
        try {
            if (MatchController.gameMode == 2 || MatchController.gameMode == 4)
                MatchController.setTurn(0);
        } catch (Exception e) {
        }
    }

    static void configure(int a, int b) {
        menuOpen = false;
    }

    /**
     * Code 5 builds a message from the outgoing name, text 45, the incoming name and text 46 for
     * the pair at readSlot, then asks MatchView for phase 0.
     */
    static void transition(int code) {
        lastCode = code;
        menuState = 1;
        if (code == 5) {
            subText.setLength(0);
            subText.append(wrapChars(playerTexts[0][slotValues[readSlot << 1] * 3], 0, -1));
            subText.append(text(45));
            subText.append(wrapChars(playerTexts[0][slotValues[(readSlot << 1) + 1] * 3], 0, -1));
            subText.append(text(46));
            screenParams[0] = 25;
            MatchView.requestPhase(0, 48);
        } else if (code == 7) {
            // A finished match locks the camera.
            MatchController.cameraLocked = true;
        }
    }

    /**
     * Resets cursor and scroll, then fills items with the text ids or player codes that the new
     * screen lists.
     */
    private static void open(int s) {
        screen = s;
        cursor = scroll = 0;
        menuState = 5;
        switch (s) {
        case SOUND: items = new int[] {1, 2}; break;
        // Item 7 is listed only when menuMode is 0 or more; updateMenu sends it to MORE.
        case MAIN: items = menuMode >= 0 ? new int[] {3, 4, 5, 6, 7, 8} : new int[] {3, 4, 5, 6, 8}; break;
        case MODE: items = new int[] {9, 10, 11, 12}; break;
        // The cursor starts on the team already chosen for the side being picked.
        case TEAM: items = new int[] {48, 49, 50, 51, 52, 53, 54, 55}; cursor = pendingSlot < 0 ? team[0] : team[1]; break;
        case OPTIONS: items = new int[] {13, 14, 15, 16, 17}; break;
        case MORE:
            items = new int[menuCount];
            for (int i = 0; i < menuCount; i++)
                items[i] = 40 + menuIds[i];
            break;
        case PAUSE: items = MatchController.gameMode == 3 ? new int[] {24, 30} : new int[] {24, 25, 30}; break;
        case SUBOUT:
        case SUBIN:
            // 1000 + squad index: on the pitch for SUBOUT, on the bench (and not yet queued) for SUBIN; a player
            // sent off is in neither.
            int[] list = new int[18];
            int n = 0;
            for (int i = 0; i < 18; i++) {
                boolean onPitch = false, sentOff = false;
                for (int j = 0; j < 11; j++) {
                    // Field 43 equal to 2 marks a sent-off player, who appears in neither list.
                    onPitch |= BattleAi.unitTable[0][j][54] == i && BattleAi.unitTable[0][j][43] != 2;
                    sentOff |= BattleAi.unitTable[0][j][54] == i && BattleAi.unitTable[0][j][43] == 2;
                }
                for (int k = 0; k < writeSlot; k++)
                    onPitch |= slotValues[k * 2 + 1] == i || slotValues[k * 2] == i;
                if (!sentOff && onPitch == (s == SUBOUT))
                    list[n++] = 1000 + i;
            }
            items = new int[n];
            System.arraycopy(list, 0, items, 0, n);
            break;
        case HELP:
        case ABOUT:
            items = new int[0];
            wrappedText = text(s == HELP ? 34 : 35);
            BitmapFont.restore(fontState[0]);
            // Help is text 34 and About text 35, wrapped to 120 pixels in font 0.
            wrapped = BitmapFont.wrapText(wrappedText, 0, wrappedText.length(), null, 120, (short) 0);
            break;
        default: items = new int[0];
        }
    }

    /**
     * Key bits: 4 and 8 move the cursor, 48 (fire or left soft key) selects and 64 goes back.
     */
    static void updateMenu(int keys, boolean resumed) {
        if (resumed)
            menuState = 5;
        if (keys == 0 || items == null)
            return;
        try {
            int n = items.length;
            boolean select = (keys & 48) != 0, back = (keys & 64) != 0;
            if ((keys & 4) != 0 && n > 0)
                cursor = (cursor + n - 1) % n;
            if ((keys & 8) != 0 && n > 0)
                cursor = (cursor + 1) % n;
            if (screen == HELP || screen == ABOUT) {
                if ((keys & 4) != 0 && scroll > 0)
                    scroll--;
                // Eleven lines fit, so scrolling stops once the last line shows; 15 lines allow
                // scroll up to 4.
                if ((keys & 8) != 0 && scroll + 11 < wrapped[0])
                    scroll++;
                if (select || back)
                    open(MAIN);
                return;
            }
            int item = n > 0 ? items[cursor] : -1;
            switch (screen) {
            case SOUND:
                if (select || back) {
                    // Back answers No, so sound stays on only for a select on Yes.
                    AudioManager.setSoundEnabled(select && cursor == 0);
                    save();
                    screen = 0;
                    GameScreen.setScene(2);
                }
                break;
            case MAIN:
                if (!select)
                    break;
                if (item == 8) {
                    save();
                    GameScreen.setState(4);
                } else
                    open(item == 3 ? MODE : item == 4 ? OPTIONS : item == 5 ? HELP : item == 6 ? ABOUT : MORE);
                break;
            case MODE:
                if (select) {
                    // MODES maps the menu row to the game mode number, so row 2 selects mode 2
                    // (training).
                    MatchController.gameMode = MODES[cursor];
                    pendingSlot = -1;
                    open(TEAM);
                } else if (back)
                    open(MAIN);
                break;
            case TEAM:
                if (select && pendingSlot < 0) {
                    // The first choice fixes side 0 and reopens the list with the cursor moved off
                    // that team; choosing team 7 leaves the cursor on 0.
                    team[0] = pendingSlot = cursor;
                    open(TEAM);
                    if (cursor == team[0])
                        cursor = (cursor + 1) % 8;
                } else if (select && cursor != team[0]) {
                    team[1] = cursor;
                    screen = 0;
                    GameScreen.setScene(5);
                } else if (back) {
                    if (pendingSlot < 0)
                        open(MODE);
                    else {
                        pendingSlot = -1;
                        open(TEAM);
                    }
                }
                break;
            case OPTIONS:
                if (back) {
                    save();
                    open(MAIN);
                } else if (select || (keys & 3) != 0) {
                    if (cursor == 0) {
                        AudioManager.setSoundEnabled(!AudioManager.getSoundEnabled());
                        if (AudioManager.getSoundEnabled())
                            MatchController.triggerSoundEvent(0);
                    } else if (cursor == 1) {
                        AudioManager.setVibrationEnabled((vibration ^= 1) == 1);
                        // A short vibration confirms the toggle.
                        AudioManager.vibrate2(200);
                    } else if (cursor == 2) {
                        offsideRule ^= 1;
                    } else if (cursor == 3) {
                        // Left adds 2, the same as stepping back one in three; from 0 it goes to
                        // 2.
                        lengthIndex = (lengthIndex + ((keys & 1) != 0 ? 2 : 1)) % 3;
                    } else {
                        hints ^= 1;
                        for (int i = 100; i < 108; i++)
                            flags[i] = (byte) (1 - hints);
                    }
                }
                break;
            case MORE:
                if (select) {
                    String[] urls = menuUrls[menuIds[cursor]];
                    String url = urls[0] != null ? urls[0] : urls[1];
                    // The application leaves through state 4 only if the platform request returns
                    // true.
                    if (url != null && GameScreen.midlet.platformRequest(url))
                        GameScreen.setState(4);
                } else if (back)
                    open(MAIN);
                break;
            case PAUSE:
                // Remembered before any branch so showMenu can restore it.
                menuFlags[1] = cursor;
                if (back || select && item == 24) {
                    screen = 0;
                    // The match timer is resynced before play resumes in scene 6.
                    MatchController.syncTimer();
                    GameScreen.setScene(6);
                } else if (select && item == 25 && writeSlot < 3) {
                    open(SUBOUT);
                } else if (select && item == 30) {
                    save();
                    GameScreen.setScene(3);
                }
                break;
            case SUBOUT:
                if (select && n > 0) {
                    pendingSlot = item - 1000;
                    open(SUBIN);
                } else if (back)
                    showMenu(0);
                break;
            case SUBIN:
                if (select && n > 0) {
                    // Queue (out, in) by squad index; MatchController carries it out at the next stoppage.
                    int[] out = null;
                    for (int j = 0; j < 11; j++)
                        if (BattleAi.unitTable[0][j][54] == pendingSlot)
                            out = BattleAi.unitTable[0][j];
                    // The incoming player takes a copy of the outgoing unit's row with squad index
                    // and id replaced and field 43 cleared to 0.
                    int[] in = new int[out.length];
                    System.arraycopy(out, 0, in, 0, out.length);
                    in[54] = item - 1000;
                    in[45] = item - 1000;
                    in[43] = 0;
                    // Odd slots of swapUnits hold incoming rows, matching the out/in order of
                    // slotValues.
                    BattleAi.swapUnits[(writeSlot << 1) + 1] = in;
                    slotValues[writeSlot << 1] = pendingSlot;
                    slotValues[(writeSlot << 1) + 1] = item - 1000;
                    writeSlot++;
                    pendingSlot = -1;
                    showMenu(0);
                } else if (back)
                    open(SUBOUT);
                break;
            case RESULT:
                if (select || back) {
                    lastCode = 0;
                    save();
                    GameScreen.setScene(3);
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loading screen: the timer is clamped to 0..duration, so timer 30 of 60 fills 50 of the
     * 100-pixel bar.
     */
    static void drawMenu(Graphics g, int timer, int duration) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x0A2A12);
        g.fillRect(0, 0, 128, 160);
        timer = timer < 0 ? 0 : timer > duration ? duration : timer;
        g.setColor(0x406040);
        g.fillRect(14, 140, 100, 6);
        g.setColor(0x50E050);
        g.fillRect(14, 140, 100 * timer / duration, 6);
        try {
            // Text 32 is shown in any scene but 5, once fonts exist.
            if (fontState != null && GameScreen.scene != 5)
                drawText(g, 64, 120, 0, text(32), 0, text(32).length(), 3, 0, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }

    static void drawBonus(Graphics g) {
        try {
            // In scene 6 only the hint or substitution dialog is drawn, and not while MatchView is
            // in phase 5.
            if (GameScreen.scene == 6) {
                if ((lastCode == 5 || lastCode == 6) && MatchView.phase != 5)
                    drawDialog(g);
                return;
            }
            if (screen == 0 || fontState == null)
                return;
            boolean full = GameScreen.scene == 1 || GameScreen.scene == 4;
            // Full-screen in scenes 1 and 4; elsewhere a box at y 24, 30 + 13 pixels per item with
            // at most 8, so 3 items give 69.
            int y = full ? 0 : 24, h = full ? 160 : 30 + 13 * MathUtil.min(items.length, 8);
            if (screen == PREMATCH || screen == RESULT)
                h = 70;
            g.setClip(0, 0, 128, 160);
            g.setColor(0x0A2A12);
            g.fillRect(full ? 0 : 6, y, full ? 128 : 116, h);
            g.setColor(0x50E050);
            g.drawRect(full ? 0 : 6, y, full ? 127 : 115, h - 1);
            // PREMATCH returns before the title is used, so id 44 is the RESULT title.
            int title = screen == SOUND ? 0 : screen == MAIN ? 208 : screen == MODE ? 43 : screen == TEAM ? (pendingSlot < 0 ? 22 : 23)
                    : screen == OPTIONS ? 4 : screen == HELP ? 5 : screen == ABOUT ? 6 : screen == MORE ? 7 : screen == PAUSE ? 39
                    : screen == SUBOUT ? 36 : screen == SUBIN ? 37 : 44;
            if (screen == PREMATCH) {
                line(g, 64, y + 6, teamNames[0], 3);
                drawText(g, 64, y + 20, 0, text(250), 0, text(250).length(), 3, 0, Graphics.TOP | Graphics.HCENTER);
                line(g, 64, y + 34, teamNames[1], 3);
                // Text 33 appears only after the scene has finished.
                if (GameScreen.isSceneFinished())
                    drawText(g, 64, y + 52, 0, text(33), 0, text(33).length(), 0, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            drawText(g, 64, y + 5, 0, text(title), 0, text(title).length(), 3, 0, Graphics.TOP | Graphics.HCENTER);
            if (screen == RESULT) {
                // After a shoot-out in a match the penalties scored follow in brackets.
                boolean pens = MatchController.gameMode == 1 && MatchController.turnIndex == 4;
                line(g, 64, y + 24, teamNames[0] + " " + BattleAi.unitFlags[0][6] + (pens ? " (" + BattleAi.unitFlags[0][15] + ")" : ""), 3);
                line(g, 64, y + 38, teamNames[1] + " " + BattleAi.unitFlags[1][6] + (pens ? " (" + BattleAi.unitFlags[1][15] + ")" : ""), 3);
                drawText(g, 64, y + 54, 0, text(31), 0, text(31).length(), 0, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (screen == HELP || screen == ABOUT) {
                BitmapFont.setGraphics(g);
                BitmapFont.restore(fontState[0]);
                // Shows up to 11 wrapped lines starting after the scrolled ones, at x 4 and y 24
                // with 20 pixels per line.
                BitmapFont.drawLines(wrappedText, wrapped, scroll + 1, MathUtil.min(11, wrapped[0] - scroll), 4, 24, 20);
            } else {
                int top = full ? 26 : y + 22, rows = full ? 9 : 8;
                // Keeps the cursor inside the visible rows; with 8 rows, cursor 9 moves scroll to
                // 2.
                if (cursor < scroll)
                    scroll = cursor;
                if (cursor >= scroll + rows)
                    scroll = cursor - rows + 1;
                for (int i = scroll; i < items.length && i < scroll + rows; i++) {
                    int iy = top + (i - scroll) * 13;
                    if (i == cursor) {
                        g.setColor(0x2E7D32);
                        g.fillRect(full ? 4 : 10, iy - 1, full ? 120 : 108, 12);
                    }
                    label(items[i]);
                    drawText(g, 64, iy, 0, buf, 0, buf.length(), 3, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (full) {
                // Soft key captions: text 21 on the left and text 20 on the right.
                drawText(g, 2, 150, 0, text(21), 0, text(21).length(), 0, 0, Graphics.TOP | Graphics.LEFT);
                drawText(g, 126, 150, 0, text(20), 0, text(20).length(), 0, 0, Graphics.TOP | Graphics.RIGHT);
            }
        } catch (Exception e) {
        }
    }

    // The hint (code 6) or substitution (code 5) box that MatchView opens and pages through.
    private static void drawDialog(Graphics g) {
        BitmapFont.setGraphics(g);
        BitmapFont.restore(fontState[3]);
        // While transitionH is 0 the text is wrapped, paging is reset to three lines a page and
        // the box is sized; lines are drawn only after that.
        if (MatchView.transitionH == 0) {
            wrappedText = lastCode == 6 ? text(screenParams[0]) : subText;
            wrapped = BitmapFont.wrapText(wrappedText, 0, wrappedText.length(), null, 120, (short) 0);
            progressValue = 0;
            progressStep = 3;
            progressLimit = wrapped[0];
            dialogRect[0] = 0;
            dialogRect[1] = 58;
            dialogRect[2] = 128;
            dialogRect[3] = 3 * BitmapFont.getHeight() + 8;
            return;
        }
        // Draws at most progressStep lines from progressValue on, fewer on the last page.
        BitmapFont.drawLines(wrappedText, wrapped, progressValue + 1, MathUtil.min(progressStep, progressLimit - progressValue), 64, 62, 17);
    }

    // Fills buf with the label of a menu item: a text id, or 1000 + squad index for a player name.
    private static void label(int v) {
        // Option rows also get their value: on or off as text 18 or 19, or for the length item the
        // minutes and text 38.
        buf.setLength(0);
        if (v >= 1000) {
            char[] c = playerTexts[0][(v - 1000) * 3];
            buf.append(wrapChars(c, 0, -1));
            return;
        }
        buf.append(text(v));
        if (screen == OPTIONS) {
            int on = v == 13 ? (AudioManager.getSoundEnabled() ? 1 : 0) : v == 14 ? vibration : v == 15 ? offsideRule : hints;
            if (v == 16) {
                buf.appendInt(LENGTHS[lengthIndex]);
                buf.append(text(38));
            } else
                buf.append(text(on == 1 ? 18 : 19));
        }
    }

    /**
     * Goes through buf, so it must not be called while buf holds a label still being used.
     */
    private static void line(Graphics g, int x, int y, String s, int font) {
        buf.setLength(0);
        buf.appendString(s);
        drawText(g, x, y, 0, buf, 0, buf.length(), font, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private static PackedString text(int id) {
        return BitmapFont.getCharSource(id, null);
    }

    /**
     * Selects the font's saved state before drawing; nothing is drawn while fontState is null.
     */
    static void drawText(Graphics g, int x, int y, int width, PackedString t, int start, int len, int font, int style, int anchor) {
        if (fontState == null)
            return;
        BitmapFont.setGraphics(g);
        BitmapFont.restore(fontState[font]);
        BitmapFont.drawText(t, start, len, x, y, anchor);
    }

    /**
     * Leaves the requested font selected in BitmapFont after returning its height.
     */
    static int fontHeight(int font) {
        BitmapFont.restore(fontState[font]);
        return BitmapFont.getHeight();
    }

    /**
     * Loads text textId + index into out and returns its length.
     */
    static int loadText(PackedString out, int textId, int index) {
        BitmapFont.getCharSource(textId + index, out);
        return out.length();
    }

    /**
     * A negative len takes the rest of the array; 5 chars from start 0 give length 5.
     */
    static PackedString wrapChars(char[] c, int start, int len) {
        return new PackedString(c, start, len < 0 ? c.length - start : len);
    }

    // MatchView brightens its own transition lines; nothing more fades here.
    static void startFade(int from, int steps, int to, int mode) {
    }
}
