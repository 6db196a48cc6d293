package com.lorrenex.edivalx.validation;

/**
 * The counters segmRpt and loopRpt are mutable and shared by all users of one Metadata;
 * resetRepeatCounts zeroes them.
 */
public class RepeatCount {
    public int segmRpt;
    public int loopRpt;
    public final int loopStart;
    public final int segmMaxRpt;  // -1 = unlimited (>)
    public final int loopMaxRpt;  // -1 = unlimited

    public RepeatCount(int segmMaxRpt, int loopMaxRpt, int loopStart) {
        this.segmMaxRpt = segmMaxRpt;
        this.loopMaxRpt = loopMaxRpt;
        this.loopStart = loopStart;
    }

    /**
     * Parses a max-repeat string from the database.
     * Returns -1 for unlimited (">" prefix, null or empty) or an unparsable value, otherwise the integer value.
     */
    public static int parseMax(String s) {
        // A value such as ">1" means unlimited; a trimmed " 5 " parses to 5, while "abc" falls
        // back to -1.
        if (s == null || s.isEmpty() || s.startsWith(">")) return -1;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
