/**
 * Integer math helpers: table-based atan2 approximation,
 * geometry calculations, and random number generation.
 */
public final class MathUtil {
    public static int[] fixedTable = null;
    
    // Angle lookup table for atan2 approximation
    // Maps ratio (0-64) to angle in 256-degree system
    public static byte[] lookupTable = null;
    
    // Pseudo-random number generator state
    private static long seed;
    
    // Endpoints of the two segments tested by intersectSegments
    // [0-1]: first line, [2-3]: second line
    public static int[][] corners;
    
    // Receives the intersection point computed by intersectSegments
    public static int[] intersection;

    /**
     * Constructing an instance clears the static tables for every user of this class.
     */
    public MathUtil() {
        fixedTable = null;
        lookupTable = null;
    }

    /**
     * Fast atan2 approximation using lookup tables.
     * Returns angle in 256-degree system (0-255).
     * Uses fixed-point scaling by 64 for precision.
     */
    public static int approxAtan2(int y, int x) {
        try {
            int quadrant = 0;
            
            // Determine quadrant and normalize signs
            if (y < 0) {
                // The quadrant bits are added to the ratio as a table index, so lookupTable must
                // cover at least the largest ratio, 64, plus 0x1C0. The x == y case reads from 512
                // onward.
                quadrant = 0x100;
                y = -y;
            }
            if (x < 0) {
                quadrant |= 0x80;
                x = -x;
            }
            
            // Special case: 45-degree angle
            if (x == y) {
                // With equal magnitudes the ratio would be exactly 64, so this case reads a
                // separate block indexed by quadrant bits shifted down by 6, 0 to 7.
                return lookupTable[512 + (quadrant >> 6)] & 0xFF;
            }
            
            // Swap if needed to keep ratio <= 1
            if (x < y) {
                quadrant |= 0x40;
                int temp = y;
                y = x;
                x = temp;
            }
            
            // Division by zero check
            if (x == 0) {
                // Reaching here means x and y are both zero, because after the swap y is never
                // greater than x.
                return lookupTable[quadrant] & 0xFF;
            }
            
            // Calculate ratio scaled by 64
            int ratio = (y << 6) / x;
            return lookupTable[ratio + quadrant] & 0xFF;
            
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Linear congruential pseudo-random number generator.
     */
    public static int nextRandom() {
        // Only the low bits matter after the cast, and the result can be negative, so callers take
        // abs before reducing.
        seed = 0x41C64E6DL * seed + 0x3039L;
        return (int)(seed >> 16);
    }
    
    /**
     * Integer square root using Newton's method.
     * Returns 1 for inputs of zero or less.
     */
    public static int isqrt(int n) {
        // Zero and negative inputs deliberately return 1 rather than 0.
        if (n <= 0) return 1;

        int result = n;
        int prev;
        
        do {
            prev = result;
            // The loop stops once the estimate no longer falls, and the last falling estimate is
            // the floor root. For n=10 the estimates go 10, 5, 3, 3, giving 3; for n=3 they go 3,
            // 2, 1, 2, giving 1. The unsigned shift keeps a sum past the int maximum positive.
            result = (result + (n / result)) >>> 1;
        } while (result < prev && result > 0);
        
        return prev;
    }
    
    /** Returns larger of two integers */
    public static int max(int a, int b) {
        return a >= b ? a : b;
    }
    
    /** Returns smaller of two integers */
    public static int min(int a, int b) {
        return a <= b ? a : b;
    }
    
    /** 
     * Distance on 256-value circular scale.
     * Accounts for wraparound (shortest path).
     */
    public static int wrappedDistance(int a, int b) {
        int diff = a - b;
        if (diff < 0) diff = -diff;
        // The distance folds against 256, so a difference of 200 gives 56.
        if (diff > 128) diff = 256 - diff;
        return diff;
    }
    
    /**
     * Range check on 256-value circular scale.
     * Handles wraparound when range crosses 0.
     */
    public static boolean isInRangeWrapped(int value, int rangeStart, int rangeEnd) {
        int relative = value - rangeStart;
        int span = rangeEnd - rangeStart;
        // The & 0xFF makes the comparison modular. With start 250, end 5 and value 2, relative is
        // 8 and the span is 11, so the value is in range.
        return (relative & 0xFF) >= 0 && (relative & 0xFF) <= (span & 0xFF);
    }
    
    /**
     * Ceiling log base 2.
     * Returns smallest power that is >= input, or -1 for zero.
     */
    public static int ceilLog2(int value) {
        if (value == 0) return -1;

        for (int power = 0; power < 32; power++) {
            // For values above 2^30 the shift wraps negative and the loop returns -1. Negative
            // inputs return 0.
            if ((1 << power) >= value) {
                return power;
            }
        }
        
        return -1;
    }
    
    /** Absolute value */
    public static int abs(int n) {
        return n > 0 ? n : -n;
    }
    
    /**
     * Line segment intersection test.
     * Uses parametric line equations with fixed-point precision.
     */
    public static boolean intersectSegments(boolean infinite) {
        // The parameter along the first segment is scaled by 256, so param 128 means the midpoint.
        // Large coordinates can overflow the products and the shift.
        int numerator = ((corners[3][0] - corners[2][0]) * (corners[0][1] - corners[2][1])) - 
                       ((corners[3][1] - corners[2][1]) * (corners[0][0] - corners[2][0]));
        
        int denominator = ((corners[3][1] - corners[2][1]) * (corners[1][0] - corners[0][0])) -
                         ((corners[3][0] - corners[2][0]) * (corners[1][1] - corners[0][1]));
        
        // Parallel or degenerate segments always report no intersection.
        if (denominator == 0) return false;

        int param = (numerator << 8) / denominator;
        
        intersection[0] = corners[0][0] + ((param * (corners[1][0] - corners[0][0])) >> 8);
        intersection[1] = corners[0][1] + ((param * (corners[1][1] - corners[0][1])) >> 8);

        // A finite test needs the point within the bounding range of both segments. The point is
        // still written to intersection when the test fails.
        if (!infinite) {
            if (((intersection[0] >= corners[0][0] && intersection[0] <= corners[1][0]) ||
                 (intersection[0] <= corners[0][0] && intersection[0] >= corners[1][0])) &&
                ((intersection[1] >= corners[0][1] && intersection[1] <= corners[1][1]) ||
                 (intersection[1] <= corners[0][1] && intersection[1] >= corners[1][1])) &&
                ((intersection[0] >= corners[2][0] && intersection[0] <= corners[3][0]) ||
                 (intersection[0] <= corners[2][0] && intersection[0] >= corners[3][0])) &&
                ((intersection[1] >= corners[2][1] && intersection[1] <= corners[3][1]) ||
                 (intersection[1] <= corners[2][1] && intersection[1] >= corners[3][1]))) {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    /** Euclidean distance squared between two 2D points */
    public static int squaredDistance(int[] from, int[] to) {
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        return dx * dx + dy * dy;
    }
}
