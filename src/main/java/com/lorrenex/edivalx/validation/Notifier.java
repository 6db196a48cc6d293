package com.lorrenex.edivalx.validation;

import java.util.List;

/**
 * Per file the order is onFileStart, then either onCriticalError or onFileComplete, never both.
 */
public interface Notifier {
    void onFileStart(String filePath);
    void onFileComplete(String filePath, int errCount, List<ReportItem> items);
    void onCriticalError(String filePath, Exception exception);

    /**
     * Reports validation progress.
     *
     * @param filePath  file currently being validated
     * @param segmCount progress count for the file
     */
    void onProgress(String filePath, int segmCount);

    /**
     * Final summary with total success/fail counts and error totals.
     */
    void onSummary(ValidationStats stats);
}
