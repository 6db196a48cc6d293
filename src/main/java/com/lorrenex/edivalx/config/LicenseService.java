package com.lorrenex.edivalx.config;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Manages the application licence state.
 *
 * <p>A JWT token stored in user settings determines whether the
 * application runs in <em>Pro</em> mode or falls back to a limited
 * <em>Basic</em> tier.  The token is validated – the app name must match
 * {@code app.name} from {@code build-info.properties}, the licence type
 * must be {@code "pro"}, and the expiry date must be in the future.
 *
 * <p>Sample valid payload (before signing):
 * <pre>
 * {
 *     "application": "edivalx",
 *     "email": [optional] "user@example.com",
 *     "license": "pro",
 *     "expires": 1762048509
 * }
 * </pre>
 */
@Slf4j
public class LicenseService {

    /** Key stored in {@link UserSettings}. */
    public static final String JWT_TOKEN_KEY = "jwt.token";

    private static final DateTimeFormatter US_DATE_FORMAT =
            DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static LicenseService instance;

    // ── instance state ──────────────────────────────────────────────
    private String appName = "";
    /**
     * applyToken and clear always set these together, so proLicense is true exactly when
     * licenseInfo is non-null.
     */
    private boolean proLicense = false;
    private LicenseInfo licenseInfo = null;

    // ── inner types ─────────────────────────────────────────────────

    /**
     * Decoded (but not yet validated) licence payload.
     */
    public static final class LicenseInfo {
        public final String application;
        public final String license;
        public final String email;
        public final long   expires;          // epoch seconds
        public final String expiresFormatted; // MM/dd/yyyy

        public LicenseInfo(String application, String license, long expires) {
            this(application, "", license, expires);
        }

        /**
         * email must be non-null because isEmpty() is called on it. decodeToken substitutes ""
         * when the field is absent.
         */
        public LicenseInfo(String application, String email, String license, long expires) {
            this.application      = application;
            this.email            = email.isEmpty() ? "" : email;
            this.license          = license;
            this.expires          = expires;
            // Formatted in the system default zone, so the displayed date can differ by a day
            // between machines. The stored epoch value does not.
            final LocalDateTime dt = LocalDateTime.ofInstant(
                    Instant.ofEpochSecond(expires), ZoneId.systemDefault());
            this.expiresFormatted = dt.format(US_DATE_FORMAT);
        }
    }

    /**
     * Result of applying / validating a token.
     */
    public static final class TokenValidationResult {
        public final boolean valid;
        public final String  message;

        /**
         * Built only via ok(), which carries an empty message, or via error().
         */
        private TokenValidationResult(boolean valid, String message) {
            this.valid   = valid;
            this.message = message;
        }

        static TokenValidationResult ok() {
            return new TokenValidationResult(true, "");
        }

        static TokenValidationResult error(String message) {
            return new TokenValidationResult(false, message);
        }
    }

    // ── construction ────────────────────────────────────────────────

    private LicenseService() { }

    public static LicenseService getInstance() {
        if (instance == null) {
            instance = new LicenseService();
        }
        return instance;
    }

    /**
     * Must be called once – after {@code UserSettings} is ready.
     * Loads the expected {@code app.name} and tries to activate a stored token.
     */
    public void initialize(UserSettings userSettings) {
        // Read directly from build-info.properties, so an app.name in application.properties has
        // no effect here.
        final Properties buildInfo = ConfigLoader.loadProperties("build-info.properties");
        appName = buildInfo.getProperty("app.name", "").trim();
        log.info("License service initialized, expected app name: '{}'", appName);

        // A blank stored token leaves the current state unchanged and only logs Basic mode.
        final String token = userSettings.get(JWT_TOKEN_KEY, "").trim();
        if (token.isEmpty()) {
            log.info("No license token found — running in Basic mode");
            return;
        }
        final TokenValidationResult result = applyToken(token);
        if (!result.valid) {
            log.warn("Saved license token is not valid: {}", result.message);
        }
    }

