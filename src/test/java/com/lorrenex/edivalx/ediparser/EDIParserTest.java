/*
 * Tests EDIParser on the sample.edi test resource and on short ISA headers built in memory. The
 * tests cover opening files, detecting the segment, element and sub-element separators from the
 * ISA header, and rejecting a header that does not start with ISA. They also read segments one at
 * a time with readSegment and iterate them with segments(). After a segment is read, its contents
 * are inspected through the elements list, hasSubs and getSubs.
 */
package com.lorrenex.edivalx.ediparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EDIParserTest {

    /**
     * The ISA fields are fixed width, so '*' directly after "ISA" is the element separator. The
     * ':' just before '~' is the last ISA element, which gives the sub-element separator, and '~'
     * ends the segment. The trailing GS text adds more input after the header.
     */
    private static final String VALID_ISA =
            "ISA*00*          *00*          *ZZ*SENDERID       *ZZ*RECEIVERID     "
                    + "*210101*1200*U*00401*000000001*0*P*:~"
                    + "GS*...";

    /**
     * This is identical to VALID_ISA except for the first three characters, so only the segment ID
     * can cause the rejection.
     */
    private static final String INVALID_ISA =
            "FOO*00*          *00*          *ZZ*SENDERID       *ZZ*RECEIVERID     "
                    + "*210101*1200*U*00401*000000001*0*P*:~"
                    + "GS*...";

    private String sampleEdiPath() {
        URL resource = getClass().getClassLoader().getResource("testdata/sample.edi");
        assertNotNull(resource, "testdata/sample.edi must exist in test resources");
        // The URL is turned into a file path, so the resource must be a plain file on disk, not an
        // entry inside a jar.
        return Path.of(URI.create(resource.toString())).toString();
    }

    /**
     * The text is encoded as US-ASCII bytes, so every character maps to one byte and matches the
     * byte-typed separator fields.
     */
    private InputStream asStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void testOpenFile_existingFile_returnsParser() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            assertNotNull(parser, "parser must be non-null for a valid file");
        }
    }

    @Test
    void testOpenFile_nonExistentFile_throwsIOException() {
        // The relative name resolves against the working directory. The parser is expected to
        // throw IOException rather than return null.
        assertThrows(IOException.class, () -> EDIParser.openFile("nonexistent.edi"));
    }

    @Test
    void testCreate_validISA_detectsSeparators() throws IOException {
        EDIParser parser = EDIParser.create(asStream(VALID_ISA));

        // The separators are read only by create, before any segment is read.
        assertEquals((byte) '~', parser.segmSep, "segment separator should be '~'");
        assertEquals((byte) '*', parser.elemSep, "element separator should be '*'");
        assertEquals((byte) ':', parser.subElemSep, "sub-element separator should be ':'");
    }

    @Test
    void testCreate_invalidISAHeader_throwsInvalidISASegmentException() {
        // Only the segment ID differs from VALID_ISA, yet create must reject the header straight
        // away.
        assertThrows(InvalidISASegmentException.class, () -> EDIParser.create(asStream(INVALID_ISA)));
    }

    @Test
    void testReadSegment_firstSegmentIsISA() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            parser.readSegment();

            // The ISA header element itself is the first token of the "ISA*..." segment.
            assertEquals("ISA", parser.elements.get(0),
                    "first element of the first segment must be 'ISA'");
            // standard ISA segment has exactly 17 elements (segment ID + ISA01..ISA16)
            assertEquals(17, parser.elements.size(),
                    "ISA segment must have 17 elements");
        }
    }

    @Test
    void testReadSegment_secondSegmentIsGS() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            parser.readSegment(); // ISA
            parser.readSegment(); // GS

            assertEquals("GS", parser.elements.get(0),
                    "first element of the second segment must be 'GS'");
        }
    }

    @Test
    void testSegmentsIterator_iteratesAllSegments() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            List<List<String>> segments = new ArrayList<>();
            for (List<String> elements : parser.segments()) {
                segments.add(elements);
            }

            // A null error means the iteration ended at the end of input, not because a read
            // failed.
            assertNull(parser.getErr(), "no error should be set after normal iteration");
            assertFalse(segments.isEmpty(), "must have iterated at least one segment");
            assertEquals("ISA", segments.get(0).get(0), "first segment must be ISA");
            assertEquals("GS", segments.get(1).get(0), "second segment must be GS");
        }
    }

    @Test
    void testHasSubsAndSubs_afterReadISA() throws IOException {
        EDIParser parser = EDIParser.create(asStream(VALID_ISA));
        // On the in-memory header, one read consumes the ISA segment up to the first '~'.
        parser.readSegment();

        // ISA element index 16 is ":" (last element), the sub-element separator itself.
        assertTrue(parser.hasSubs(16),
                "element 16 of ISA should contain sub-elements");

        List<String> subs = parser.getSubs(16);
        assertNotNull(subs);
        assertEquals(2, subs.size(),
                "splitting ':' by ':' should yield 2 sub-elements");

        assertFalse(parser.hasSubs(0),
                "element 0 (ISA) should not contain sub-elements");
        // For an element with no separator in it, getSubs returns null rather than an empty list.
        assertNull(parser.getSubs(0),
                "getSubs should return null for an element with no sub-elements");
    }
}
