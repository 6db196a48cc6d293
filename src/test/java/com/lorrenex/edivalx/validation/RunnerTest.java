/*
 * Exercises Validation.executeFile one rule family at a time. Most tests start from
 * 837P_clean.txt, apply text replacements, and write the result to a temporary file. Each then
 * checks the report items by error code, segment id and path, and sometimes by message, value or
 * expected codes. The run helper keeps SE01 equal to the edited segment count, so only the
 * intended error appears. The Pro tests reuse one Validation across runs to show that custom and
 * disable rules act only while setProLicense(true) is set; critical failures return -1 and reach
 * the notifier.
 */
package com.lorrenex.edivalx.validation;

import com.lorrenex.edivalx.model.CustomValidationRule;
import com.lorrenex.edivalx.model.DisableRule;

import static com.lorrenex.edivalx.model.CustomValidationRule.RuleType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rule families of the Runner, each on the clean 837P file with a few segments changed. */
class RunnerTest {

    /**
     * JUnit gives each test method its own directory; run overwrites test.txt there on every call.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void ensureDatabase() throws Exception {
        // Delegates to ValidationTest so the standards database is in place before any Validation
        // runs.
        ValidationTest.ensureDatabase();
    }

    private static Path testCase(String name) throws Exception {
        return Path.of(RunnerTest.class.getResource("/test_cases/" + name).toURI());
    }

    /**
     * Validates the clean file with each (from, to) pair of edits replaced. SE01 is set to the
     * segment count from ST to SE unless an edit names SE.
     */
    private Validation run(Validation v, String... edits) throws Exception {
        // Edits come in (from, to) pairs, so their count must be even; replace changes every
        // occurrence of a "from", not just the first.
        String text = Files.readString(testCase("837P_clean.txt"));
        for (int i = 0; i < edits.length; i += 2) {
            // Fails fast when a "from" is absent, since the replace would otherwise change nothing
            // and the test would pass on the unedited file.
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        int segments = 0;
        // Splits on "~" plus any following whitespace and counts from the ST segment through SE
        // inclusive, since SE is counted before the break; ST, 19 other segments and SE give 21,
        // the value the base file writes.
        for (String segment : text.split("~\\s*")) {
            if (segment.startsWith("ST*") || segments > 0) segments++;
            if (segment.startsWith("SE*")) break;
        }
        // Only the literal "SE*21*" is rewritten; when any edit (from or to) contains "SE*", the
        // file's own SE stays so SE errors can be provoked.
        if (!String.join("", edits).contains("SE*")) text = text.replace("SE*21*", "SE*" + segments + "*");
        Path file = dir.resolve("test.txt");
        Files.writeString(file, text);
        int count = v.executeFile(file.toString(), new NoopNotifier());
        // The returned count must match the stored item list.
        assertEquals(v.itemsCount(), count);
        return v;
    }

    private Validation run(String... edits) throws Exception {
        return run(new Validation(), edits);
    }

    /** "code segment path" of every item. */
    private static List<String> items(Validation v) {
        // For example "EM N4 /HL/NM1/N4".
        return v.getItems().stream().map(i -> i.errCode + " " + i.segmId + " " + i.currPath).toList();
    }

    private static List<String> messages(Validation v) {
        return v.getItems().stream().map(i -> i.msg).toList();
    }

    @Test
    void doneWhenFileGivesItsThreeErrorsWithContext() throws Exception {
        Validation v = new Validation();
        assertEquals(3, v.executeFile(testCase("837P_errors.txt").toString(), new NoopNotifier()));
        assertEquals(List.of("EM N4 /HL/NM1/N4", "ED DMG /HL/NM1/DMG", "EE SE /SE"), items(v));
        List<ReportItem> items = v.getItems();
        // segmIndex counts from the start of the file and segmIndexST from ST; the constant gap of
        // two matches the ISA and GS segments ahead of ST.
        assertEquals(List.of(11, 16, 23), items.stream().map(i -> i.segmIndex).toList());
        assertEquals(List.of(9, 14, 21), items.stream().map(i -> i.segmIndexST).toList());
        for (ReportItem i : items) {
            assertEquals(List.of("000000001", "1", "0001"), List.of(i.isaControl, i.gsControl, i.stControl));
        }
        // An element error carries the bad value, the allowed codes and the segment text without
        // its terminator.
        assertEquals("X", items.get(1).value);
        assertEquals(List.of("F", "M", "U"), items.get(1).expected);
        assertEquals("DMG*D8*19800101*X", items.get(1).segmText);
        assertEquals("22", items.get(2).value);
        // Errors inside the transaction set, SE included, do not flag the envelope.
        assertFalse(v.isHasEnvErr());
    }

    @Test
    void envelopeErrorsAndWhichMarkTheEnvelope() throws Exception {
        // An IEA control mismatch flags the envelope, and stControl is empty because no set is
        // open there.
        Validation v = run("IEA*1*000000001", "IEA*1*000000002");
        assertEquals(List.of("EE IEA /IEA"), items(v));
        assertTrue(v.isHasEnvErr());
        assertEquals("", v.getItems().get(0).stControl);
        v = run("GE*1*1", "GE*1*2");
        assertEquals(List.of("EE GE /GE"), items(v));
        assertTrue(v.isHasEnvErr());
        // An extra trailing GS element is an envelope error on GS.
        v = run("*X*005010X222A1~", "*X*005010X222A1*X~");
        assertEquals(List.of("EE GS /GS"), items(v));
        assertTrue(v.isHasEnvErr());
        v = run("IEA*1*000000001~", "");
        assertEquals(List.of("EE IEA /IEA"), items(v));
        assertEquals(List.of("IEA missing at end of file"), messages(v));
        assertTrue(v.isHasEnvErr());
        // This edit names SE, so SE01 stays 21; the control mismatch is reported on SE with the
        // set's control number but leaves the envelope unflagged.
        v = run("SE*21*0001", "SE*21*0002");
        assertEquals(List.of("EE SE /SE"), items(v));
        assertEquals("0001", v.getItems().get(0).stControl);
        assertFalse(v.isHasEnvErr());
        // A set still open when GE or IEA comes: the error names SE, the later checks their own segment
        v = run("SE*21*0001~", "");
        assertEquals(List.of("EE SE /SE"), items(v));
        assertEquals(List.of("SE missing for transaction set 0001"), messages(v));
        assertEquals(List.of("EE SE /SE", "EE IEA /IEA"), items(run("SE*21*0001~\nGE*1*1~", "")));
    }

    @Test
    void segmentOutsideTransactionAndExtraElementsAreGeneralErrors() throws Exception {
        // NTE after SE belongs to no set, so it gets the general code and a path of just its own
        // id.
        assertEquals(List.of("GE NTE /NTE"), items(run("SE*21*0001~", "SE*21*0001~\nNTE*ADD*X~")));
        assertEquals(List.of("GE N3 /HL/NM1/N3"), items(run("N3*123 MAIN ST", "N3*123 MAIN ST*B*C")));
    }

    @Test
    void undefinedUnexpectedAndOutOfOrderSegments() throws Exception {
        // Misplaced segments are reported at the path of the last accepted segment, /HL/NM1/N3 for
        // XYZ and BHT, and the repeated N3 after N4 at N4's path.
        Validation v = run("N4*SPRINGFIELD*IL*62701~", "XYZ*1~BHT*0019*00*REF123*20260101*1200*CH~"
                + "N4*SPRINGFIELD*IL*62701~N3*X~");
        assertEquals(List.of("SL XYZ /HL/NM1/N3", "SL BHT /HL/NM1/N3", "SL N3 /HL/NM1/N4"), items(v));
        assertEquals(List.of("Segment XYZ is not defined for transaction 837", "Segment BHT is out of order",
                "Segment N3 is not expected here"), messages(v));
    }

    @Test
    void missingMandatorySegments() throws Exception {
        assertEquals(List.of("SM SV1 /HL/CLM/LX/SV1"), items(run("SV1*HC:99213*100*UN*1***1~", "")));
        assertEquals(List.of("SM HI /HL/CLM/HI"), items(run("HI*ABK:J020~", "")));
        // the last mandatory segment is reported when SE comes
        assertEquals(List.of("SM DTP /HL/CLM/LX/DTP"), items(run("DTP*472*D8*20260101~", "")));
    }

    @Test
    void segmentAndLoopRepeats() throws Exception {
        // A second N3 right after the first exceeds its repeat limit.
        assertEquals(List.of("SR N3 /HL/NM1/N3"), items(run("N3*123 MAIN ST~", "N3*123 MAIN ST~N3*X~")));
        // loop 1000 at most 2
        assertEquals(List.of("SR NM1 /NM1"), items(run("HL*1*", "NM1*40*2*X*****46*12~HL*1*")));
        // loop 2010 at most 3 per HL: the counts start again in the second HL
        assertEquals(List.of(), items(run("NM1*PR", "NM1*QC*1*X~NM1*PR")));
        // One added NM1*QC stays within the limit of three and two go past it, so this HL already
        // holds two loop-2010 starts.
        assertEquals(List.of("SR NM1 /HL/NM1"), items(run("NM1*PR", "NM1*QC*1*X~NM1*QC*1*X~NM1*PR")));
    }

    @Test
    void mandatoryElements() throws Exception {
        // Emptying N401 and CLM01; the message is segment id, two-digit position, then the element
        // name.
        Validation v = run("N4*SPRINGFIELD", "N4*", "CLM*PATIENT123*100", "CLM**100");
        assertEquals(List.of("EM N4 /HL/NM1/N4", "EM CLM /HL/CLM"), items(v));
        assertEquals("N401 City Name is missing", v.getItems().get(0).msg);
    }

    @Test
    void lengthsCountDigitsOnlyForNumbers() throws Exception {
        // Items come in file order (N4, CLM, LX), not edit order; each reported value is the
        // too-long element as written.
        Validation v = run("N4*SPRINGFIELD*IL", "N4*SPRINGFIELD*ILL", "LX*1", "LX*1234567",
                "CLM*PATIENT123*100", "CLM*PATIENT123*1234567890123456789");
        assertEquals(List.of("EL N4 /HL/NM1/N4", "EL CLM /HL/CLM", "EL LX /HL/CLM/LX"), items(v));
        assertEquals(List.of("ILL", "1234567890123456789", "1234567"), v.getItems().stream().map(i -> i.value).toList());
        // N0 1..6 with a sign, R 1..18 with a sign and a point
        assertEquals(List.of(), items(run("LX*1", "LX*-123456", "CLM*PATIENT123*100", "CLM*PATIENT123*-1234567890123456.78")));
        // a value with no digits is no number: no length error beside its format error
        assertEquals(List.of("EF CLM /HL/CLM", "EF LX /HL/CLM/LX"), items(run("CLM*PATIENT123*100", "CLM*PATIENT123*ABC", "LX*1", "LX*A")));
    }

    @Test
    void numberDateAndTimeFormats() throws Exception {
        // February 30, hour 24, two decimal points and a letter in a number are each format
        // errors; BHT's two come first because BHT precedes CLM and LX.
        Validation v = run("LX*1", "LX*1A", "CLM*PATIENT123*100", "CLM*PATIENT123*1.2.3",
                "REF123*20260101*1200", "REF123*20260230*2460");
        assertEquals(List.of("EF BHT /BHT", "EF BHT /BHT", "EF CLM /HL/CLM", "EF LX /HL/CLM/LX"), items(v));
        assertEquals(List.of("20260230", "2460", "1.2.3", "1A"), v.getItems().stream().map(i -> i.value).toList());
        // A six-digit time with 60 seconds is refused, while an eight-digit time and 29 February
        // of a leap year pass.
        assertEquals(List.of("EF BHT /BHT"), items(run("REF123*20260101*1200", "REF123*20260101*120060")));
        assertEquals(List.of(), items(run("REF123*20260101*1200", "REF123*20240229*12005999")));
    }

    @Test
    void codesNotInTheList() throws Exception {
        // BHT06 CH replaced by XX, reported with the codes allowed for that element.
        Validation v = run("*1200*CH", "*1200*XX");
        assertEquals(List.of("ED BHT /BHT"), items(v));
        assertEquals("XX", v.getItems().get(0).value);
        assertEquals(List.of("CH", "RP"), v.getItems().get(0).expected);
    }

    @Test
    void syntaxRulesOfEachKind() throws Exception {
        // Each message names the failed rule as a letter followed by its two-digit positions, such
        // as R02030405 for FRM positions 2 to 5.
        Validation v = run("CLINIC*****46*TGJ23", "CLINIC*****46", "66783JJT", "66783JJT**41",
                "CI~", "CI~CUR*85*USD********471~", "D8*20260101~", "D8*20260101~QTY*PT*1**X~LQ*UT*01.02~FRM*1~");
        assertEquals(List.of("ES NM1 /NM1", "ES NM1 /NM1", "ES CUR /HL/CUR", "ES QTY /HL/CLM/LX/QTY",
                "ES FRM /HL/CLM/LX/LQ/FRM"), items(v));
        assertEquals(List.of("NM1 syntax rule P0809 failed", "NM1 syntax rule C1110 failed", "CUR syntax rule L101112 failed",
                "QTY syntax rule E0204 failed", "FRM syntax rule R02030405 failed"), messages(v));
    }

    @Test
    void compositeParts() throws Exception {
        // Composite parts are named segment, position, dash, part: CLM05's second part X is not
        // allowed and its third, now empty, is missing.
        Validation v = run("11:B:1", "11:X:", "HC:99213*100*UN*1***1", "XX:99213*100*UN*1***99");
        assertEquals(List.of("ED CLM /HL/CLM", "EM CLM /HL/CLM", "ED SV1 /HL/CLM/LX/SV1", "ED SV1 /HL/CLM/LX/SV1"), items(v));
        assertEquals(List.of("CLM05-02 Facility Code Qualifier value X is not an allowed code",
                "CLM05-03 Claim Frequency Type Code is missing",
                "SV101-01 Product/Service ID Qualifier value XX is not an allowed code",
                "SV107-01 Diagnosis Code Pointer value 99 is not an allowed code"), messages(v));
        assertEquals(List.of("B"), v.getItems().get(0).expected);
        // separators at 0xA7 and 0xBB in an ISO-8859-1 file split as well
        Path file = dir.resolve("latin1.txt");
        Files.writeString(file, Files.readString(testCase("837P_clean.txt")).replace('*', '\u00a7').replace(':', '\u00bb'),
                StandardCharsets.ISO_8859_1);
        v = new Validation();
        assertEquals(0, v.executeFile(file.toString(), new NoopNotifier()));
        // The element and sub-element separators read from the file are exposed through these
        // getters.
        assertEquals(List.of("\u00a7", "\u00bb"), List.of(v.getEleTerm(), v.getSubEleTerm()));
    }

    @Test
    void customRulesOnlyWithPro() throws Exception {
        // Three rules fire: N403's postal code is not nine digits, REF03 is absent, and DMG03 M is
        // not in F,U; "RP, CH" still accepts CH despite the space, and the 850 rule does not touch
        // an 837.
        List<CustomValidationRule> rules = List.of(
                new CustomValidationRule("*", "BHT", 6, OR, "RP, CH"),
                new CustomValidationRule("*", "DMG", 3, OR, "F,U"),
                new CustomValidationRule("837", "N4", 3, FORMAT, "\\d{9}"),
                new CustomValidationRule("*", "REF", 3, MANDATORY, ""),
                new CustomValidationRule("850", "NM1", 4, MANDATORY, ""));
        Validation v = new Validation();
        v.setCustomRules(rules);
        v.setProLicense(true);
        run(v);
        assertEquals(List.of("CR N4 /HL/NM1/N4", "CR REF /HL/NM1/REF", "CR DMG /HL/NM1/DMG"), items(v));
        assertEquals(3, v.getCustomErrorCount());
        // The same rules on the same instance report nothing once Pro is off, so the flag is
        // checked at run time.
        v.setProLicense(false);
        assertEquals(List.of(), items(run(v)));
    }

    @Test
    void disableRuleSuppressesOnlyWithPro() throws Exception {
        Validation v = new Validation();
        // Hides the BHT06 value XX error while Pro is on; with Pro off the error returns and the
        // skipped count restarts at zero for that run.
        v.setDisableRules(List.of(new DisableRule("*", "BHT", 6, "XX")));
        v.setProLicense(true);
        assertEquals(List.of(), items(run(v, "*1200*CH", "*1200*XX")));
        assertEquals(1, v.getSkippedCount());
        v.setProLicense(false);
        assertEquals(List.of("ED BHT /BHT"), items(run(v, "*1200*CH", "*1200*XX")));
        assertEquals(0, v.getSkippedCount());
        // a missing segment has no values, so NM101 = 2 of the segment at hand does not hide it
        v = new Validation();
        v.setDisableRules(List.of(new DisableRule("*", "NM1", 1, "2")));
        v.setProLicense(true);
        assertTrue(items(run(v, "NM1*85*2*BILLING PROVIDER*****XX*1234567893~", "")).contains("SM NM1 /HL/NM1"));
        assertEquals(0, v.getSkippedCount());
    }

    @Test
    void uniqueModeKeepsOneErrorPerSegmentCodeAndPath() throws Exception {
        // Two bad DMG elements give two items normally; unique mode keeps one because both share
        // code, segment and path.
        assertEquals(2, run("DMG*D8*19800101*M", "DMG*XX*19800101*X").itemsCount());
        Validation v = new Validation();
        v.setUnique(true);
        assertEquals(List.of("ED DMG /HL/NM1/DMG"), items(run(v, "DMG*D8*19800101*M", "DMG*XX*19800101*X")));
    }

    @Test
    void otherTransactionSetOrMissingFileIsCritical() throws Exception {
        // A one-slot array lets the anonymous notifier store the exception, since captured locals
        // must be effectively final.
        Exception[] error = new Exception[1];
        Notifier notifier = new NoopNotifier() {
            @Override
            public void onCriticalError(String filePath, Exception exception) {
                error[0] = exception;
            }
        };
        Files.writeString(dir.resolve("850.txt"), Files.readString(testCase("837P_clean.txt")).replace("ST*837", "ST*850"));
        // A transaction set absent from the release, and likewise a missing file, ends the run
        // with -1 and an onCriticalError call.
        assertEquals(-1, new Validation().executeFile(dir.resolve("850.txt").toString(), notifier));
        assertEquals("Transaction [850] not found in release [005010X222A1]", error[0].getMessage());
        error[0] = null;
        assertEquals(-1, new Validation().executeFile(dir.resolve("missing.txt").toString(), notifier));
        assertNotNull(error[0]);
    }
}
