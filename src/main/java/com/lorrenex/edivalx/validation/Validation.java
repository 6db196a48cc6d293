package com.lorrenex.edivalx.validation;

import com.lorrenex.edivalx.model.CustomValidationRule;
import com.lorrenex.edivalx.model.DisableRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Validation error collector.
 */
@Slf4j
public class Validation {

    // ─── Error code → human-readable description ────────────────────────

    private static final Map<String, String> ERR_CODES = Map.ofEntries(
        Map.entry("GE", "General error"),
        Map.entry("EE", "Envelope error"),
        Map.entry("SL", "Segment looping error"),
        Map.entry("SM", "Mandatory segment missing"),
        Map.entry("SR", "Segment repeats error"),
        Map.entry("EL", "Element length incorrect"),
        Map.entry("ED", "Element value not in list of allowed values"),
        Map.entry("EM", "Mandatory element missing"),
        Map.entry("ES", "Element syntax rule failed"),
        Map.entry("EF", "Element functional rule failed"),
        Map.entry("CR", "Custom rule violation")
    );

    // ─── Instance fields ─────────────────────────────────────────────────

    /** Segment IDs to skip during validation */
    public final Set<String> exclude = new LinkedHashSet<>();

    /** Unique errors — suppress same segment+errCode+path duplicates */
    @Getter @Setter
    private boolean unique = false;

    /** Max number of errors to record (0 = unlimited) */
    @Getter @Setter
    private int limit = 0;

    /** Rules that suppress specific errors (pro-license feature) */
    private List<DisableRule> disableRules = new ArrayList<>();

    /** Pro-license flag — disable rules are only applied when true */
    @Getter @Setter
    private boolean proLicense = false;

    /** Custom validation rules (pro-license) */
    private List<CustomValidationRule> customRules = new ArrayList<>();

    /** Running count of custom-rule violations */
    @Getter
    private int customErrorCount = 0;

    /** Running count of errors suppressed by DisableRules */
    @Getter
    private int skippedCount = 0;

    /** Cache of loaded Metadata by "release:transNum" key */
    private final Map<String, Metadata> metaCache = new HashMap<>();

    /** Collected errors for current validation run */
    private final List<ReportItem> items = new ArrayList<>();

    /** Uniqueness tracker: segmId_errCode_path → first seen */
    private final Set<String> uniqueSet = new LinkedHashSet<>();

    private int seq = 0;

    /**
     * Envelope segments recorded during validation, each with its element list
     * and error flag.
     */
    private final List<EnvelopeSegment> envelope = new ArrayList<>();
    @Getter
    private boolean hasEnvErr = false;

    /** Element terminator */
    @Getter @Setter
    private String eleTerm = "";

    /** Segment terminator */
    @Getter @Setter
    private String segTerm = "";

    /** Sub-element terminator */
    @Getter @Setter
    private String subEleTerm = "";

    // ─── Constructor ─────────────────────────────────────────────────────

    public Validation() {}

    /**
     * Clears accumulated errors and per-run state, preparing for a new validation run.
     * Called at the start of each executeFile().
     */
    public void reset() {
        items.clear();
        uniqueSet.clear();
        seq = 0;
        envelope.clear();
        hasEnvErr = false;
        eleTerm = "";
        segTerm = "";
        subEleTerm = "";
        skippedCount = 0;
        customErrorCount = 0;
    }

    // ─── Metadata cache ──────────────────────────────────────────────────

    public Metadata getMetaCache(String release, String tsNum) {
        // Release and number are joined with ":", so an identifier containing a colon could share
        // a key with another pair.
        return metaCache.get(release + ":" + tsNum);
    }

    public void setMetaCache(String release, String tsNum, Metadata meta) {
        metaCache.put(release + ":" + tsNum, meta);
    }

    // ─── Error recording ─────────────────────────────────────────────────

