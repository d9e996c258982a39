/*
 * Loads the build.prop file under Environment.getRootDirectory() into a Properties object once, in
 * the private constructor, and answers lookups from that snapshot; each newInstance reads the file
 * again.
 */
package com.privenex.automaticscroll.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties, read from the system's build.prop file.
 */
public class BuildProperties {

    private final Properties mProperties = new Properties();

    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            mProperties.load(in);
        } finally {
            // Closing in finally releases the file even when load throws; the IOException then
            // reaches the caller of newInstance.
            in.close();
        }
    }

    /** @throws IOException when the build properties cannot be read */
    public static BuildProperties newInstance() throws IOException {
        return new BuildProperties();
    }

    /** The property's value, or defaultValue when it is absent. */
    public String getProperty(String key, String defaultValue) {
        return mProperties.getProperty(key, defaultValue);
    }
}
