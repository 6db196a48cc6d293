/*
 * Reads a classpath resource, found through this class's class loader, into a Properties object
 * and closes the stream afterwards.
 */
package com.lorrenex.edivalx.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads a properties resource from the classpath; a missing resource gives empty Properties.
 */
@Slf4j
public class ConfigLoader {

    public static Properties loadProperties(String resourceName) {
        final Properties props = new Properties();
        try (InputStream is = ConfigLoader.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (is != null) {
                props.load(is);
            }
        } catch (IOException e) {
            // Read failures are only logged, so callers get a Properties object either way and
            // cannot tell a failed read from an absent resource.
            log.error("Failed to load {}: {}", resourceName, e.getMessage());
        }
        return props;
    }
}
