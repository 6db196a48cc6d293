/*
 * Checks that LicenseService.applyToken refuses five kinds of bad token with exact messages, and
 * that each refusal leaves no Pro license and no license info. The singleton is initialized once
 * with its own UserSettings, and then every case runs in order against that same instance. Because
 * of that, the checks after each refusal also show that earlier refusals left nothing behind.
 */
package com.lorrenex.edivalx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * applyToken's refusals. Each token is an unsigned JWT-shaped string built here that fails one
 * check; none of them grants anything.
 */
class LicenseServiceTest {

    /**
     * Builds three dot-separated parts, with the payload's UTF-8 bytes in URL-safe Base64 without
     * padding in the middle; the outer parts never change, so only the payload differs between
     * cases.
     */
    private static String token(String payload) {
        return "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".x";
    }

    @Test
    void applyTokenRefusesMalformedOtherAppExpiredAndNotPro() {
        LicenseService service = LicenseService.getInstance();
        // Loads the expected app name "edivalx" from build-info.properties; no token is stored.
        service.initialize(new UserSettings("edivalx-test-license", "license-service.properties"));

        // Each row is {token, expected message}; the expiry row takes its date text from
        // LicenseInfo.expiresFormatted, so it matches the service's own formatting.
        String[][] cases = {
            {"not-a-token", "Token is invalid or malformed."},
            {token("{\"application\":\"edivalx\",\"license\":\"basic\"}"), "Token is invalid or malformed."},
            {token("{\"application\":\"other-app\",\"license\":\"basic\",\"expires\":4102444800}"),
                "Token is for application \"other-app\", but this application is \"edivalx\"."},
            {token("{\"application\":\"edivalx\",\"license\":\"basic\",\"expires\":1000000000}"),
                "License token expired on " + new LicenseService.LicenseInfo("edivalx", "basic", 1000000000L).expiresFormatted + "."},
            {token("{\"application\":\"edivalx\",\"license\":\"basic\",\"expires\":4102444800}"),
                "Token does not grant a Pro license (type: \"basic\")."},
        };
        for (String[] c : cases) {
            LicenseService.TokenValidationResult result = service.applyToken(c[0]);
            // The expected message doubles as the failure label, so a failing assertion names its
            // case.
            assertFalse(result.valid, c[1]);
            assertEquals(c[1], result.message);
            assertFalse(service.isProLicense());
            assertNull(service.getLicenseInfo());
        }
    }
}
