package com.lorrenex.edivalx.ediparser;

import java.io.IOException;

/**
 * Thrown when the input does not start with a 106-byte ISA segment.
 */
public class InvalidISASegmentException extends IOException {

    /**
     * An IOException subtype, so callers of create and openFile handle it with other read errors.
     */
    public InvalidISASegmentException(String message) {
        super(message);
    }
}
