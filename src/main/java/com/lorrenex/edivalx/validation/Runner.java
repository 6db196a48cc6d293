/*
 * mainValidate pulls segments from the parser, updates the position fields that ErrorContext
 * exposes, and dispatches on the segment ID. onIsa through onIea track the open interchange, group
 * and set with their counts; every other segment inside a set goes through walkTo and then the
 * element, syntax and custom-rule checks. validation.add reads the position back from this object,
 * so those fields must be set before each call. meta and cindex are set by onSt and cleared by
 * closeSt; walkTo and validateElements need meta, and they are only reached while inSt is true.
 */
package com.lorrenex.edivalx.validation;

import com.lorrenex.edivalx.ediparser.EDIParser;
import com.lorrenex.edivalx.model.CustomValidationRule;
import com.lorrenex.edivalx.model.Definition;
import com.lorrenex.edivalx.model.Element;
import com.lorrenex.edivalx.model.SyntaxRule;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Validation engine behind Validation.executeFile: reads one file with EDIParser, checks the
 * ISA/GS/ST envelope, the segment order and repeats of each transaction set against its Metadata,
 * the elements of every segment and, with a Pro licence, the custom rules. Every error goes to
 * Validation.add with this runner as its ErrorContext.
 */
public class Runner implements ErrorContext {

