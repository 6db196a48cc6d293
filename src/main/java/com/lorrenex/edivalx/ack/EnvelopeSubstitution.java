package com.lorrenex.edivalx.ack;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Defines a rule that replaces a specific element value in an envelope segment.
 * Stored as a single persisted string.
 * <p>
 * {@code transactionNum} is the transaction set ID (ST01, e.g. 837) the rule applies to;
 * {@code "*"} means the rule applies to all transactions.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnvelopeSubstitution {

    /** Transaction set ID (ST01, e.g. 837), or {@code "*"} for any. */
    private String transactionNum;
    /** Segment ID the rule targets. */
    private String segmentId;
    /** Element position within the segment. */
    private int    elementNum;
    /** Replacement value for the element. */
    private String value;

    /** Human-readable description of the rule. */
    public String toDisplayString() {
        // A null transactionNum or value prints as "null".
        String tx = "*".equals(transactionNum) ? "Any" : transactionNum;
        return tx + " / " + segmentId + "[" + elementNum + "] = \"" + value + "\"";
    }

    /** Serializes to a single line for settings storage. */
    public String serialize() {
        String v = (value != null) ? value : "";
        // Fields are joined with '|'; a null value is stored as empty, but '|' inside
        // transactionNum or segmentId would shift fields on reading.
        return transactionNum + "|" + segmentId + "|" + elementNum + "|" + v;
    }

    /** Deserializes from a stored line; returns null if it is blank or malformed. */
    public static EnvelopeSubstitution deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        // Split at most 4 parts so the value field can contain '|'
        String[] parts = s.split("\\|", 4);
        if (parts.length < 4) return null;
        try {
            String txNum  = parts[0].trim();
            String segId  = parts[1].trim();
            int    elemNum = Integer.parseInt(parts[2].trim());
            // The value is not trimmed, so leading and trailing spaces in a replacement are kept.
            String val    = parts[3];
            return new EnvelopeSubstitution(txNum, segId, elemNum, val);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