    // ── public API ──────────────────────────────────────────────────

    /**
     * Validates {@code token} against the current app name.
     * If valid, stores the licence info internally.
     */
    public TokenValidationResult applyToken(String token) {
        final Optional<LicenseInfo> opt = decodeToken(token);
        // Every rejection path clears both fields, so applying a bad token revokes a previously
        // active licence.
        if (opt.isEmpty()) {
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error("Token is invalid or malformed.");
        }
        final LicenseInfo li = opt.get();

        // An empty appName skips this check entirely. That happens before initialize or when
        // build-info has no app.name. Names are compared ignoring case.
        if (!appName.isEmpty() && !appName.equalsIgnoreCase(li.application)) {
            log.warn("App name mismatch: expected '{}', token contains '{}'",
                    appName, li.application);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token is for application \""
                            + li.application + "\", but this application is \""
                            + appName + "\".");
        }

        final long now = Instant.now().getEpochSecond();
        // Compared in epoch seconds, so the time zone plays no part. A token expiring in the
        // current second is still accepted.
        if (li.expires < now) {
            log.warn("License token expired on {}", li.expiresFormatted);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "License token expired on " + li.expiresFormatted + ".");
        }

        // Checks run in order: name, expiry, type. Only the first failing check's message is
        // returned.
        if (!"pro".equalsIgnoreCase(li.license)) {
            log.warn("License type is not pro: {}", li.license);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token does not grant a Pro license (type: \""
                            + li.license + "\").");
        }

        proLicense  = true;
        licenseInfo = li;
        log.info("Pro license active, expires {}", li.expiresFormatted);
        return TokenValidationResult.ok();
    }

    /**
     * Decodes the JWT payload <em>without</em> verifying the signature.
     */
    public Optional<LicenseInfo> decodeToken(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        // split drops trailing empty strings, so "a.b." yields two parts and is rejected just like
        // a token without a third segment.
        final String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return Optional.empty();
        }
        try {
            // JWT uses URL-safe base64 without padding
            final byte[] payloadBytes =
                    Base64.getUrlDecoder().decode(padBase64(parts[1]));
            final String payload = new String(payloadBytes, StandardCharsets.UTF_8);

            log.debug("JWT payload: {}", payload);

            final String application = extractString(payload, "application");
            final String license     = extractString(payload, "license");
            final long   expires     = extractLong(payload, "expires");

            // extractLong returns 0 when "expires" is absent, so a payload whose expiry is
            // literally 0 is also rejected as missing a field.
            if (application == null || license == null || expires == 0) {
                log.warn("JWT payload missing required fields: {}", payload);
                return Optional.empty();
            }

            String email = extractString(payload, "email");
            if(email==null){
                email = "";
            }

            return Optional.of(new LicenseInfo(application, email, license, expires));
        } catch (Exception e) {
            log.warn("Failed to decode JWT token: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /** Removes any active licence. */
    public void clear() {
        proLicense  = false;
        licenseInfo = null;
    }

    public boolean isProLicense() {
        return proLicense;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    // ── helpers (no extra dependencies) ─────────────────────────────

    /** JWT base64url segments may omit padding; Java's decoder typically requires it. */
    private static String padBase64(String s) {
        final int rem = s.length() % 4;
        // Example: a 6-char segment gives rem 2, so "==" is appended. rem 1 cannot be valid
        // base64; the decoder throws and decodeToken returns empty.
        return rem == 0 ? s : s + "=".repeat(4 - rem);
    }

    /** Minimal JSON string-value extractor – avoids a full JSON dependency. */
    private static String extractString(String json, String key) {
        final Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
        final Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Minimal JSON numeric-value extractor – avoids a full JSON dependency. */
    private static long extractLong(String json, String key) {
        final Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)");
        final Matcher m = p.matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

}
