/*
 * Loads app.properties from the classpath once, overlays JVM system properties, and hands every
 * caller the same shared Properties object.
 */
package com.elnovik.util;

import java.io.IOException;
import java.util.Properties;

public class AppProperties {
    
    private static final AppProperties instance = new AppProperties();
    private final Properties props = new Properties();
    
    private AppProperties(){
        try {
            props.load(getClass().getResourceAsStream("/app.properties")); 
            // Runs after the file load, so a system property with the same key replaces the file's
            // value.
            props.putAll(System.getProperties());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static Properties getProperties(){
        return instance.props;
    }
}
