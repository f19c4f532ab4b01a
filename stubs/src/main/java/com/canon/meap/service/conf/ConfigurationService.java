// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.conf;

import java.nio.file.Path;

/**
 * The printer's store for application settings, kept in a file so that they outlive a restart.
 */
public class ConfigurationService {
    private final Path file;

    public ConfigurationService(Path file) {
        this.file = file;
    }

    public Configuration getApplicationConfiguration(String name) {
        return new Configuration(file);
    }
}
