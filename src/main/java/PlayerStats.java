import javax.microedition.lcdui.Graphics;

// SKELETON (to be filled by the front-end work): menus, options, pause, in-match screens and text.
final class PlayerStats {
    static int menuState;
    static int lastCode;
    static int logoMode;
    static int pendingSlot = -1;
    static int localSlot = 1;
    static int readSlot;
    static int writeSlot;
    static boolean menuOpen;
    static int menuMode = -1;
    static byte menuCount;
    static int[] menuIds = new int[3];
    static String[][] menuUrls = new String[3][2];
    static String[] menuNames = {"p0", "p1", "p2"};
    static int[] menuFlags = new int[8];
    static byte[] flags = new byte[128];
    static int[] unitBits = new int[40];
    static int[] recoveryLevels = new int[256];
    static char[][][] tokenFlags = new char[2][54][];
    static int[] slotValues = new int[6];
    static PackedString lineText = new PackedString(32, 0);
    static PackedString messageText = new PackedString();
    static String[] teamNames = new String[2];
    static PackedString[] teamShortNames = new PackedString[2];
    static byte[][] playerTextIds;
    static int offsideRule;
    static int[] screenParams = new int[4];
    static int[] dialogRect = new int[4];
    static int progressValue, progressStep, progressLimit;
    static Object[] fontState;

    static void initMenu(GameScreen screen) {}
    static void updateMenu(int keys, boolean resumed) {}
    static void resetMenu() {}
    static void clearMenu() {}
    static void openMenu() {}
    static void showMenu(int id) {}
    static void drawMenu(Graphics g, int timer, int duration) {}
    static void drawBonus(Graphics g) {}
    static void stepMenu(int type, int step, int selected, int unused) {}
    static void setMenuItem(int a, int b) {}
    static void configure(int a, int b) {}
    static void transition(int code) {}
    static void drawText(Graphics g, int x, int y, int width, PackedString t, int start, int len, int font, int style, int anchor) {}
    static int fontHeight(int font) { return 0; }
    static int loadText(PackedString out, int textId, int index) { return 0; }
    static PackedString wrapChars(char[] c, int start, int len) { return null; }
    static void startFade(int from, int steps, int to, int mode) {}
}