    /**
     * Records a validation error.
     *
     * @param errCode     2-letter error code (EL, ED, ES, etc.)
     * @param ctx         ErrorContext carrying segmentId, currentPath, trace, and envelope control numbers
     * @param msg         human-readable description
     * @param value       bad value (null if not applicable)
     * @param expected    expected values (null/empty if not applicable)
     */
    void add(String errCode, ErrorContext ctx, String msg,
                  String value, String... expected) {
        // Skip if segment is in exclude set
        if (exclude.contains(ctx.segmentId())) return;

        // Skip if a disable rule suppresses this error (pro-license feature)
        if (proLicense && !disableRules.isEmpty()
                && matchesAnyDisableRule(ctx.segmentId(), ctx.transactionNum(), ctx.segmentElements())) {
            // Suppressed errors are counted but take no sequence number and do not count toward
            // limit.
            skippedCount++;
            return;
        }

        // Build uniqueness key (segmId + errCode + currentPath)
        String uniqueId = ctx.segmentId() + "_" + errCode + "_" + ctx.currentPath();

        // The key is recorded even when unique is off, so turning unique on mid-run also hides
        // earlier duplicates.
        if (unique && uniqueSet.contains(uniqueId)) return;
        // limit counts recorded items only; with limit 100 the 101st error and later ones are
        // dropped.
        if (limit > 0 && seq >= limit) return;

        // Trace at the time of the error
        List<String> trace = ctx.trace();

        // Java passes an empty array when no expected values are given, so expected is only null
        // when null is passed explicitly.
        List<String> expectedList = (expected != null) ? List.of(expected) : List.of();
        ReportItem item = new ReportItem(uniqueId, seq, errCode, msg, trace, value, expectedList);
        item.isaControl  = ctx.isaControl();
        item.gsControl   = ctx.gsControl();
        item.stControl   = ctx.tsControl();
        item.segmId      = ctx.segmentId();
        item.segmIndex   = ctx.segmentIndex();
        item.segmIndexST = ctx.segmentCountST();
        item.currPath = ctx.currentPath();
        // segmText is the last trace line
        if (!trace.isEmpty()) {
            item.segmText = trace.get(trace.size() - 1);
        }
        items.add(item);
        uniqueSet.add(uniqueId);
        seq++;
        // Only errors that pass every filter increase the custom count.
        if ("CR".equals(errCode)) customErrorCount++;
    }

    /** Records an envelope segment with its elements and error flag. */
    void addEnvelopeSegment(List<String> elements, boolean isErr) {
        // The element list is copied so later changes by the caller do not alter the record.
        envelope.add(new EnvelopeSegment(new ArrayList<>(elements), isErr));
        if (isErr) hasEnvErr = true;
    }

    /**
     * Marks the most recent envelope segment as having an error.
     */
    void markEnvelopeError() {
        if (envelope.isEmpty()) return;
        EnvelopeSegment last = envelope.get(envelope.size() - 1);
        // Only the latest envelope segment can be marked; with none recorded the call is ignored.
        if (!last.hasError) {
            last.hasError = true;
            hasEnvErr = true;
        }
    }

    // ─── Query ───────────────────────────────────────────────────────────

    public int itemsCount() {
        return items.size();
    }

    public List<ReportItem> getItems() {
        return new ArrayList<>(items);
    }

    public List<EnvelopeSegment> getEnvelope() {
        return new ArrayList<>(envelope);
    }

    public String errCodeDescription(String code) {
        return ERR_CODES.getOrDefault(code, "Unknown error");
    }

