// SKELETON (to be filled by the match-engine work): players, ball and AI.
final class BattleAi {
    static final int UNIT_SIZE = 56;
    public static int[] heroState; public static short[][] unitFlags; public static int[][][] unitTable;
    public static int[] targetUnit, activeUnit, pendingUnit, pathTargets;
    public static int[][] groupBuffers, swapUnits, pathNodes, cellGrid;
    public static int currentGroup, lastSide, swapOutIndex, swapInIndex, swapOutValue, swapInValue;
    public static int tickCounter, shotType, dribbleState, dribbleTimer;
    public static void loadResources() { }
    public static void resetMatchState() { }
    public static void runAction(int[] u, int side, int x, int y, int action) { }
    public static void runCommand(int side, int cmd) { }
    public static void setTarget(int[] u) { targetUnit = u; }
    public static void startKick(int[] u, int kind) { }
    public static void cancelKick(boolean abort) { }
    public static void stopMotion(int[] o) { }
    public static int[] findUnitByRole(int role, int side) { return unitTable[side][10]; }
    public static boolean isActive() { return false; }
    public static int[] getCurrent() { return unitTable[heroState[14] & 1][tickCounter]; }
}
