/*
 * Writes an X12 997 or 999 acknowledgment file for a validated interchange. It walks the envelope
 * segments in order and emits reply segments when it meets ISA, GS, ST, GE and IEA. produce guards
 * the input and opens the output, while produce99X keeps running state (current ISA/GS/ST numbers,
 * segment and transaction counts) that each case reads and resets, so the envelope must list
 * segments in interchange order. Control numbers come from counters held on the instance, keyed by
 * acknowledgment type and segment, so they keep rising across calls on the same producer.
 * Substitution rules loaded from user settings overwrite chosen ISA, GS and ST elements.
 */
package com.lorrenex.edivalx.ack;

import com.lorrenex.edivalx.validation.ReportItem;
import com.lorrenex.edivalx.validation.Validation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Generates 997 (Functional Acknowledgment) or 999 (Implementation Acknowledgment) EDI files.
 * <p>
 * Writes envelope segments (ISA/GS) built from the validated envelope, then one
 * acknowledgment transaction per functional group. When enabled, each original ST
 * gets an AK2, one AK3/IK3 per error and an AK5/IK5 (A=accepted, R=rejected).
 */
@Slf4j
public class AckProducer {

    /**
     * Passed as ackType; any value other than 999 produces 997 segments.
     */
    public static final int ACK_997 = 997;
    public static final int ACK_999 = 999;

    /** Per-type control number counters (incremented independently for ISA, GS, ST). */
    private final Map<String, Integer> controlCounters = new HashMap<>();

