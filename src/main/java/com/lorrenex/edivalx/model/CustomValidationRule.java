/*
 * Value object for a user check on one element of a segment, in one transaction or in any
 * transaction when transactionNum is "*". serialize writes
 * transactionNum|segmentName|elementIndex|TYPE|value. deserialize parses that string back and
 * returns null for blank text, fewer than five fields, a non-numeric index or an unknown type
 * name.
 */
package com.lorrenex.edivalx.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomValidationRule {

    public enum RuleType { OR, FORMAT, MANDATORY }

    private String   transactionNum;
    private String   segmentName;
    private int      elementIndex;
    private RuleType ruleType;
    private String   ruleValue;   // allowed codes (OR) or regex (FORMAT)

    public String toDisplayString() {
        var tx = "*".equals(transactionNum) ? "Any" : transactionNum;
        return switch (ruleType) {
            case OR        -> tx + " / " + segmentName + " elem[" + elementIndex + "] in [" + ruleValue + "]";
            case FORMAT    -> tx + " / " + segmentName + " elem[" + elementIndex + "] matches /" + ruleValue + "/";
            case MANDATORY -> tx + " / " + segmentName + " elem[" + elementIndex + "] must be present";
        };
    }

    public String getRuleTypeDisplay() {
        return switch (ruleType) {
            case OR        -> "Allowed values";
            case FORMAT    -> "RegExp";
            case MANDATORY -> "Mandatory";
        };
    }

    /**
     * A null ruleValue is written as empty, so it reads back as "" rather than null.
     */
    public String serialize() {
        String rv = ruleValue != null ? ruleValue : "";
        return transactionNum + "|" + segmentName + "|" + elementIndex + "|" + ruleType.name() + "|" + rv;
    }

    public static CustomValidationRule deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        // Limit 5 keeps extra pipes in the last field, so a regex survives: "850|N1|2|FORMAT|a|b"
        // gives ruleValue "a|b".
        var parts = s.split("\\|", 5);
        if (parts.length < 5) return null;
        try {
            var txNum  = parts[0].trim();
            var segmName = parts[1].trim();
            var elemIdx = Integer.parseInt(parts[2].trim());
            var type    = RuleType.valueOf(parts[3].trim());
            var rv      = parts[4].trim();
            return new CustomValidationRule(txNum, segmName, elemIdx, type, rv);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
