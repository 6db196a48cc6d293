/*
 * Value object for a disable rule. elementIndex 0 covers a whole segment, and any other index
 * covers one element, either with one given value or with any value ("*"), in one transaction or
 * in any ("*"). serialize joins the four fields with pipes, and deserialize splits them back,
 * returning null for blank text, fewer than four fields or a non-numeric index.
 */
package com.lorrenex.edivalx.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisableRule {
    private String transactionNum;  // specific number or "*" for all
    private String segmentName;
    private int elementIndex;       // 0 = entire segment, otherwise a specific data element
    private String elementValue;    // specific value or "*" for any

    public String toDisplayString() {
        String tx = "*".equals(transactionNum) ? "Any" : transactionNum;
        if (elementIndex == 0) {
            return tx + " / " + segmentName + " [entire segment]";
        }
        // For example, the value "X" shows as = "X".
        String val = "*".equals(elementValue) ? "(any value)" : "= \"" + elementValue + "\"";
        return tx + " / " + segmentName + " elem[" + elementIndex + "] " + val;
    }

    // ── Serialization helpers ─────────────────────────────────────────────────

    public String serialize() {
        return transactionNum + "|" + segmentName + "|" + elementIndex + "|" + elementValue;
    }

    public static DisableRule deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        // Limit -1 keeps trailing empty fields, so "850|N1|0|" still yields four parts with an
        // empty value.
        String[] parts = s.split("\\|", -1);
        if (parts.length < 4) return null;
        try {
            return new DisableRule(parts[0].trim(), parts[1].trim(), Integer.parseInt(parts[2].trim()), parts[3].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
