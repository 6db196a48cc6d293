/*
 * Tallies a batch run: success() and fail() count files, add() sums their error counts, and
 * toString() formats all three as one summary line.
 */
package com.lorrenex.edivalx.validation;

/** Summary stats for a batch validation run. */
public class ValidationStats {
    private int success;
    private int fail;
    private int errCount;

    public void success() { success++; }
    public void fail() { fail++; }
    public void add(int errors) { errCount += errors; }

    public int getSuccess() { return success; }
    public int getFail() { return fail; }
    public int getErrCount() { return errCount; }
    /**
     * True only while no file has yet been counted as either a success or a failure.
     */
    public boolean noFiles() { return success == 0 && fail == 0; }

    @Override
    public String toString() {
        return String.format("Successful files: %d, failed files: %d, total errors: %d",
            success, fail, errCount);
    }
}
