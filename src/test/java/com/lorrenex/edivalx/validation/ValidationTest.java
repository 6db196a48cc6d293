package com.lorrenex.edivalx.validation;

import com.lorrenex.edivalx.config.UserDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ValidationTest {

    private static final Logger log = LoggerFactory.getLogger(ValidationTest.class);

    // Test case file name -> expected number of validation errors
    private static final Map<String, Integer> TEST_CASES = Map.ofEntries(

            Map.entry("837P_clean.txt", 0),
            // DMG03 not a code (ED), N401 empty (EM), SE01 22 for 21 segments (EE)
            Map.entry("837P_errors.txt", 3),
            // XYZ undefined (SL), DMG twice (SR), SV1 missing before DTP (SM)
            Map.entry("837P_structure.txt", 3),
            // GE02 not GS06 (EE), IEA01 2 for 1 group (EE)
            Map.entry("837P_envelope.txt", 2)
    );

    @BeforeAll
    static void ensureDatabase() throws IOException {
        Path appDataDir = UserDirectory.getAppDataDirectory("edivalx");
        Path target = appDataDir.resolve("edistddb.mv.db");
        try (InputStream src = ValidationTest.class.getResourceAsStream("/edistddb.mv.db")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so this check fails setup with a clear message instead of a NullPointerException in
            // Files.copy.
            if (src == null) {
                throw new IllegalStateException("Bundled database /edistddb.mv.db not found on classpath");
            }
            // REPLACE_EXISTING overwrites any database already in the app data directory, so every
            // run starts from the bundled copy instead of one changed by an earlier run.
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("Database initialised at {}", target);
    }

    /** Helper that resolves a test case file name to its file path in the test resources. */
    private String testCasePath(String file) {
        URL resource = getClass().getClassLoader().getResource("test_cases/" + file);
        if (resource == null) {
            throw new IllegalStateException("test_cases/" + file + " not found in test resources");
        }
        // Through the URI, so a resource path holding spaces or other escaped characters comes
        // back as a plain file path rather than with percent escapes.
        return Path.of(URI.create(resource.toString())).toString();
    }

    /** A small Notifier that stores the last critical error it receives. */
    private static final class CapturingNotifier extends NoopNotifier {
        Exception criticalError;

        @Override
        public void onCriticalError(String file, Exception ex) {
            criticalError = ex;
        }
    }

    /** Validates every test case file and checks its error count. */
    @Test
    void eachTestCaseGivesItsExpectedErrorCount() {
        // Map.ofEntries gives no fixed iteration order, so the order in which cases run and log
        // can differ between runs.
        for (Map.Entry<String, Integer> entry : TEST_CASES.entrySet()) {
            // A new Validation per file keeps the items from one case out of the next, since
            // getItems is read after each run.
            Validation validation = new Validation();
            String   file           = entry.getKey();
            int      expectedErrors = entry.getValue();
            String   fullPath       = testCasePath(file);

            // A fresh notifier per file means a critical error from an earlier case can never be
            // reported for this one.
            CapturingNotifier notifier = new CapturingNotifier();
            int result = validation.executeFile(fullPath, notifier);

            // A result of -1 marks a critical error rather than an error count, so it must be
            // caught before the count comparison.
            if (result == -1) {
                String reason = (notifier.criticalError != null)
                        ? notifier.criticalError.getMessage()
                        : "unknown critical error";
                Assertions.fail("File: " + file + " – critical error: " + reason);
            }
            // Log error details when the count differs from the expected one
            if (result != expectedErrors) {
                for (ReportItem item : validation.getItems()) {
                    log.error("{}, Error: {}, Segment: {}",
                            item.segmId, item.msg, item.segmText);
                }
            }
            log.info("Validation finished for '{}'. Got errors: {}, expected errors: {}", file, result, expectedErrors);
            // The loop stops at the first mismatch, so later cases go unchecked in that run.
            Assertions.assertEquals(expectedErrors, result,
                    "File: " + file + " – expected " + expectedErrors + " errors but got " + result);
        }
    }
}
