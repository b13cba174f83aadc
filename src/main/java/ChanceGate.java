/**
 * Picks a value from 0 to 99 when a round starts and reports
 * whether it falls inside one of the configured ranges.
 */
public final class ChanceGate {
    // Configuration
    public static int rangeCount;           // Number of ranges
    public static int[] ranges;             // Low/high pairs: LOW1, HIGH1, LOW2, HIGH2, ...
    
    // State tracking
    public static int state;                // 1 after start, 0 after finishPhase
    public static int mode;                 // 3 uses a fixed value instead of a random one
    static long startTime;                  // Round start timestamp (ms)
    static long elapsed;                    // Reset to 0 on start
    static long lastTime;                   // Reset to 0 on start
    static long duration;                   // Duration passed to start
    public static int value;                // Value checked against the ranges (0-100)
    
    static boolean rising;                  // The level rises while set; cleared in mode 3 when param is negative
    public static int param;                // Extra parameter for mode 3
    
    /**
     * Starts a new round and picks the value to test.
     */
    public static void start(int rangeCount, int duration, int mode, int param) {
        ChanceGate.rangeCount = rangeCount;
        ChanceGate.duration = duration;
        ChanceGate.mode = mode;
        ChanceGate.param = param;
        
        state = 1;
        startTime = System.currentTimeMillis();
        lastTime = 0;
        elapsed = 0;
        
        // Mode 3 sets the value instead of drawing it: 0 is inside any range starting at 0, and a
        // negative param gives 100, above every 0 to 99 draw.
        if (ChanceGate.mode == 3) {
            value = 0;
            rising = true;
            if (param < 0) {
                value = 100;
                rising = false;
            }
        } else {
            // abs is needed because the generator may return negative numbers and Java's % keeps
            // the sign; this gives 0 to 99.
            value = MathUtil.abs(MathUtil.nextRandom() % 100);
        }
    }
    
    /**
     * Marks the round as complete.
     */
    public static void finishPhase() {
        if (state == 1) {
            state = 0 ;
        }
    }
    
    /**
     * Returns 0 while the round is running; once finished,
     * 2 if the value lies in a range, else 1.
     */
    public static int classify() {
        // Round finished?
        if (state == 0) {
            boolean inside = false;
            for (int i = 0; i < rangeCount; i++) {
                // Bounds are inclusive; ranges must hold at least 2 × rangeCount values.
                if (value >= ranges[i << 1]
                && value <= ranges[(i << 1) + 1]) {
                    inside = true;
                    break;
                }
            }
            
            return inside ? 2 : 1;
        }
        
        // States other than 0, 1 and 3 count as finished outside every range.
        return (state == 1 || state == 3) ? 0 : 1 ;
    }
    
    /**
     * Distance from the value to the nearest range it lies outside of,
     * capped at 100.
     */
    public static int distanceToRange() {
        // Ranges that contain the value do not lower the result, so with only containing ranges it
        // stays 100.
        int minDist = 100;
        
        for (int i = 0; i < rangeCount; i++) {
            // Distance to start
            if (value < ranges[i << 1]
            && (ranges[i << 1] - value) < minDist) {
                minDist = ranges[i << 1] - value;
            }
            
            // Distance to end
            if (value > ranges[(i << 1) + 1]
            && (value - ranges[(i << 1) + 1]) < minDist) {
                minDist = value - ranges[(i << 1) + 1];
            }
        }
        
        return minDist;
    }
}
