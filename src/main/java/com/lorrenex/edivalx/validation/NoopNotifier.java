/*
 * Gives a Notifier for runs that need no reporting: each callback (file start, completion,
 * critical error, progress, summary) does nothing.
 */
package com.lorrenex.edivalx.validation;

import java.util.List;

/** No-op implementation of Notifier. */
public class NoopNotifier implements Notifier {
    @Override public void onFileStart(String filePath) {}
    @Override public void onFileComplete(String filePath, int errCount, List<ReportItem> items) {}
    @Override public void onCriticalError(String filePath, Exception exception) {}
    @Override public void onProgress(String filePath, int segmentIndex) {}
    @Override public void onSummary(ValidationStats stats) {}
}
