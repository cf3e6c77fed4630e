package com.jalvifen.disto.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import picocli.CommandLine;

/** Reads the version from the {@code disto.properties} resource. */
public final class VersionProvider implements CommandLine.IVersionProvider {

    /**
     * Read once when the class initialises. Later changes to the resource are not seen.
     */
    private static final String VERSION = readVersion();

    /** The version string alone. */
    public static String version() {
        return VERSION;
    }

    /** The single line printed for {@code --version}: {@code "disto <version>"}. */
    public static String versionLine() {
        return "disto " + VERSION;
    }

    private static String readVersion() {
        try (InputStream in = VersionProvider.class.getResourceAsStream("/disto.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                String version = props.getProperty("version");
                // Blank values fall back to the default too.
                if (version != null && !version.isBlank() && !version.startsWith("${")) {
                    return version;
                }
            }
        } catch (IOException ignored) {
            // fall through to the safe default
        }
        // No usable version in the resource, e.g. a missing file or an unfiltered placeholder.
        return "0.0.0-dev";
    }

    @Override
    public String[] getVersion() {
        // picocli prints one line per element, so this yields the single version line.
        return new String[]{versionLine()};
    }

}