    /**
     * Returns without creating any file when the envelope has errors or is empty. Otherwise it
     * creates the parent directories and writes UTF-8 text.
     */
    public void produce(Path outputFile, Validation validation, AckSettings settings, int ackType)
            throws IOException {
        if (validation.isHasEnvErr()) {
            log.warn("Skipping {} acknowledgement – envelope has errors.", ackType);
            return;
        }
        if (validation.getEnvelope().isEmpty()) {
            log.warn("Skipping {} acknowledgement – no envelope data available.", ackType);
            return;
        }

        Files.createDirectories(outputFile.toAbsolutePath().getParent());

        try (PrintWriter w = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(outputFile.toFile()), StandardCharsets.UTF_8))) {
            produce99X(w, validation, settings, ackType);
            // PrintWriter keeps write failures to itself; they are reported here
            if (w.checkError()) throw new IOException("Failed to write " + outputFile);
        }
        log.info("{} acknowledgement written: {}", ackType, outputFile);
    }

    // 997 and 999 share the same envelope structure; parameter-ize the ST type code and AK3/AK5 prefixes
    private void produce99X(PrintWriter w, Validation validation, AckSettings settings, int ackType) {
        // ST01 and the per-error and per-transaction segment IDs are the only parts that differ
        // between the two types.
        String t99X = (ackType == ACK_999) ? "999" : "997";
        String xK3  = (ackType == ACK_999) ? "IK3" : "AK3";
        String xK5  = (ackType == ACK_999) ? "IK5" : "AK5";

        // Delimiters captured from the input are reused, falling back to * ~ : when the input had
        // none.
        String eleTerm = nonEmpty(validation.getEleTerm(), "*");
        String segTerm = nonEmpty(validation.getSegTerm(), "~");
        String subTerm = nonEmpty(validation.getSubEleTerm(), ":");
        boolean useCRLF  = settings.isUseCRLF();
        boolean writeAK2 = settings.isWriteAK2();
        // Substitution rules for any transaction ("*") or for the ID (ST01) of a transaction set
        // in the acknowledged envelope; they are applied to the ISA, GS and ST written below.
        Set<String> tsIds = validation.getEnvelope().stream().filter(e -> "ST".equals(safe(e.elements, 0)))
                .map(e -> safe(e.elements, 1)).collect(Collectors.toSet());
        // Filtering is per file. Once any ST01 in the envelope matches a rule's ID, that rule
        // applies to every ISA, GS and ST written, not only to that transaction.
        List<EnvelopeSubstitution> rules = AckSettings.loadSubstitutions(settings.getUserSettings()).stream()
                .filter(r -> "*".equals(r.getTransactionNum()) || tsIds.contains(r.getTransactionNum())).toList();

        // Running state while iterating the envelope
        String isaControl = "0";
        String gsControl  = "0";
        String tsControl  = "0";
        String isaNum = "", gsNum = "", tsNum = "";
        // This becomes SE01. It is reset to 2 at each GS and raised by one for each AK2, AK3/IK3,
        // AK5/IK5, AK9 and SE. For example, one ST with two errors gives 2 + 1 + 2 + 1 + 1 + 1 =
        // 8.
        int segmCount   = 1;
        int acceptTrans = 0;
        int totalTrans  = 0;
        int totalGroups = 0;
        // This is the third digit of ISA12, which decides whether ST03 and AK103 are written.
        String stdNum   = "4";

        for (Validation.EnvelopeSegment env : validation.getEnvelope()) {
            List<String> segm = env.elements;
            // Envelope entries with no elements are skipped.
            if (segm.isEmpty()) continue;
            switch (segm.get(0)) {
                case "ISA" -> {
                    // ISA13, with GS06 and ST02 below, forms the key used to look up errors in the
                    // validation.
                    isaNum     = safe(segm, 13);
                    gsNum      = "";
                    totalGroups = 0;
                    tsNum      = "";
                    // Fresh control numbers are generated rather than copying the original ones;
                    // ISA09/ISA10 become the current date and time, and ISA16 becomes the
                    // sub-element separator.
                    isaControl = nextControl(t99X, "ISA");
                    writeEDI(w, substitute(rules, new String[]{
                        "ISA",
                        safe(segm, 1),     // auth qual
                        safe(segm, 2),     // auth info
                        safe(segm, 3),     // security qual
                        safe(segm, 4),     // security info
                        safe(segm, 7),     // original receiver id qual (sender in ack)
                        safe(segm, 8),     // original receiver id (sender in ack)
                        safe(segm, 5),     // original sender id qual (receiver in ack)
                        safe(segm, 6),     // original sender id (receiver in ack)
                        currentDate6(),
                        currentTime4(),
                        safe(segm, 11),    // std id
                        safe(segm, 12),    // version
                        isaControl,
                        safe(segm, 14),    // ack requested
                        safe(segm, 15),    // usage ind
                        subTerm
                    }), eleTerm, segTerm, useCRLF);
                    String ver = safe(segm, 12);
                    // For example, ISA12 "00501" gives substring(2, 3) = "5". A version of three
                    // characters or fewer keeps the previous value.
                    if (ver.length() > 3) stdNum = ver.substring(2, 3);
                }
                case "GS" -> {
                    // Counts groups since the last ISA, which reset it; IEA01 reports this count.
                    totalGroups++;
                    gsNum      = safe(segm, 6);
                    tsNum      = "";
                    gsControl  = nextControl(t99X, "GS");
                    // Each original group gets exactly one acknowledgment transaction, so the ST
                    // control advances with every GS.
                    tsControl  = nextControl(t99X, "ST");
                    writeEDI(w, substitute(rules, new String[]{
                        "GS",
                        "FA",             // functional identifier for functional acknowledgment
                        safe(segm, 3),    // sender  (original receiver in ack)
                        safe(segm, 2),    // receiver (original sender in ack)
                        currentDate8(),
                        currentTime4(),
                        gsControl,
                        safe(segm, 7),    // responsible agency code
                        safe(segm, 8)     // version
                    }), eleTerm, segTerm, useCRLF);

                    // Only when the version digit is 5, 6 or 7 do ST03 and AK103 carry the
                    // original GS08 version.
                    if ("5".equals(stdNum) || "6".equals(stdNum) || "7".equals(stdNum)) {
                        writeEDI(w, substitute(rules, new String[]{"ST", t99X, tsControl, safe(segm, 8)}), eleTerm, segTerm, useCRLF);
                        // AK1 holds the original GS01 and GS06 and, like every segment after ST,
                        // bypasses substitution.
                        writeEDI(w, new String[]{"AK1", safe(segm, 1), safe(segm, 6), safe(segm, 8)}, eleTerm, segTerm, useCRLF);
                    } else {
                        writeEDI(w, substitute(rules, new String[]{"ST", t99X, tsControl}), eleTerm, segTerm, useCRLF);
                        writeEDI(w, new String[]{"AK1", safe(segm, 1), safe(segm, 6)}, eleTerm, segTerm, useCRLF);
                    }
                    segmCount = 2; // ST + AK1
                }
                case "ST" -> {
                    // ST02 is tracked even when AK2 output is off, because acceptance counting
                    // below still uses it.
                    tsNum = safe(segm, 2);
                    if (writeAK2) {
                        segmCount++;
                        // AK203 is written only when the original ST has a third element (size 4
                        // or more).
                        if (segm.size() >= 4) {
                            writeEDI(w, new String[]{"AK2", safe(segm, 1), safe(segm, 2), safe(segm, 3)}, eleTerm, segTerm, useCRLF);
                        } else {
                            writeEDI(w, new String[]{"AK2", safe(segm, 1), safe(segm, 2)}, eleTerm, segTerm, useCRLF);
                        }
                        // one AK3/IK3 per error
                        for (ReportItem item : validation.getFilteredItems(isaNum, gsNum, tsNum)) {
                            // Each error item adds one line, and segmCount must grow with it to
                            // keep SE01 correct.
                            segmCount++;
                            writeEDI(w, new String[]{xK3, item.segmId,
                                    String.valueOf(item.segmIndexST), "",   // AK303/IK303 loop ID left empty
                                    String.valueOf(item.ak3Code)}, eleTerm, segTerm, useCRLF);
                        }
                        segmCount++;
                        // An error anywhere in this transaction rejects it with code 5; otherwise
                        // it is accepted.
                        if (validation.hasErrors(isaNum, gsNum, tsNum)) {
                            writeEDI(w, new String[]{xK5, "R", "5"}, eleTerm, segTerm, useCRLF);
                        } else {
                            writeEDI(w, new String[]{xK5, "A"}, eleTerm, segTerm, useCRLF);
                        }
                    }
                    // Counted whether or not AK2 output is on, so AK9 totals are always filled.
                    if (!validation.hasErrors(isaNum, gsNum, tsNum)) acceptTrans++;
                    totalTrans++;
                }
                case "GE" -> {
                    segmCount++;
                    String flag = "A";
                    // The empty ST number asks about the whole group. For example, 3 transactions
                    // with 1 clean and group errors present give AK9*P*3*3*1; none clean gives R.
                    if (validation.hasErrors(isaNum, gsNum, "")) {
                        flag = (acceptTrans > 0) ? "P" : "R";
                    }
                    writeEDI(w, new String[]{"AK9", flag,
                            String.valueOf(totalTrans),
                            String.valueOf(totalTrans),
                            String.valueOf(acceptTrans)}, eleTerm, segTerm, useCRLF);
                    segmCount++;
                    // The count includes ST, AK1 and this SE itself.
                    writeEDI(w, new String[]{"SE", String.valueOf(segmCount), tsControl}, eleTerm, segTerm, useCRLF);
                    // GE01 is always 1, because each acknowledgment group holds a single
                    // transaction.
                    writeEDI(w, new String[]{"GE", "1", gsControl}, eleTerm, segTerm, useCRLF);
                    // The counts restart for the next group; segmCount is reset at the next GS
                    // instead.
                    acceptTrans = 0;
                    totalTrans  = 0;
                }
                // IEA reports the groups seen since this interchange's ISA.
                case "IEA" -> writeEDI(w, new String[]{"IEA", String.valueOf(totalGroups), isaControl}, eleTerm, segTerm, useCRLF);
                // All other segment IDs produce no output.
                default -> {
                }
            }
        }
    }

    private String nextControl(String prefix, String segment) {
        String key = prefix + ":" + segment;
        int n = controlCounters.getOrDefault(key, 0) + 1;
        controlCounters.put(key, n);
        // Prefixes "1" to n zero-padded to 8 digits, so the first call for a key returns
        // "100000001".
        return String.format("1%08d", n);
    }

    /** Replaces the element each rule for this segment ID names, when the segment has it. */
    private static String[] substitute(List<EnvelopeSubstitution> rules, String[] parts) {
        for (EnvelopeSubstitution r : rules) {
            // Only positions 1 to parts.length - 1 are replaced, so the segment ID is never
            // changed and out-of-range numbers are ignored. The array is changed in place, and a
            // later rule for the same element wins.
            if (parts[0].equals(r.getSegmentId()) && r.getElementNum() > 0 && r.getElementNum() < parts.length) {
                parts[r.getElementNum()] = r.getValue();
            }
        }
        return parts;
    }

    private static void writeEDI(PrintWriter w, String[] parts,
                                  String eleTerm, String segTerm, boolean crlf) {
        // Empty elements keep their slot. For example, {"AK3", "N1", "5", "", "8"} becomes
        // "AK3*N1*5**8~".
        w.print(String.join(eleTerm, parts));
        w.print(segTerm);
        // The optional CRLF comes after the terminator, so each segment ends on its own line.
        if (crlf) w.print("\r\n");
    }

    private static String safe(List<String> list, int index) {
        // Missing trailing elements read as empty strings, so short segments never throw.
        return (index < list.size()) ? list.get(index) : "";
    }

    private static String nonEmpty(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    private static String currentDate6() {
        LocalDateTime t = LocalDateTime.now();
        // The year is written as two digits by subtracting 2000.
        return String.format("%02d%02d%02d",
                t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth());
    }

    private static String currentDate8() {
        LocalDateTime t = LocalDateTime.now();
        return String.format("%04d%02d%02d",
                t.getYear(), t.getMonthValue(), t.getDayOfMonth());
    }

    private static String currentTime4() {
        LocalDateTime t = LocalDateTime.now();
        return String.format("%02d%02d", t.getHour(), t.getMinute());
    }
}