    /**
     * Returns items filtered by ISA control number, GS control number, and optionally ST control number.
     *
     * @param isaNum ISA13 control number
     * @param gsNum  GS06 control number
     * @param tsNum  ST02 transaction-set control number (null/empty to match all STs)
     */
    public List<ReportItem> getFilteredItems(String isaNum, String gsNum, String tsNum) {
        List<ReportItem> out = new ArrayList<>();
        for (ReportItem item : items) {
            boolean stMatch = tsNum == null || tsNum.isEmpty() || item.stControl.equals(tsNum);
            // The ISA and GS numbers must match exactly, and a null ISA or GS argument never
            // matches.
            if (item.isaControl.equals(isaNum) && item.gsControl.equals(gsNum) && stMatch) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Returns true if any errors were collected for the given ISA/GS/ST control numbers.
     *
     * @param isaNum ISA13 control number
     * @param gsNum  GS06 control number
     * @param tsNum  ST02 transaction-set control number
     */
    public boolean hasErrors(String isaNum, String gsNum, String tsNum) {
        return !getFilteredItems(isaNum, gsNum, tsNum).isEmpty();
    }

    /**
     * Returns true if ANY errors were collected during this validation run,
     * regardless of ISA/GS/ST control numbers.
     */
    public boolean hasAnyErrors() {
        return !items.isEmpty();
    }

    // ─── DisableRule evaluation ──────────────────────────────────────────

    /** Sets the active disable rules (pro-license feature). */
    public void setDisableRules(List<DisableRule> rules) {
        // A defensive copy, so later edits to the caller's list do not change the active rules.
        this.disableRules = rules != null ? new ArrayList<>(rules) : new ArrayList<>();
    }

    /** Sets the active custom validation rules (pro-license feature). */
    public void setCustomRules(List<CustomValidationRule> rules) {
        this.customRules = rules != null ? new ArrayList<>(rules) : new ArrayList<>();
    }

    /** Returns the active custom rules. */
    public List<CustomValidationRule> getCustomRules() {
        return Collections.unmodifiableList(customRules);
    }

    private boolean matchesAnyDisableRule(String segId, String txNum, List<String> elems) {
        for (DisableRule rule : disableRules) {
            if (matchesDisableRule(rule, segId, txNum, elems)) return true;
        }
        return false;
    }

    /**
     * Returns true if the given rule suppresses the current validation context.
     *
     * Algorithm:
     * 1. Transaction match: "*" = any, otherwise case-insensitive match
     * 2. Segment match: segment ID must match (case-insensitive)
     * 3. If elementIndex == 0 → suppress ENTIRE segment (no element check)
     * 4. If elementIndex > 0 → check element at that index (1-based): "*" = any, else exact value
     */
    private boolean matchesDisableRule(DisableRule rule, String segId, String txNum, List<String> elems) {
        // Step 1: transaction check
        if (!"*".equals(rule.getTransactionNum()) && !rule.getTransactionNum().equalsIgnoreCase(txNum))
            return false;

        // Step 2: segment check
        if (!rule.getSegmentName().equalsIgnoreCase(segId)) return false;

        // Step 3: entire segment — suppress everything regardless of element values
        if (rule.getElementIndex() == 0) return true;

        // Step 4: element-value check (index is 1-based: [0]=segmId, [1]=first element, ...)
        int idx = rule.getElementIndex();
        // Element 0 is the segment ID, so index 1 is the first data element; an out-of-range index
        // never suppresses.
        if (idx < 1 || idx >= elems.size()) return false;
        String actual = elems.get(idx);
        // A rule with a null value would throw here.
        return "*".equals(rule.getElementValue()) || rule.getElementValue().equals(actual);
    }

    // ─── File execution helper ───────────────────────────────────────────

    /**
     * Validates a single file, notifies via Notifier, returns error count (-1 on critical error).
     */
    public int executeFile(String filePath, Notifier notifier) {
        notifier.onFileStart(filePath);
        // Reset comes after onFileStart and before the run, so items from the previous file are
        // gone before any new error.
        reset();
        final Runner runner = new Runner(this, notifier);
        try {
            runner.mainValidate(filePath);
        } catch (Exception ex) {
            notifier.onCriticalError(filePath, ex);
            // Errors recorded before the exception are not reported; -1 separates failure from
            // zero errors.
            return -1;
        }
        // getItems() copies the list — call once here for count AND notification
        List<ReportItem> snapshot = getItems();
        int count = snapshot.size();
        notifier.onFileComplete(filePath, count, snapshot);
        return count;
    }

    // Envelope segment record
    public static class EnvelopeSegment {
        public final List<String> elements;  // segment elements
        public boolean hasError;             // true if an error was attached to this segment

        /** Package-private constructor. */
        EnvelopeSegment(List<String> elements, boolean hasError) {
            this.elements = elements;
            this.hasError = hasError;
        }
    }
}
