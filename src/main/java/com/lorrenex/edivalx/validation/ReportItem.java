package com.lorrenex.edivalx.validation;

import java.util.List;

/**
 * A single validation error recorded during validation of one interchange.
 */
public class ReportItem {

    /**
     * The key holds no value and no segment index, so with Validation.unique set only the first
     * error of a code per segment and path is kept.
     */
    public final String uniqueId;   // segId + "_" + errCode + "_" + path — for deduplication
    /**
     * Zero-based position among recorded items; suppressed and skipped errors take no number.
     */
    public final int seq;
    public final String errCode;    // GE, EE, SL, SM, SR, EL, ED, EM, ES, EF, CR

    // ── Envelope fields — set by Validation.add() via ErrorContext ───
    // These identify which ISA/GS/ST wrapper the error belongs to.
    public String isaControl = "";  // ISA13 control number
    public String gsControl  = "";  // GS06  control number
    public String stControl  = "";  // ST02  transaction-set control number

    /** Segment ID at time of error (e.g. "CLM", "HL"). */
    public String segmId  = "";
    public String currPath = "";   // xPath string
    public int segmIndex = 0;      // segment index from ErrorContext.segmentIndex()
    public int segmIndexST = 0;    // segment count from ErrorContext.segmentCountST()

    /**
     * Defaults to 8; nothing shown here sets it to another value.
     */
    public int ak3Code = 8;

    public final String msg;        // human-readable error description
    public final List<String> trace; // segment trace lines
    public String segmText = "";    // last trace entry at the time of the error
    public final String value;      // bad element value
    public final List<String> expected;  // expected values (for ED codes)

    public ReportItem(String uniqueId, int seq, String errCode, String msg,
                      List<String> trace, String value, List<String> expected) {
        this.uniqueId = uniqueId;
        this.seq = seq;
        this.errCode = errCode;
        this.msg = msg;
        this.trace = trace;
        this.value = value;
        this.expected = expected;
    }
}
