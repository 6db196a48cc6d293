package com.lorrenex.edivalx.ediparser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Reads an X12 interchange segment by segment. The separators are taken from the fixed-width
 * 106-byte ISA header: element separator at byte 3, sub-element separator at byte 104 and segment
 * terminator at byte 105.
 */
public class EDIParser implements AutoCloseable {

    private static final int ISA_LENGTH = 106;

    /**
     * Raw separator bytes; they are turned into chars with & 0xff so that bytes above 127 match
     * the ISO-8859-1 text.
     */
    public byte elemSep;
    public byte subElemSep;
    public byte segmSep;

    /** Text of the last segment read, without its terminator. */
    public String segment;
    /** Elements of the last segment read; element 0 is the segment ID. */
    public List<String> elements;

    private final InputStream in;
    private IOException err;

    private EDIParser(InputStream in) {
        this.in = in;
    }

    public static EDIParser openFile(String path) throws IOException {
        // Closed here only when the header check fails; otherwise the parser owns the stream and
        // close() releases it.
        InputStream is = new FileInputStream(path);
        try {
            return create(is);
        } catch (IOException e) {
            is.close();
            throw e;
        }
    }

    public static EDIParser create(InputStream is) throws IOException {
        byte[] isa = is.readNBytes(ISA_LENGTH);
        if (isa.length < ISA_LENGTH || isa[0] != 'I' || isa[1] != 'S' || isa[2] != 'A') {
            throw new InvalidISASegmentException("Input does not start with a complete ISA segment");
        }
        // The header is put back in front of the stream so the first readSegment returns the ISA.
        EDIParser parser = new EDIParser(new BufferedInputStream(
                new SequenceInputStream(new ByteArrayInputStream(isa), is)));
        parser.elemSep = isa[3];
        parser.subElemSep = isa[104];
        parser.segmSep = isa[105];
        return parser;
    }

    /**
     * Reads the next segment into {@link #segment} and {@link #elements}.
     *
     * @throws EOFException at the end of input
     * @throws IOException  when the input ends inside a segment
     */
    public void readSegment() throws IOException {
        // Bytes are read one at a time; the BufferedInputStream keeps each read from reaching the
        // source.
        int b = in.read();
        // Line breaks and blanks between segments are not part of any segment.
        while (b == '\r' || b == '\n' || b == ' ' || b == '\t') {
            b = in.read();
        }
        if (b == -1) {
            throw new EOFException();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Only whitespace before a segment is skipped; line breaks inside one are kept. The
        // terminator is consumed and dropped.
        while (b != segmSep) {
            if (b == -1) {
                throw new IOException("Truncated segment: " + buf.toString(StandardCharsets.ISO_8859_1));
            }
            buf.write(b);
            b = in.read();
        }
        segment = buf.toString(StandardCharsets.ISO_8859_1);
        elements = split(segment, elemSep);
    }

    public boolean hasSubs(int i) {
        // Requires a prior readSegment; an index past the last element counts as having no
        // sub-elements.
        return i < elements.size() && elements.get(i).indexOf((char) (subElemSep & 0xff)) >= 0;
    }

    /** Parts of element i split on the sub-element separator, or null when it has none. */
    public List<String> getSubs(int i) {
        return hasSubs(i) ? split(elements.get(i), subElemSep) : null;
    }

    /** The element lists of the remaining segments; a read error ends the iteration (see getErr). */
    public Iterable<List<String>> segments() {
        // Every iterator shares the one stream, so a second iteration continues where the first
        // stopped.
        return () -> new Iterator<>() {
            private List<String> next;

            @Override
            public boolean hasNext() {
                // hasNext reads ahead and caches one segment, so repeated calls skip nothing. Once
                // err is set, no more reads happen.
                if (next == null && err == null) {
                    try {
                        readSegment();
                        next = elements;
                    } catch (EOFException e) {
                        // normal end of input
                    } catch (IOException e) {
                        err = e;
                    }
                }
                return next != null;
            }

            @Override
            public List<String> next() {
                if (!hasNext()) throw new NoSuchElementException();
                List<String> result = next;
                next = null;
                return result;
            }
        };
    }

    /** The read error that ended segments(), or null after a normal end. */
    public IOException getErr() {
        return err;
    }

    @Override
    public void close() throws IOException {
        // Also closes the stream passed to create or opened by openFile.
        in.close();
    }

    private static List<String> split(String text, byte sep) {
        // Pattern.quote is needed because separators such as '*' or '|' are regex metacharacters.
        // Limit -1 keeps trailing empties, e.g. "REF*EI*" gives [REF, EI, ""].
        return Arrays.asList(text.split(Pattern.quote(String.valueOf((char) (sep & 0xff))), -1));
    }
}
