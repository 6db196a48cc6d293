package com.lorrenex.edivalx.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecentFilesConfig {

    private static final String CONFIG_FILE = "recent_files.properties";
    public static final int MAX_RECENT = 20;
    private static final String KEY_RECENT_FILES = "recent.files.list";

    private final Properties properties;
    final File configFile;

    /** Production: stores config in the application data directory. */
    public RecentFilesConfig() {
        this(createForAppName("edivalx"));
    }

    /** Visible for testing: stores config in the specified directory. */
    RecentFilesConfig(File configDir) {
        this.configFile = new File(configDir, CONFIG_FILE);
        this.properties  = new Properties();
        loadFromFile();
    }

    /** Creates an instance backed by the given directory (for testing). */
    public static RecentFilesConfig forTest(File appDir) {
        try {
            Files.createDirectories(appDir.toPath());
        } catch (IOException ignored) {}
        return new RecentFilesConfig(appDir);
    }

    // -------------------------------------------------------------------------

    static File createForAppName(String appName) {
        return UserDirectory.getAppDataDirectory(appName).toFile();
    }

    private void loadFromFile() {
        // A missing file leaves the list empty. A load failure is only logged, and whatever was
        // read before the error is kept.
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            } catch (IOException e) {
                log.error("Failed to load recent files config: {}", e.getMessage());
            }
        }
    }

    /** Returns the current list of recent file paths (absolute), most-recent first. */
    public List<String> load() {
        // Reads the in-memory copy loaded at construction; later changes to the file on disk are
        // not seen.
        final String rawFiles = properties.getProperty(KEY_RECENT_FILES, "");
        if (rawFiles.isEmpty()) {
            return new ArrayList<>();
        }
        // Entries are split on every comma and trimmed, and blank pieces are dropped. Any comma
        // inside a saved path therefore produces separate entries.
        final String[] split = rawFiles.split(",");
        final List<String> result = new ArrayList<>(split.length);
        for (final String s : split) {
            final String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Adds or re-promotes a file to the top of the recent list.
     * The updated list is persisted to disk.
     */
    public void addFile(String absolutePath, List<String> current) {
        List<String> updated = new ArrayList<>(current);
        // remove(Object) drops only the first exact string match, so paths differing in case or
        // normalization stay as separate entries.
        updated.remove(absolutePath);       // remove duplicate/older entry
        updated.add(0, absolutePath);       // prepend as most recent
        // Example: 20 entries plus a new path gives 21, and the oldest is dropped. Re-promoting an
        // existing path keeps the size unchanged.
        if (updated.size() > MAX_RECENT) {  // trim to cap
            updated = updated.subList(0, MAX_RECENT);
        }
        save(updated);
    }

    /** Persists the given list to disk. */
    public void save(List<String> files) {
        final String joined = String.join(",", files);
        properties.setProperty(KEY_RECENT_FILES, joined);
        writeFile(joined);
    }

    private void writeFile(String val) {
        // Rewrites the entire file from all properties. On IO failure the in-memory list is still
        // updated.
        try (OutputStream out = new FileOutputStream(configFile)) {
            properties.store(out, "Recently processed EDI files");
        } catch (IOException e) {
            log.error("Failed to save recent files config: {}", e.getMessage());
        }
    }

}
