/*
 * Shows two ways to walk every segment of sample.edi with EDIParser and log the results. The first
 * calls readSegment in a loop, stops when EOFException is thrown, and checks each element with
 * hasSubs and getSubs. The second uses the segments() iterable, which does not throw during the
 * loop; any stored error is checked through getErr afterwards.
 */
package com.lorrenex.edivalx.ediparser;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EDIParserUsageExampleTest {

    private static final Logger log = LoggerFactory.getLogger(EDIParserUsageExampleTest.class);

    private String sampleEdiPath() {
        URL resource = getClass().getClassLoader().getResource("testdata/sample.edi");
        // Failing here with the resource name gives a clearer error than the null pointer that
        // toString would raise.
        if (resource == null) {
            throw new IllegalStateException("testdata/sample.edi not found");
        }
        return Path.of(URI.create(resource.toString())).toString();
    }

    @Test
    void exampleEDIParser_readSegmentLoop() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            while (true) {
                try {
                    // The end of input is signalled by EOFException, not by a return value, so
                    // catching it is the only way this loop stops.
                    parser.readSegment();
                } catch (EOFException e) {
                    break;
                }

                log.info("Segment: {}, Elements: {}", parser.segment, parser.elements);
                for (int i = 0; i < parser.elements.size(); i++) {
                    if (parser.hasSubs(i)) {
                        log.info("  Element {} has sub-elements: {}", i, parser.getSubs(i));
                    }
                }
            }
        }
    }

    @Test
    void exampleEDIParser_segmentsIterable() throws IOException {
        try (EDIParser parser = EDIParser.openFile(sampleEdiPath())) {
            for (List<String> elements : parser.segments()) {
                log.info("Elements: {}", elements);
            }
            // Because the iteration swallows read errors, this check and the rethrow are what make
            // a failed read fail the test. The rethrow compiles because getErr's type fits the
            // method's IOException clause.
            if (parser.getErr() != null) {
                throw parser.getErr();
            }
        }
    }
}
