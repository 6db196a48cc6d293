/*
 * Eagerly created singleton that exposes merged key-value settings read through ConfigLoader; get
 * returns null for any key neither file defines.
 */
package com.lorrenex.edivalx.config;

import java.util.Properties;

public class AppProperties {

    private static AppProperties instance = new AppProperties();
    private Properties props = ConfigLoader.loadProperties("application.properties");

    private AppProperties() {
        // Field initializers run first, so these entries overwrite same-key application values.
        props.putAll(ConfigLoader.loadProperties("build-info.properties"));
    }

    public static AppProperties getInstance() {
        return instance;
    }

    public String get(String key){
        return props.getProperty(key);
    }

}
