package com.jalvifen.disto.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes {@link LensProfile}s as JSON files at arbitrary paths.
 */
public final class ProfileIo {

    /**
     * One shared instance serves every call. Nulls are serialized, so fields that are null still
     * appear in saved files, pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    private ProfileIo() {
    }

    /**
     * Reads and validates a profile from a JSON file.
     * @param path file to read
     * @return the validated profile
     * @throws IOException if the file is unreadable, malformed, empty,
     *                     or not a valid profile
     */
    @SneakyThrows
    public static LensProfile load(Path path) {
        // try-with-resources closes the reader on every path, including when parsing or validation
        // throws.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            LensProfile profile;
            try {
                profile = GSON.fromJson(reader, LensProfile.class);
            } catch (JsonSyntaxException exception) {
                throw new IOException(
                        "Profile " + path + " is not valid JSON: " + exception.getMessage(),
                        exception);
            }
            // Gson returns null rather than throwing when the file holds no JSON value, for
            // example a zero-byte file.
            if (profile == null) {
                throw new IOException("Profile " + path + " is empty");
            }
            try {
                profile.validate();
            } catch (IllegalArgumentException exception) {
                throw new IOException(
                        "Profile " + path + ": " + exception.getMessage(),
                        exception);
            }
            return profile;
        }
    }

    /**
     * Validates a profile and writes it as pretty-printed JSON, creating the
     * parent directory if needed.
     * @param profile profile to persist
     * @param path    destination file
     * @throws IOException on I/O failure
     */
    @SneakyThrows
    public static void save(LensProfile profile, Path path) {
        // Validation runs before the directory is created or the file is opened, because opening
        // truncates it; an invalid profile never overwrites an existing file.
        profile.validate();
        Path parent = path.getParent();
        // A bare file name has no parent and is written relative to the working directory.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(profile, writer);
            writer.write('\n');
        }
    }

    /**
     * Serializes a profile to its pretty-printed JSON form without touching
     * the filesystem.
     * @param profile profile to serialize
     * @return pretty-printed JSON
     */
    public static String toJson(LensProfile profile) {
        return GSON.toJson(profile);
    }
}
