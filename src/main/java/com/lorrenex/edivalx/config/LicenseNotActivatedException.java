/*
 * Unchecked exception carrying a message and optional cause, so throwers need no throws clause.
 */
package com.lorrenex.edivalx.config;

public class LicenseNotActivatedException extends RuntimeException {

    public LicenseNotActivatedException(String message) {
        super(message);
    }

    public LicenseNotActivatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
