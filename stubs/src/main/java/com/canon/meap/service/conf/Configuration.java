// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * An application's settings, stored as a properties file.
 */
public class Configuration {
    private final Path file;

    Configuration(Path file) {
        this.file = file;
    }

    /**
     * Null while nothing is stored.
     */
    public Map getProperties() {
        if (!Files.exists(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(file)) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new HashMap<Object, Object>(properties);
    }

    public void setProperties(Map map) throws OutOfSpaceException {
        Properties properties = new Properties();
        properties.putAll(map);
        try (OutputStream outputStream = Files.newOutputStream(file)) {
            properties.store(outputStream, null);
        } catch (IOException e) {
            throw new OutOfSpaceException("Could not store the settings in " + file, e);
        }
    }
}
