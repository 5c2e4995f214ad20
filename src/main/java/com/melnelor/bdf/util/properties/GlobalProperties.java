/*
 * Reads application.properties from the classpath once, when the class is first used, and answers
 * every lookup from that snapshot.
 */
package com.melnelor.bdf.util.properties;

import java.io.InputStream;
import java.util.Properties;

/**
 * 全局配置：classpath 下的 application.properties
 */
public class GlobalProperties {

    private static final Properties PROPERTIES = new Properties();

    static {
        // A missing file leaves the properties empty. A read failure becomes
        // ExceptionInInitializerError, and any later use of the class then fails.
        try (InputStream in = GlobalProperties.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * 没有配置时返回 null
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }
}
