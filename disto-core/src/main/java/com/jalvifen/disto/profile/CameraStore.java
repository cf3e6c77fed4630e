package com.jalvifen.disto.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The user camera database on disk: read it, parse it, and write it back.
 *
 * <p>Reading falls back to the cameras bundled in the jar when there is no user file. Writing only
 * ever touches the user file, and does so atomically where the file system allows (a temp file then
 * a rename); before replacing, callers may stash the existing file via {@link #moveToBackup()}.
 *
 * <p>Turning a name into a camera entry is {@link CameraDatabase}'s job.
 */
public final class CameraStore {

    /** Gson serialiser for the on-disk JSON, pretty-printed. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    /** A store backed by an explicit file. */
    public CameraStore(final Path file) {
        // The path is checked once here, so every later method can use it without a null test.
        this.file = Objects.requireNonNull(file, "file");
    }

    /**
     * A store backed by the default user file; see {@link #defaultPath()}.
     */
    public static CameraStore defaultStore() {
        return new CameraStore(defaultPath());
    }

    /**
     * The default location of the user camera database: {@code ~/.disto/cameras.json}.
     */
    public static Path defaultPath() {
        // This is resolved from the user.home system property on each call.
        return Path.of(System.getProperty("user.home"), ".disto", "cameras.json");
    }

    /** Where the user file lives. */
    public Path getFile() {
        return file;
    }

    /** The {@code .bak} sibling that {@link #moveToBackup()} moves the user file to. */
    public Path getBackupFile() {
        // For cameras.json this is cameras.json.bak in the same directory.
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    /** Whether a user camera database exists. */
    public boolean exists() {
        return Files.exists(file);
    }

    /**
     * The cameras: the bundled defaults when there is no user file; a bare-array user file merged
     * with the bundled defaults; otherwise the {@code cameras} list of the user file's object.
     */
    public List<CameraDatabase.Camera> loadCameras() {
        // With no user file, nothing is read from disk and the bundled list is returned unchanged.
        if (!Files.exists(file)) {
            return CameraDatabase.readBundled();
        }
        final JsonElement root = readJson(file);
        // Only a bare array is merged with the bundled defaults; an object document is read as is.
        if (root.isJsonArray()) {
            final List<CameraDatabase.Camera> user = CameraDatabase.parseCameras(root, file.toString());
            return mergeCameras(CameraDatabase.readBundled(), user);
        }
        return parseCameraList(root, file.toString());
    }

    /** The cameras of {@link #loadCameras()} as a database. */
    public CameraDatabase loadDatabase() {
        return CameraDatabase.of(loadCameras());
    }

    /**
     * Replaces the user file with the given camera list, creating its directory if needed.
     *
     * <p>Validates each camera first ({@link CameraDatabase.Camera#validate()}) and rejects a pair
     * listed twice, so a bad entry cannot reach the file. The write goes to a temp file in the same
     * directory, then a rename. Stashing the previous version first is {@link #moveToBackup()}'s
     * job, not this one's.
     *
     * @throws IllegalArgumentException if any camera fails validation or a pair is duplicated
     * @throws IOException              if the file cannot be written or renamed
     */
    @SneakyThrows
    public void saveCameras(final List<CameraDatabase.Camera> cameras, final String toolVersion) {
        // Every entry is checked before anything touches the disk, so a failure leaves the user
        // file as it was. Comparing only with earlier entries reports the later of two equal
        // cameras, once.
        for (int i = 0; i < cameras.size(); i++) {
            final CameraDatabase.Camera candidate = cameras.get(i);
            candidate.validate();
            for (int j = 0; j < i; j++) {
                if (cameras.get(j).isSameCamera(candidate)) {
                    throw new IllegalArgumentException(candidate.displayName() + " is listed twice");
                }
            }
        }
        final CameraFile out = new CameraFile();
        out.toolVersion = toolVersion;
        out.cameras = List.copyOf(cameras);
        // toAbsolutePath gives a bare name such as cameras.json a parent directory; getParent
        // alone would return null for it.
        final Path dir = file.toAbsolutePath().getParent();
        // createDirectories and the writes throw IOException, which @SneakyThrows passes on even
        // though the signature does not declare it.
        Files.createDirectories(dir);
        // The temp file sits in the target's own directory so the rename stays on one file system
        // and can be atomic.
        final Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(out, w);
                // This ends the file with a newline after the pretty-printed JSON.
                w.write('\n');
            }
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // The rename cannot be atomic here; a plain replace is still correct, just not crash-atomic.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failure
            // it removes the partial file so none is left beside the database.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Moves the existing user file to the {@link #getBackupFile() backup}, replacing any previous
     * one.
     *
     * @return {@code true} if a file was stashed, {@code false} if there was none to stash
     * @throws IOException if the move fails
     */
    public boolean moveToBackup() throws IOException {
        if (!Files.exists(file)) {
            return false;
        }
        // Only one backup generation is kept; an older .bak is overwritten.
        Files.move(file, getBackupFile(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Parses a camera-list JSON file — either the {@code {"cameras":[...]}} store or a bare array. */
    public static List<CameraDatabase.Camera> readCameras(final Path file) {
        final JsonElement root = readJson(file);
        return root.isJsonArray()
            ? CameraDatabase.parseCameras(root, file.toString())
            : parseCameraList(root, file.toString());
    }

    /**
     * Merges bundled cameras into the user list: the user's entries first, then every bundled entry
     * that no user entry matches, in the order the bundled file lists them.
     *
     * <p>The comparison is {@link CameraDatabase.Camera#isSameCamera}, so a user entry only
     * <em>resembling</em> a bundled one (a typo in {@code model}, say) does not suppress the default.
     */
    private static List<CameraDatabase.Camera> mergeCameras(final List<CameraDatabase.Camera> defaults,
                                                            final List<CameraDatabase.Camera> user) {
        final List<CameraDatabase.Camera> merged = new ArrayList<>(user);
        for (final CameraDatabase.Camera stock : defaults) {
            // Bundled entries are compared with the user list only. A bundled camera is kept
            // unless the user names it, and every user entry stays ahead of all bundled ones.
            if (user.stream().noneMatch(u -> u.isSameCamera(stock))) {
                merged.add(stock);
            }
        }
        return merged;
    }

    /** Reads a JSON file into a tree, naming the file when it is invalid or empty. */
    @SneakyThrows
    private static JsonElement readJson(final Path file) {
        final JsonElement root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An empty file parses to JsonNull rather than failing; the check below turns that
            // into an error.
            root = JsonParser.parseReader(reader);
        } catch (final JsonParseException e) {
            // The file name leads the message so the user can tell which database is unreadable.
            throw new IOException(file + " is not valid JSON: " + e.getMessage(), e);
        }
        if (root.isJsonNull()) {
            throw new IOException(file + " is empty");
        }
        return root;
    }

    /** The camera list of a {@code {"cameras":[...]}} document. */
    @SneakyThrows
    private static List<CameraDatabase.Camera> parseCameraList(final JsonElement root, final String source) {
        if (!root.isJsonObject()) {
            // Callers route bare arrays elsewhere, so here only an object can hold the list.
            throw new IOException(source + ": expected a camera list");
        }
        final JsonElement cameras = root.getAsJsonObject().get("cameras");
        // A missing key and a non-array value give the same message.
        if (cameras == null || !cameras.isJsonArray()) {
            throw new IOException(source + ": has no 'cameras' list");
        }
        return CameraDatabase.parseCameras(cameras, source);
    }

    /**
     * The on-disk camera database file written by {@link #saveCameras}.
     */
    private static final class CameraFile {

        /** The tool version that last wrote this file. */
        @SerializedName("tool_version")
        String toolVersion;
        /** The camera entries. */
        List<CameraDatabase.Camera> cameras;
    }
}
