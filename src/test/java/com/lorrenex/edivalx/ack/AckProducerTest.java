/*
 * Checks the 997 and 999 acknowledgements AckProducer writes for 837P input after a Pro
 * validation. setUp copies the standards database into the app data folder. It also builds, from
 * the clean sample, a variant with a second transaction set 0002 whose DMG03 is not allowed. Each
 * test goes through acks, which writes the input to a temp file, validates it, asks AckProducer
 * for both types and reads back whichever files appeared. ISA and GS date and time change on every
 * run, so outputs are compared after mask; as999 derives the 999 expectation from the 997 one.
 */
package com.lorrenex.edivalx.ack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.validation.NoopNotifier;
import com.lorrenex.edivalx.validation.Validation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 997/999 acknowledgements written by AckProducer for 837P files validated with Pro. */
class AckProducerTest {

    /**
     * Text of the clean sample, shared by every test.
     */
    private static String clean;
    /** The clean file with a second transaction set 0002 whose DMG03 "X" is no allowed code. */
    private static String twoSets;

    @TempDir Path dir;
    /**
     * Set by each call to acks, so it always refers to the input validated last.
     */
    private Validation validation;

    @BeforeAll
    static void setUp() throws IOException {
        try (InputStream db = AckProducerTest.class.getResourceAsStream("/edistddb.mv.db")) {
            Files.copy(db, UserDirectory.getAppDataDirectory("edivalx").resolve("edistddb.mv.db"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        try (InputStream in = AckProducerTest.class.getResourceAsStream("/test_cases/837P_clean.txt")) {
            clean = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // This slice runs from ST up to GE, one whole transaction set; the copy gets control
        // number 0002 and X instead of M, and GE01 rises from 1 to 2.
        String st = clean.substring(clean.indexOf("ST*"), clean.indexOf("GE*"));
        twoSets = clean.replace("GE*1*1", st.replace("*0001", "*0002").replace("*M~", "*X~") + "GE*2*1");
    }

    private static AckSettings settings() {
        // A new AckSettings over the test ack.properties on each call.
        return new AckSettings(new UserSettings("edivalx-test", "ack.properties"));
    }

    /** Validates the EDI text with Pro, then returns the 997 and the 999 written for it (null: no file). */
    private String[] acks(String edi, AckSettings settings) throws IOException {
        Path in = Files.writeString(dir.resolve("in.txt"), edi);
        validation = new Validation();
        // Pro is switched on for every validation in this class.
        validation.setProLicense(true);
        validation.executeFile(in.toString(), new NoopNotifier());
        String[] out = new String[2];
        for (int i = 0; i < 2; i++) {
            // Both acks go into an ack subfolder the test never creates itself; a file absent
            // after produce is returned as null.
            Path file = dir.resolve("ack/" + i + ".edi");
            new AckProducer().produce(file, validation, settings, i == 0 ? AckProducer.ACK_997 : AckProducer.ACK_999);
            out[i] = Files.exists(file) ? Files.readString(file) : null;
        }
        return out;
    }

    /** ISA09/ISA10 and GS04/GS05 (the current date and time) become D and T. */
    private static String mask(String ack) {
        // Matches six or eight digits followed by four digits, covering ISA09/ISA10 (yymmdd, hhmm)
        // and GS04/GS05 (ccyymmdd, hhmm), so dates and times of any run compare equal.
        return ack.replaceAll("\\*\\d{6}(\\d\\d)?\\*\\d{4}\\*", "*D*T*");
    }

    private static String as999(String ack997) {
        // Here a 999 differs from the 997 only in ST01 and in using IK3/IK5 in place of AK3/AK5.
        return ack997.replace("ST*997", "ST*999").replace("AK3", "IK3").replace("AK5", "IK5");
    }

    @Test
    void validFileIsAcceptedPerInterchange() throws IOException {
        // Two interchanges: each gets its own envelope with its own group count
        String[] acks = acks(clean + clean.replace("000000001", "000000002"), settings());
        // The clean input yields no validation items, so every set is accepted with AK5*A and
        // AK9*A.
        assertEquals(0, validation.itemsCount());
        String first = "ISA*00*          *00*          *ZZ*RECEIVERID     *ZZ*SUBMITTERID    *D*T*^*00501*100000001*0*P*:~"
                + "GS*FA*RECEIVER*SUBMITTER*D*T*100000001*X*005010X222A1~ST*997*100000001*005010X222A1~"
                + "AK1*HC*1*005010X222A1~AK2*837*0001*005010X222A1~AK5*A~AK9*A*1*1*1~SE*6*100000001~"
                + "GE*1*100000001~IEA*1*100000001~";
        String expected = first + first.replace("100000001", "100000002");
        assertEquals(expected, mask(acks[0]));
        assertEquals(as999(expected), mask(acks[1]));
    }

    @Test
    void transactionErrorRejectsItsSetOnly() throws IOException {
        // Only set 0002 is rejected with an AK3 at DMG position 14 and AK5*R; AK9*P counts 2
        // included, 2 received and 1 accepted, and SE*9 counts ST through SE.
        String[] acks = acks(twoSets, settings());
        assertEquals(1, validation.itemsCount());
        String expected = "AK2*837*0001*005010X222A1~AK5*A~AK2*837*0002*005010X222A1~AK3*DMG*14**8~AK5*R*5~"
                + "AK9*P*2*2*1~SE*9*100000001~";
        assertTrue(acks[0].contains(expected), acks[0]);
        assertTrue(acks[1].contains(as999(expected)), acks[1]);
    }

    @Test
    void bareFileNameIsWrittenToTheWorkingFolder() throws IOException {
        acks(clean, settings());
        // A bare name has no parent folder and resolves against the working directory; the
        // nanoTime suffix avoids clashes, and finally removes the file.
        Path bare = Path.of("ack-" + System.nanoTime() + ".edi");
        try {
            new AckProducer().produce(bare, validation, settings(), AckProducer.ACK_997);
            assertTrue(Files.readString(bare).startsWith("ISA*"));
        } finally {
            Files.deleteIfExists(bare);
        }
    }

    @Test
    void envelopeFaultWritesNoFile() throws IOException {
        String st = clean.substring(clean.indexOf("ST*"), clean.indexOf("GE*"));
        // IEA02, GE01, and a set after the GE (outside a group)
        for (String edi : List.of(clean.replace("IEA*1*000000001", "IEA*1*000000002"), clean.replace("GE*1*1", "GE*2*1"),
                clean.replace("IEA*", st.replace("*0001", "*0002") + "IEA*"))) {
            // In all three cases the validation flags an envelope error, and produce writes
            // neither the 997 nor the 999.
            String[] acks = acks(edi, settings());
            assertTrue(validation.isHasEnvErr());
            assertNull(acks[0]);
            assertNull(acks[1]);
        }
    }

    @Test
    void ak2OffAndCrlfOn() throws IOException {
        AckSettings s = settings();
        s.setWriteAK2(false);
        s.setUseCRLF(true);
        // SE*4 counts ST, AK1, AK9 and SE because no AK2 group is written; with CRLF on, every
        // terminator is followed by a CR LF.
        String ack = acks(twoSets, s)[0];
        // Without AK2 the AK9 still counts the accepted and the rejected set
        assertEquals("ST*997*100000001*005010X222A1~\r\nAK1*HC*1*005010X222A1~\r\nAK9*P*2*2*1~\r\n"
                + "SE*4*100000001~\r\nGE*1*100000001~\r\nIEA*1*100000001~\r\n", ack.substring(ack.indexOf("ST*")));
        // The CR LF also follows the ISA terminator, directly before GS.
        assertTrue(ack.contains("*:~\r\nGS*FA*"));
    }

    @Test
    void substitutionsForAnyAndForTheEnvelopesSetsApply() throws IOException {
        AckSettings s = settings();
        // Two of these apply, ISA06 for any set and ST03 for 837 sets; the other two do not, one
        // being limited to 835 sets and one naming GS09, an element GS does not have.
        AckSettings.saveSubstitutions(s.getUserSettings(), List.of(
                new EnvelopeSubstitution("*", "ISA", 6, "NEWSENDER      "),
                new EnvelopeSubstitution("837", "ST", 3, "V"),
                new EnvelopeSubstitution("835", "GS", 2, "NOT835"),
                new EnvelopeSubstitution("*", "GS", 9, "BEYOND")));
        // base uses a fresh AckSettings and serves as the reference that the substituted output is
        // compared against.
        String[] base = acks(clean, settings());
        String[] subst = acks(clean, s);
        for (int i = 0; i < 2; i++) {
            String st = i == 0 ? "ST*997*100000001*" : "ST*999*100000001*";
            // The ack's ISA06 RECEIVERID is replaced by the value given padded to the same width,
            // and ST03 becomes V; nothing else changes in either ack.
            assertEquals(mask(base[i]).replace("*RECEIVERID     *", "*NEWSENDER      *")
                    .replace(st + "005010X222A1~", st + "V~"), mask(subst[i]));
        }
    }
}