    /**
     * An optional minus and digits only: "-042" matches, while "4.2", "+4" and "" do not.
     */
    private static final Pattern NUMERIC = Pattern.compile("-?\\d+");
    /**
     * Digits with an optional point and fraction, or a point with digits: "12.", ".5" and "-3.25"
     * match; "." and "1e3" do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)");
    /**
     * HHMM with optional seconds in group 4; digits after the seconds are accepted unchecked.
     * "1230" matches with group 4 null, "123045" with "45", and "12304" fails because seconds need
     * two digits.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{2})(\\d{2})((\\d{2})\\d*)?");
    /**
     * STRICT rejects a day the month lacks, such as the 30th of February, instead of moving it;
     * uuuu is used because STRICT with yyyy would need an era.
     */
    private static final DateTimeFormatter CCYYMMDD =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    /**
     * Two-digit year form, chosen by validType when the element's maximum size is 6.
     */
    private static final DateTimeFormatter YYMMDD =
            DateTimeFormatter.ofPattern("uuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Receives errors and envelope segments, and holds the metadata cache, the licence flag and
     * the custom rules.
     */
    private final Validation validation;
    /**
     * Told of progress every 100 segments.
     */
    private final Notifier notifier;

    // ─── Current state (read through ErrorContext) ───────────────────────

    private String segmentId = "";
    /**
     * Slash path of the current position in the Metadata's xPaths, or "/" plus the ID outside a
     * set.
     */
    private String currentPath = "";
    /**
     * Segments read so far in the file; it is raised before the segment is handled, so it is the
     * current segment's 1-based number.
     */
    private int segmentIndex = 0;
    /**
     * Segments from ST through the current one, with ST as 1; SE01 is compared with it.
     */
    private int segmentCountST = 0;
    /**
     * Control numbers of the open envelopes; an inner one is cleared when an outer envelope opens
     * or the set closes, so errors carry only numbers still in force.
     */
    private String isaControl = "";
    private String gsControl = "";
    private String tsControl = "";
    /**
     * ST01, which with release selects the Metadata and filters custom rules.
     */
    private String transactionNum = "";
    /**
     * Raw text of the current segment as a one-item list.
     */
    private List<String> trace = List.of();
    private List<String> segmentElements = List.of();

    // ─── Envelope state ──────────────────────────────────────────────────

    private boolean inIsa = false;
    private boolean inGs = false;
    private boolean inSt = false;
    /**
     * Groups opened in the current interchange, compared with IEA01; reset by ISA.
     */
    private int gsCount = 0;
    /**
     * Sets opened in the current group, compared with GE01; reset by GS.
     */
    private int stCount = 0;
    /**
     * GS08 of the last group; GE does not clear it, so an ST outside a group still uses the
     * previous group's release.
     */
    private String release = "";

    /** Metadata of the open transaction set and the index of the current position in its xPaths. */
    private Metadata meta;
    /**
     * Changed only by onSt and by an accepted walkTo; a rejected segment leaves it.
     */
    private int cindex = 0;

    public Runner(Validation validation, Notifier notifier) {
        this.validation = validation;
        this.notifier = notifier;
    }

    // ─── ErrorContext ────────────────────────────────────────────────────

    @Override public String segmentId() { return segmentId; }
    @Override public String currentPath() { return currentPath; }
    @Override public int segmentIndex() { return segmentIndex; }
    @Override public int segmentCountST() { return segmentCountST; }
    @Override public String isaControl() { return isaControl; }
    @Override public String gsControl() { return gsControl; }
    @Override public String tsControl() { return tsControl; }
    @Override public List<String> trace() { return trace; }
    @Override public List<String> segmentElements() { return segmentElements; }
    @Override public String transactionNum() { return transactionNum; }

    // ─── Main loop ───────────────────────────────────────────────────────

    public void mainValidate(String filePath) throws Exception {
        // The parser is closed before endOfFile runs, and also when a read or validation error is
        // thrown.
        try (EDIParser parser = EDIParser.openFile(filePath)) {
            // The & 0xff turns a byte above 127 into its ISO-8859-1 character instead of a
            // sign-extended char.
            validation.setEleTerm(String.valueOf((char) (parser.elemSep & 0xff)));
            validation.setSegTerm(String.valueOf((char) (parser.segmSep & 0xff)));
            validation.setSubEleTerm(String.valueOf((char) (parser.subElemSep & 0xff)));
            // segments() stops quietly on a read error; it is rethrown after the loop, so the
            // segments before a truncated one are still validated.
            for (List<String> elements : parser.segments()) {
                segmentIndex++;
                // Counted only when a set is already open; onSt sets 1 for its own ST, and the SE
                // is counted here before onSe compares it.
                if (inSt) segmentCountST++;
                segmentId = elements.get(0);
                segmentElements = elements;
                trace = List.of(parser.segment);
                // Fires at segments 100, 200, 300 and so on.
                if (segmentIndex % 100 == 0) notifier.onProgress(filePath, segmentIndex);
                validateSegment(elements, parser.subElemSep);
            }
            if (parser.getErr() != null) throw parser.getErr();
        }
        // Reached only when the whole file was read; a thrown read error skips the open-trailer
        // checks.
        endOfFile();
    }

    private void validateSegment(List<String> elements, byte subElemSep) throws Exception {
        switch (segmentId) {
            case "ISA" -> onIsa(elements);
            case "GS" -> onGs(elements);
            case "ST" -> onSt(elements, subElemSep);
            case "SE" -> onSe(elements, subElemSep);
            case "GE" -> onGe(elements);
            case "IEA" -> onIea(elements);
            default -> {
                if (inSt) {
                    // A segment rejected by walkTo has already got its SL error and gets no
                    // element checks.
                    if (walkTo(segmentId)) {
                        validateElements(elements, subElemSep);
                        validateCustomRules(elements);
                    }
                } else {
                    // With no set open there is no Metadata to place the segment, so the path is
                    // just its ID.
                    currentPath = "/" + segmentId;
                    validation.add("GE", this, "Segment " + segmentId + " is outside a transaction set", "");
                }
            }
        }
    }

    // ─── Envelope ────────────────────────────────────────────────────────

    private void onIsa(List<String> elements) {
        currentPath = "/ISA";
        boolean err = false;
        // The new interchange still opens; the old one's counts and controls are replaced without
        // IEA checks.
        if (inIsa) {
            err |= envelopeError("ISA found before the IEA of the previous interchange", "");
        }
        inIsa = true;
        inGs = false;
        gsCount = 0;
        // ISA13 sits at index 13 because element 0 is the ID; field gives "" when it is absent.
        isaControl = field(elements, 13);
        gsControl = "";
        tsControl = "";
        // 17 entries are the ID plus ISA01..ISA16.
        if (elements.size() != 17) {
            err |= envelopeError("ISA must have 16 elements, found " + (elements.size() - 1), "");
        }
        // err tells addEnvelopeSegment whether this envelope segment is faulty.
        validation.addEnvelopeSegment(elements, err);
    }

    private void onGs(List<String> elements) {
        currentPath = "/GS";
        boolean err = false;
        if (!inIsa) {
            err |= envelopeError("GS is outside an interchange (no ISA)", "");
        } else if (inGs) {
            err |= envelopeError("GS found before the GE of the previous group", "");
        }
        inGs = true;
        gsCount++;
        stCount = 0;
        // GS06 is the group control number; GS08 becomes the release for the Metadata lookup.
        gsControl = field(elements, 6);
        tsControl = "";
        release = field(elements, 8);
        // 9 entries are the ID plus GS01..GS08.
        if (elements.size() != 9) {
            err |= envelopeError("GS must have 8 elements, found " + (elements.size() - 1), "");
        }
        validation.addEnvelopeSegment(elements, err);
    }

    private void onSt(List<String> elements, byte subElemSep) throws Exception {
        // The old set is reported but not closed, since the assignments below overwrite all its
        // state.
        if (inSt) {
            missingSe();
        }
        tsControl = field(elements, 2);
        transactionNum = field(elements, 1);
        currentPath = "/ST";
        // Reset to 1 whatever mainValidate added, because the ST is the set's first segment.
        segmentCountST = 1;
        inSt = true;
        stCount++;
        // Like a GS outside an interchange, an ST outside a group leaves no group to acknowledge.
        boolean err = !inGs && envelopeError("ST is outside a functional group (no GS)", "");
        validation.addEnvelopeSegment(elements, err);

        // Metadata is cached per release and transaction number, so later sets with the same pair
        // share one object and its repeat counts, hence the reset below.
        meta = validation.getMetaCache(release, transactionNum);
        if (meta == null) {
            meta = Metadata.load(release, transactionNum);
            validation.setMetaCache(release, transactionNum, meta);
        }
        meta.resetRepeatCounts();
        // A negative index from findXPathIndex falls back to position 0.
        cindex = Math.max(meta.findXPathIndex("/ST"), 0);
        currentPath = meta.xPaths.get(cindex);
        // Marks ST as seen once in this set.
        meta.repeats(currentPath).segmRpt = 1;
        validateElements(elements, subElemSep);
        validateCustomRules(elements);
    }

    private void onSe(List<String> elements, byte subElemSep) throws Exception {
        // An SE with no open set is reported and recorded but changes no state.
        if (!inSt) {
            currentPath = "/SE";
            validation.add("EE", this, "SE without a matching ST", "");
            validation.addEnvelopeSegment(elements, false);
            return;
        }
        // SE is placed like any other segment, so mandatory segments skipped before it are
        // reported as SM.
        if (walkTo("SE")) {
            validateElements(elements, subElemSep);
            validateCustomRules(elements);
        }
        String count = field(elements, 1);
        // A text comparison: SE01 "08" fails against a count of 8, since no number is parsed.
        if (!count.equals(String.valueOf(segmentCountST))) {
            validation.add("EE", this, "SE01 segment count " + count + " does not match the "
                    + segmentCountST + " segments from ST to SE", count);
        }
        String control = field(elements, 2);
        if (!control.equals(tsControl)) {
            validation.add("EE", this, "SE02 " + control + " does not match ST02 " + tsControl, control);
        }
        validation.addEnvelopeSegment(elements, false);
        // Runs even when SE01 or SE02 failed, so the next ST starts clean.
        closeSt();
    }

    private void onGe(List<String> elements) {
        boolean err = false;
        // An open set is reported and closed first; it was already counted in stCount by its ST.
        if (inSt) {
            missingSe();
            closeSt();
        }
        currentPath = "/GE";
        if (!inGs) {
            err |= envelopeError("GE without a matching GS", "");
        } else {
            String count = field(elements, 1);
            // Example: a group with ST, SE, ST, SE and GE01 "2" passes; GE01 "02" fails as text.
            if (!count.equals(String.valueOf(stCount))) {
                err |= envelopeError("GE01 " + count + " does not match the " + stCount
                        + " transaction sets in the group", count);
            }
            String control = field(elements, 2);
            if (!control.equals(gsControl)) {
                err |= envelopeError("GE02 " + control + " does not match GS06 " + gsControl, control);
            }
        }
        // The group closes even after an error, so the next GS reports no nested group.
        inGs = false;
        validation.addEnvelopeSegment(elements, err);
    }

    private void onIea(List<String> elements) {
        boolean err = false;
        if (inSt) {
            missingSe();
            closeSt();
        }
        currentPath = "/IEA";
        if (!inIsa) {
            err |= envelopeError("IEA without a matching ISA", "");
        } else {
            // A group still open at IEA is reported but is counted in gsCount anyway.
            if (inGs) {
                err |= envelopeError("GE missing for functional group " + gsControl, "");
            }
            String count = field(elements, 1);
            if (!count.equals(String.valueOf(gsCount))) {
                err |= envelopeError("IEA01 " + count + " does not match the " + gsCount
                        + " functional groups in the interchange", count);
            }
            String control = field(elements, 2);
            if (!control.equals(isaControl)) {
                err |= envelopeError("IEA02 " + control + " does not match ISA13 " + isaControl, control);
            }
        }
        // Both close, so an ISA that follows reports no unclosed interchange.
        inIsa = false;
        inGs = false;
        validation.addEnvelopeSegment(elements, err);
    }

    /** Trailers missing at the end of the file. */
    private void endOfFile() {
        // Each error names the missing trailer, as SM errors name the missing segment.
        if (inSt) {
            // The context is pointed at the missing SE and is not restored, since no segment
            // follows.
            missingTrailer("SE");
            validation.add("EE", this, "SE missing at end of file", "");
            closeSt();
        }
        if (inGs) {
            missingTrailer("GE");
            envelopeError("GE missing at end of file", "");
            // No trailer segment exists to carry an err flag to addEnvelopeSegment, so the
            // envelope is marked directly; a file ending inside a set gets three errors, SE, GE
            // and IEA.
            validation.markEnvelopeError();
        }
        if (inIsa) {
            missingTrailer("IEA");
            envelopeError("IEA missing at end of file", "");
            validation.markEnvelopeError();
        }
    }

    /**
     * Only ID, path and elements change; control numbers stay, so the error still names the open
     * envelopes.
     */
    private void missingTrailer(String segmId) {
        segmentId = segmId;
        currentPath = "/" + segmId;
        segmentElements = List.of(segmId);
    }

    /** EE for a set still open when ST, GE or IEA comes; it names SE, then the current segment is restored. */
    private void missingSe() {
        String savedId = segmentId;
        List<String> savedElements = segmentElements;
        missingTrailer("SE");
        validation.add("EE", this, "SE missing for transaction set " + tsControl, "");
        // currentPath is not restored here; each caller sets it right after, to /ST, /GE or /IEA.
        segmentId = savedId;
        segmentElements = savedElements;
    }

    /**
     * Records an EE error of the interchange or group envelope; returns true for the isErr flag.
     * Faults of ISA, GS, GE, IEA and an ST outside a group mark the envelope, since no 997/999
     * can answer them; SE faults belong to their set and are rejected in its AK5.
     */
    private boolean envelopeError(String msg, String value) {
        validation.add("EE", this, msg, value);
        // Always true, so callers can write err |= envelopeError(...).
        return true;
    }

    /**
     * segmentCountST and the Metadata's repeat counts stay; onSt resets both for the next set.
     */
    private void closeSt() {
        inSt = false;
        tsControl = "";
        transactionNum = "";
        meta = null;
    }

    // ─── Segment order and repeats ───────────────────────────────────────

    /**
     * Finds the segment among the positions reachable from the current one and moves there.
     * Returns false when the segment is not expected here (an SL error); the position stays.
     */
    private boolean walkTo(String segmId) throws Exception {
        // Candidates are slash paths; only their last part is compared with the segment ID.
        List<String> candidates = meta.walk(cindex);
        // The first candidate with this ID wins: the walk lists children of the current position
        // first, then later siblings, then the siblings of each enclosing loop, so the nearest
        // reachable position is taken.
        String match = null;
        for (String path : candidates) {
            if (segmId.equals(lastPart(path))) {
                match = path;
                break;
            }
        }
        if (match == null) {
            // An ID with no element list in the Metadata is unknown to the set; a known one is
            // only misplaced.
            if (meta.elements(segmId) == null) {
                validation.add("SL", this, "Segment " + segmId + " is not defined for transaction " + meta.tsNum, "");
            } else {
                validation.add("SL", this, "Segment " + segmId + " is not expected here", "");
            }
            return false;
        }
        int mindex = meta.findXPathIndex(match);
        String current = meta.xPaths.get(cindex);
        // A match before the current position is out of order unless it is the current position
        // itself (a repeat) or the start of an enclosing loop (a new pass of that loop).
        if (mindex < cindex && !match.equals(current) && !current.startsWith(match + "/")) {
            validation.add("SL", this, "Segment " + segmId + " is out of order", "");
            return false;
        }

        // Runs only once the match is accepted, so a rejected segment reports no SM.
        reportMissingBefore(candidates, match);

        // loopStart 1 marks a position whose segment opens a loop, taken as a new pass below.
        RepeatCount rc = meta.repeats(match);
        currentPath = match;
        if (rc.loopStart == 1) {
            // A new loop pass: the segments and loops inside count their repeats, and are missing
            // or not, for this pass alone.
            rc.loopRpt++;
            // Every xPath under the loop at any depth is cleared; the loop start itself is not, so
            // its loopRpt keeps counting passes.
            for (String path : meta.xPaths) {
                if (path.startsWith(match + "/")) {
                    meta.repeats(path).segmRpt = 0;
                    meta.repeats(path).loopRpt = 0;
                }
            }
            rc.segmRpt = 1;
            // -1 means no limit; with loopMaxRpt 2 a third pass gives loopRpt 3 and one SR, and
            // the walk still moves on.
            if (rc.loopMaxRpt != -1 && rc.loopRpt > rc.loopMaxRpt) {
                validation.add("SR", this, "Loop " + segmId + " repeats " + rc.loopRpt
                        + " times, at most " + rc.loopMaxRpt + " allowed", "");
            }
        } else {
            rc.segmRpt++;
            // Example: with segmMaxRpt 1, a first visit takes segmRpt from 0 to 1 and a second to
            // 2, which gives SR.
            if (rc.segmMaxRpt != -1 && rc.segmRpt > rc.segmMaxRpt) {
                validation.add("SR", this, "Segment " + segmId + " repeats " + rc.segmRpt
                        + " times, at most " + rc.segmMaxRpt + " allowed", "");
            }
        }
        // Reached even after an SR, so the segment is still placed and its elements are checked.
        cindex = mindex;
        return true;
    }

    /** SM for each mandatory position passed over between the current position and the match. */
    private void reportMissingBefore(List<String> candidates, String match) {
        // The context is switched to each missing position for its error, then put back.
        String savedId = segmentId;
        String savedPath = currentPath;
        List<String> savedElements = segmentElements;
        for (String path : candidates) {
            // Candidates listed after the match were not skipped, so they are never reported.
            if (path.equals(match)) break;
            // Only positions after the current one were skipped; one already seen in this loop
            // pass (segmRpt above 0) is not missing.
            if (meta.findXPathIndex(path) > cindex && meta.xPathsMnd.containsKey(path)
                    && meta.repeats(path).segmRpt == 0) {
                segmentId = lastPart(path);
                currentPath = path;
                // The missing segment has no values, so disable rules see only its ID.
                segmentElements = List.of(segmentId);
                validation.add("SM", this, "Mandatory segment " + segmentId + " is missing", "");
            }
        }
        segmentId = savedId;
        currentPath = savedPath;
        segmentElements = savedElements;
    }

    // ─── Elements ────────────────────────────────────────────────────────

    private void validateElements(List<String> elements, byte subElemSep) {
        // With no element list in the Metadata for this ID nothing is checked.
        List<Element> defs = meta.elements(segmentId);
        if (defs == null) return;
        // Extra elements get one error; only defined positions are checked below, so their values
        // are ignored.
        if (elements.size() - 1 > defs.size()) {
            validation.add("GE", this, "Segment " + segmentId + " has " + (elements.size() - 1)
                    + " elements, at most " + defs.size() + " defined", "");
        }
        // Trailing elements absent from the segment read as "" through field, so a mandatory one
        // gets EM.
        for (int i = 1; i <= defs.size(); i++) {
            Element def = defs.get(i - 1);
            String value = field(elements, i);
            // Example: ST and position 2 give ST02.
            String name = segmentId + String.format("%02d", i);
            // Boolean.TRUE.equals treats a null flag as a simple element.
            if (Boolean.TRUE.equals(def.getSubelements())) {
                validateComposite(def, value, name, subElemSep);
            } else {
                validateValue(def, value, name);
            }
        }
        // Rules use segment positions, 1 being the first element after the ID.
        validateSyntax(meta.syntax(segmentId), elements, segmentId);
    }

    private void validateComposite(Element def, String value, String name, byte subElemSep) {
        if (value.isEmpty()) {
            if ("M".equals(def.getReq())) {
                validation.add("EM", this, name + " " + def.getName() + " is missing", "");
            }
            return;
        }
        // The composite ID goes in at index 0 so that component j sits at index j, as field and
        // validateSyntax expect.
        List<String> parts = new ArrayList<>();
        parts.add(def.getElemId());
        // -1 keeps trailing empty components: "A::" with ":" gives three parts, and the count
        // check sees all of them.
        parts.addAll(List.of(value.split(Pattern.quote(String.valueOf((char) (subElemSep & 0xff))), -1)));
        List<Element> subDefs = meta.elems.getOrDefault(def.getElemId(), List.of());
        // Extra components are reported once and not checked.
        if (parts.size() - 1 > subDefs.size()) {
            validation.add("GE", this, name + " " + def.getName() + " has " + (parts.size() - 1)
                    + " components, at most " + subDefs.size() + " defined", value);
        }
        for (int j = 1; j <= subDefs.size(); j++) {
            Element sub = meta.getSubelement(def.getElemId(), j - 1);
            validateValue(sub, field(parts, j), name + "-" + String.format("%02d", j));
        }
        // Composite syntax notes are keyed by the composite's element ID, with positions counted
        // from its first component.
        validateSyntax(meta.syntax(def.getElemId()), parts, name);
    }

    private void validateValue(Element def, String value, String name) {
        String label = name + " " + def.getName();
        // An empty optional value skips every other check.
        if (value.isEmpty()) {
            if ("M".equals(def.getReq())) {
                validation.add("EM", this, label + " is missing", "");
            }
            return;
        }
        String typ = def.getTyp() != null ? def.getTyp() : "";
        // Nn and R types count as numeric for the length rule below.
        boolean numeric = typ.startsWith("N") || "R".equals(typ);
        boolean valid = validType(typ, value, def.getMaxSize());
        // A number's length counts its digits only (no sign or point); a value that is no number
        // gets EF alone.
        int length = numeric ? value.replaceAll("[^0-9]", "").length() : value.length();
        // Example: N0 with min 1, max 3: "-12" has length 2 and passes, "1234" gets EL, and "1x"
        // gets only EF.
        if ((!numeric || valid) && ((def.getMinSize() != null && length < def.getMinSize())
                || (def.getMaxSize() != null && length > def.getMaxSize()))) {
            validation.add("EL", this, label + " has length " + length + ", expected "
                    + def.getMinSize() + ".." + def.getMaxSize(), value);
        }
        if (!valid) {
            validation.add("EF", this, label + " is not a valid " + typ + " value", value);
        }
        // Codes are checked whatever the type result, so one value can get both EF and ED.
        List<Definition> codes = meta.definitions(def.getElemId());
        // A null or empty code list allows any value.
        if (codes != null && !codes.isEmpty()
                && codes.stream().noneMatch(d -> d.getCode().equals(value))) {
            validation.add("ED", this, label + " value " + value + " is not an allowed code", value,
                    codes.stream().map(Definition::getCode).toArray(String[]::new));
        }
    }

    private static boolean validType(String typ, String value, Integer maxSize) {
        // The whole type must be N plus one digit, so N0..N9 qualify and "N" or N10 fall through
        // to the default.
        if (typ.matches("N\\d")) return NUMERIC.matcher(value).matches();
        return switch (typ) {
            case "R" -> DECIMAL.matcher(value).matches();
            // A null maxSize or any size but 6 selects the CCYYMMDD form.
            case "DT" -> validDate(value, maxSize != null && maxSize == 6 ? YYMMDD : CCYYMMDD);
            case "TM" -> validTime(value);
            // Any other type passes.
            default -> true;
        };
    }

    private static boolean validDate(String value, DateTimeFormatter format) {
        try {
            LocalDate.parse(value, format);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static boolean validTime(String value) {
        var m = TIME.matcher(value);
        // Hours 00..23, minutes and seconds 00..59: "2400" fails, and "235960" fails on its
        // seconds.
        return m.matches() && Integer.parseInt(m.group(1)) <= 23 && Integer.parseInt(m.group(2)) <= 59
                && (m.group(4) == null || Integer.parseInt(m.group(4)) <= 59);
    }

    /**
     * Syntax notes of a segment or composite; position p is elements.get(p).
     */
    private void validateSyntax(List<SyntaxRule> rules, List<String> elements, String name) {
        if (rules == null) return;
        for (SyntaxRule rule : rules) {
            List<Integer> positions = new ArrayList<>();
            // At most six positions; null ones are dropped, so a rule keeps only the positions it
            // uses.
            for (Integer p : new Integer[]{rule.getPos1(), rule.getPos2(), rule.getPos3(),
                    rule.getPos4(), rule.getPos5(), rule.getPos6()}) {
                if (p != null) positions.add(p);
            }
            if (positions.isEmpty()) continue;
            int present = 0;
            for (int p : positions) {
                if (!field(elements, p).isEmpty()) present++;
            }
            // The first listed position is the condition for the C and L notes.
            boolean firstPresent = !field(elements, positions.get(0)).isEmpty();
            String letter;
            boolean ok;
            // These follow the X12 syntax notes: P pairs need all or none, C needs all others when
            // the first is present, L at least one other, E allows at most one, R needs at least
            // one.
            if (rule.isEither()) {
                letter = "P";
                // Example: P0102 with only 01 present has 1 of 2 present and fails.
                ok = present == 0 || present == positions.size();
            } else if (rule.isRequireAll()) {
                letter = "C";
                ok = !firstPresent || present == positions.size();
            } else if (rule.isRequireOne()) {
                letter = "L";
                // More than 1, because the first position is itself counted in present.
                ok = !firstPresent || present > 1;
            } else if (rule.isOnlyOne()) {
                letter = "E";
                ok = present <= 1;
            } else if (rule.isAtLeastOne()) {
                letter = "R";
                ok = present >= 1;
            } else {
                // A rule with no known kind is skipped.
                continue;
            }
            if (!ok) {
                StringBuilder note = new StringBuilder(letter);
                // Example: letter C with positions 3 and 4 gives note C0304.
                for (int p : positions) note.append(String.format("%02d", p));
                validation.add("ES", this, name + " syntax rule " + note + " failed", "");
            }
        }
    }

    // ─── Custom rules (Pro) ──────────────────────────────────────────────

    private void validateCustomRules(List<String> elements) {
        if (!validation.isProLicense()) return;
        for (CustomValidationRule rule : validation.getCustomRules()) {
            // "*" applies the rule to every set; other numbers match ST01 ignoring case.
            if (!"*".equals(rule.getTransactionNum()) && !rule.getTransactionNum().equalsIgnoreCase(transactionNum)) continue;
            if (!segmentId.equals(rule.getSegmentName())) continue;
            String name = segmentId + String.format("%02d", rule.getElementIndex());
            // An index beyond the segment reads as "", so MANDATORY fails and OR and FORMAT are
            // skipped.
            String value = field(elements, rule.getElementIndex());
            switch (rule.getRuleType()) {
                case MANDATORY -> {
                    if (value.isEmpty()) validation.add("CR", this, name + " is required by a custom rule", "");
                }
                case OR -> {
                    // ruleValue is a comma list with each item trimmed, so "A, B" allows A and B.
                    if (!value.isEmpty() && Arrays.stream(rule.getRuleValue().split(","))
                            .map(String::trim).noneMatch(value::equals)) {
                        validation.add("CR", this, name + " value " + value + " is not one of ["
                                + rule.getRuleValue() + "]", value);
                    }
                }
                case FORMAT -> {
                    // ruleValue is a Java regex that must match the whole value.
                    if (!value.isEmpty() && !value.matches(rule.getRuleValue())) {
                        validation.add("CR", this, name + " value " + value + " does not match /"
                                + rule.getRuleValue() + "/", value);
                    }
                }
            }
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private static String field(List<String> list, int index) {
        // An out-of-range or negative index gives "", so absent and empty elements read the same.
        return index >= 0 && index < list.size() ? list.get(index) : "";
    }

    private static String lastPart(String path) {
        // A path with no slash gives the whole string, since lastIndexOf returns -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
