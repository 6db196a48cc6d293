/*
 * Picks a per-user data path from the OS name and environment, creates it, and returns it even
 * when creation fails.
 */
package com.lorrenex.edivalx.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * The per-user data folder of the program: %APPDATA%\&lt;appName&gt; on Windows, ~/.&lt;appName&gt;
 * elsewhere. Created when missing.
 */
@Slf4j
public class UserDirectory {

    public static Path getAppDataDirectory(String appName) {
        final String appData = System.getenv("APPDATA");
        // The Windows form needs APPDATA to be set too; otherwise, even on Windows, a dot-prefixed
        // folder under user.home is used, e.g. /home/u and appName x give /home/u/.x.
        final Path dir = System.getProperty("os.name", "").toLowerCase().startsWith("windows") && appData != null
                ? Paths.get(appData, appName)
                : Paths.get(System.getProperty("user.home"), "." + appName);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Cannot create data folder {}: {}", dir, e.getMessage());
        }
        return dir;
    }
}
