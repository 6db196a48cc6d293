package com.lorrenex.edivalx.validation;

import java.util.List;

/**
 * Passed to Validation.add() to carry validation context.
 */
public interface ErrorContext {
    /**
     * The segment ID is also the key matched against Validation.exclude and DisableRule segment
     * names, so it decides whether an error is recorded at all.
     */
    String segmentId();
    String currentPath();
    int segmentIndex();
    /** Segment count stored in ReportItem.segmIndexST */
    int segmentCountST();
    String isaControl();
    String gsControl();
    String tsControl();
    List<String> trace();

    /** Actual elements of the current segment as parsed from the file (for DisableRule matching). */
    default List<String> segmentElements() { return List.of(); }

    /**
     * Transaction number used for DisableRule matching.
     * Empty by default.
     */
    default String transactionNum() { return ""; }
}
