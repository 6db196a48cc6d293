package com.lorrenex.edivalx.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * User settings kept as a properties file in the program's data folder; loaded on construction
 * (created when missing), written by save().
 */
@Slf4j
public class UserSettings {

    private final Properties properties = new Properties();
    @Getter
    private final File configFile;

    /**
     * The file is read only here; later outside edits are not seen and are overwritten by the next
     * save().
     */
    public UserSettings(String appName, String fileName) {
        this.configFile = UserDirectory.getAppDataDirectory(appName).resolve(fileName).toFile();
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            } catch (IOException e) {
                log.error("Failed to load settings {}: {}", configFile, e.getMessage());
            }
        } else {
            // Written at once, so the settings export has a file to copy on a fresh install.
            save();
        }
    }

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        // Changes stay in memory until save(); a null key or value throws NullPointerException.
        properties.setProperty(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public void save() {
        // Rewrites the whole file each time; comments in the old file are not kept.
        try (OutputStream out = new FileOutputStream(configFile)) {
            properties.store(out, "User settings");
        } catch (IOException e) {
            log.error("Failed to save settings {}: {}", configFile, e.getMessage());
        }
    }
}
