/*
 * Wraps a UserSettings store with typed getters and setters for acknowledgment output options.
 * Booleans are stored as "true"/"false" strings, and a default is supplied when a key is absent.
 * Substitution rules are kept as a count key plus one serialized string per index; the two static
 * methods read and rewrite that layout.
 */
package com.lorrenex.edivalx.ack;

import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.config.UserSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Reads and writes acknowledgment output settings via {@link UserSettings}.
 * All keys use the prefix {@code ack.}.
 */
public class AckSettings {

    public static final String KEY_OUTPUT_PATH     = "ack.output.path";
    public static final String KEY_FILENAME_FORMAT = "ack.filename.format";
    public static final String KEY_WRITE_AK2       = "ack.write.ak2";
    public static final String KEY_USE_CRLF        = "ack.use.crlf";
    /** Number of stored substitution rules; each rule is stored under {@link #KEY_SUBST_PREFIX} plus its index. */
    public static final String KEY_SUBST_COUNT     = "ack.subst.count";
    public static final String KEY_SUBST_PREFIX    = "ack.subst.";

    public static final String DEFAULT_FILENAME_FORMAT = "{base}_{date}_{type}.edi";

    @Getter
    private final UserSettings userSettings;

    public AckSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public static String defaultOutputPath() {
        // By default, files go to an "ack" folder inside the "edivalx" application data directory.
        return UserDirectory.getAppDataDirectory("edivalx").resolve("ack").toString();
    }

    public String getOutputPath() {
        return userSettings.get(KEY_OUTPUT_PATH, defaultOutputPath());
    }

    public void setOutputPath(String path) {
        userSettings.set(KEY_OUTPUT_PATH, path);
    }

    public String getFilenameFormat() {
        return userSettings.get(KEY_FILENAME_FORMAT, DEFAULT_FILENAME_FORMAT);
    }

    public void setFilenameFormat(String format) {
        userSettings.set(KEY_FILENAME_FORMAT, format);
    }

    public boolean isWriteAK2() {
        // parseBoolean reads any value other than "true" (ignoring case) as false. AK2 defaults to
        // on when the key is missing, and CRLF defaults to off.
        return Boolean.parseBoolean(userSettings.get(KEY_WRITE_AK2, "true"));
    }

    public void setWriteAK2(boolean value) {
        userSettings.set(KEY_WRITE_AK2, String.valueOf(value));
    }

    public boolean isUseCRLF() {
        return Boolean.parseBoolean(userSettings.get(KEY_USE_CRLF, "false"));
    }

    public void setUseCRLF(boolean value) {
        userSettings.set(KEY_USE_CRLF, String.valueOf(value));
    }

    /** Loads envelope substitution rules from the persisted store. */
    public static List<EnvelopeSubstitution> loadSubstitutions(UserSettings settings) {
        List<EnvelopeSubstitution> result = new ArrayList<>();
        // A null store yields an empty list, so the producer then applies no substitutions.
        if (settings == null) return result;
        int count = 0;
        try {
            // An unparsable count is treated as 0, and a negative one loops zero times; either way
            // no rules load.
            count = Integer.parseInt(settings.get(KEY_SUBST_COUNT, "0"));
        } catch (NumberFormatException ignored) {}
        for (int i = 0; i < count; i++) {
            String raw = settings.get(KEY_SUBST_PREFIX + i, "");
            EnvelopeSubstitution rule = EnvelopeSubstitution.deserialize(raw);
            // Blank or malformed entries are dropped, so the list can be shorter than the stored
            // count.
            if (rule != null) result.add(rule);
        }
        return result;
    }

    /** Persists the full substitution list, overwriting any previous entries. */
    public static void saveSubstitutions(UserSettings settings, List<EnvelopeSubstitution> rules) {
        if (settings == null) return;
        // Remove old entries first
        int oldCount = 0;
        try { oldCount = Integer.parseInt(settings.get(KEY_SUBST_COUNT, "0")); } catch (NumberFormatException ignored) {}
        // Old keys are removed first so a shrinking list leaves none behind. For example, going
        // from 5 rules to 2 removes subst.0 to subst.4, then writes only 0 and 1.
        for (int i = 0; i < oldCount; i++) settings.remove(KEY_SUBST_PREFIX + i);
        // Write new entries
        settings.set(KEY_SUBST_COUNT, String.valueOf(rules.size()));
        for (int i = 0; i < rules.size(); i++) {
            // Indices are rewritten densely from 0, matching the loop in loadSubstitutions.
            settings.set(KEY_SUBST_PREFIX + i, rules.get(i).serialize());
        }
    }
}
