package com.jalvifen.disto.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A list of known cameras: their make and model, and the sensor figures a warp needs.
 *
 * <p>The list is either the bundled default one or one handed in (for instance from
 * {@link CameraStore}), and cameras are looked up by make and model.
 */
public final class CameraDatabase {

    /** How far, as a ratio, the pitch implied by the sensor height may differ from the width's. */
    public static final double RATIO_TOLERANCE = 0.01;

    /**
     * The largest pixel pitch in millimetres that is accepted as plausible; a larger value usually
     * means a sensor size was given where a pitch was expected, or a wrong unit.
     */
    static final double MAX_PITCH_MM = 0.1;

    /** The gson instance used to read the camera files. */
    private static final Gson GSON = new GsonBuilder().create();

    private final List<Camera> cameras;

    private CameraDatabase(final List<Camera> cameras) {
        this.cameras = cameras;
    }

    /**
     * Wraps an explicit camera list, with the given entries in the given order.
     */
    public static CameraDatabase of(final List<Camera> cameras) {
        // The copy is unmodifiable and detached from the caller's list. A null list or a null
        // entry throws NullPointerException.
        return new CameraDatabase(List.copyOf(cameras));
    }

    public List<Camera> getCameras() {
        // loadBundled keeps the mutable list from readBundled, so this copy stops a caller from
        // changing the database.
        return List.copyOf(cameras);
    }

    /**
     * Loads the default (bundled) camera list from the classpath.
     */
    public static CameraDatabase loadBundled() {
        return new CameraDatabase(readBundled());
    }

    /**
     * Reads the bundled camera JSON, falling back to an empty list if the resource is missing.
     */
    @SneakyThrows
    static List<Camera> readBundled() {
        // The leading slash looks the name up at the classpath root. A missing resource gives an
        // empty list, not an error.
        try (var in = CameraDatabase.class.getResourceAsStream("/cameras.json")) {
            if (in == null) {
                return new ArrayList<>();
            }
            try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final var root = GSON.fromJson(reader, JsonElement.class);
                return parseCameras(root, "bundled cameras.json");
            }
        }
    }

    /**
     * Parses and checks the camera entries of a JSON array element.
     *
     * <p>Each entry is {@link Camera#fillMissingPitch() pitch-filled} and
     * {@link Camera#validate() validated} as it is read, so a bad entry aborts here with a message
     * that names {@code source}.
     *
     * @param source what to call the file in that message: its path, or "bundled cameras.json"
     * @throws IOException if the array cannot be parsed, has an empty entry, or an entry fails validation
     */
    @SneakyThrows
    static List<Camera> parseCameras(final JsonElement root, final String source) {
        final List<Camera> list;
        try {
            final var type = new TypeToken<List<Camera>>() {}.getType();
            // Any runtime failure from Gson, not only a syntax error, is rewrapped with the source
            // name.
            list = GSON.fromJson(root, type);
        } catch (final RuntimeException e) {
            // Say which file, then the parse message.
            throw new IOException("Could not parse " + source + ": " + e.getMessage(), e);
        }
        // Gson yields null for a JSON null, which is treated as an empty list.
        if (list == null) {
            return new ArrayList<>();
        }
        // The result is an ArrayList whatever list type Gson built.
        final List<Camera> checked = new ArrayList<>(list);
        for (final Camera cam : checked) {
            if (cam == null) {
                throw new IOException(source + ": the camera list has an empty entry");
            }
            // The pitch is filled before validation, so an entry giving only a sensor size passes
            // the pitch checks.
            cam.fillMissingPitch();
            try {
                cam.validate();
            } catch (final IllegalArgumentException e) {
                // Validation failures become IOException naming the source, matching the parse
                // errors above.
                throw new IOException(source + ": " + e.getMessage(), e);
            }
        }
        return checked;
    }

    /**
     * Finds a camera by make and model.
     *
     * <p>Two passes, the stricter first: a model equal once spaces are removed, then one that the
     * given name equals together with the make, ends with after a space, or begins with up to a
     * separator ({@link #startsWithToken}). A given make, when the entry has one, must match too.
     */
    public Optional<Camera> findCamera(final String make, final String model) {
        // A null or blank model never matches, whatever the make.
        if (model == null || model.isBlank()) {
            return Optional.empty();
        }
        final String nModel = normalize(model);
        final String compactModel = compactKey(model);
        final String nMake = normalize(make);
        // The strict pass runs over every camera before the loose one, so an exact compact match
        // wins over an earlier entry that only matches loosely.
        for (final boolean compactOnly : new boolean[] {true, false}) {
            for (final Camera cam : cameras) {
                final String db = normalize(cam.model);
                final boolean match = compactOnly
                    ? compactKey(cam.model).equals(compactModel)
                    : (compactModel.equals(compactKey(cam.make + cam.model))
                       || nModel.endsWith(" " + db) || startsWithToken(nModel, db));
                if (!match) {
                    continue;
                }
                // A blank given make or a null entry make skips this test, but an entry with an
                // empty make fails it against a given one. A mismatch moves on to the next
                // candidate rather than ending the search.
                if (!nMake.isEmpty() && cam.make != null
                    && !normalize(cam.make).equals(nMake)) {
                    continue;
                }
                return Optional.of(cam);
            }
        }
        return Optional.empty();
    }

    /**
     * Whether {@code name} starts with {@code token} followed by one of the separators
     * {@code / - ( ,} or a space.
     */
    private static boolean startsWithToken(final String name, final String token) {
        // The name must be longer than the token, so an exact equal is left to the compact
        // comparison.
        if (name.length() > token.length() && name.startsWith(token)) {
            final char next = name.charAt(token.length());
            return next == '/' || next == ' ' || next == '-' || next == '(' || next == ',';
        }
        return false;
    }

    /**
     * The {@linkplain #normalize normalized} name with its spaces removed, so "EM10 M2" and
     * "EM10M2" compare equal.
     */
    static String compactKey(final String s) {
        return normalize(s).replace(" ", "");
    }

    /**
     * Normalizes a string for comparison: trims, collapses whitespace, lowercases.
     */
    public static String normalize(final String s) {
        // \\s+ also folds tabs and newlines into one space. Null becomes the empty string.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * One camera: its make, model, and native resolution, plus either its sensor size or its pixel
     * pitch.
     *
     * <p>Mutable POJO for Gson.
     */
    public static final class Camera {

        /** The manufacturer; may be empty. */
        public String make;
        /** The camera model. */
        public String model;
        /**
         * The physical pixel pitch in millimetres. May be omitted from the JSON when it can be
         * derived from the sensor size and native resolution.
         */
        @SerializedName("pixel_pitch_mm")
        public double pixelPitchMm;
        /**
         * The camera's native resolution [width, height] in pixels.
         */
        @SerializedName("native_size_px")
        public int[] nativeSizePx;
        /**
         * The sensor's size [width, height] in mm, when known.
         */
        @SerializedName("sensor_size_mm")
        public double[] sensorSizeMm;
        /** A free-text note about this entry. */
        public String notes;

        /**
         * Gson uses this no-argument constructor, and fields with no key in the JSON keep their
         * defaults, so a missing pitch stays 0.0.
         */
        public Camera() {
        }

        /**
         * An entry from a known pitch.
         */
        public Camera(final String make, final String model, final double pixelPitchMm,
                      final int nativeWidth, final int nativeHeight, final String notes) {
            this.make = make;
            this.model = model;
            this.pixelPitchMm = pixelPitchMm;
            this.nativeSizePx = new int[] {nativeWidth, nativeHeight};
            this.notes = notes;
        }

        /**
         * Builds an entry from resolution and sensor size in millimetres, deriving the pitch from
         * the sensor width.
         */
        public static Camera fromSensorSize(final String make, final String model,
                                            final int nativeWidth, final int nativeHeight,
                                            final double sensorWidthMm, final double sensorHeightMm,
                                            final String notes) {
            final var cam = new Camera(make, model,
                pitchFromSensorSize(sensorWidthMm, nativeWidth),
                nativeWidth, nativeHeight, notes);
            cam.sensorSizeMm = new double[] {sensorWidthMm, sensorHeightMm};
            return cam;
        }

        /**
         * A sensor's width over its horizontal resolution, rounded to nine decimal places.
         */
        public static double pitchFromSensorSize(final double sensorWidthMm, final int nativeWidthPx) {
            // The quotient is rounded to nine places: 23.5 mm over 6000 px is 0.0039166…, which
            // becomes 0.003916667.
            return Math.round((sensorWidthMm / nativeWidthPx) * 1_000_000_000.0) / 1_000_000_000.0;
        }

        public int getNativeWidth() {
            // This assumes nativeSizePx is set; validate() confirms it holds two positive counts.
            return nativeSizePx[0];
        }

        public int getNativeHeight() {
            return nativeSizePx[1];
        }

        /**
         * The sensor width in millimetres: the given figure, or the pitch times the resolution
         * where none is given.
         */
        public double getSensorWidthMm() {
            // Without a sensor size the figure is derived: 6000 px at 0.004 mm gives 24 mm.
            return sensorSizeMm != null ? sensorSizeMm[0] : getNativeWidth() * pixelPitchMm;
        }

        /** The sensor height in millimetres. See {@link #getSensorWidthMm()}. */
        public double getSensorHeightMm() {
            return sensorSizeMm != null ? sensorSizeMm[1] : getNativeHeight() * pixelPitchMm;
        }

        /**
         * Derives the pitch from the sensor width and native width, when the entry does not state
         * one. A pitch that is on file is kept; {@link #validate()} checks it against the sensor size.
         */
        void fillMissingPitch() {
            // A pitch of exactly 0.0 is taken as absent. If either size is incomplete nothing is
            // filled, and validate() then rejects the entry.
            if (pixelPitchMm == 0.0 && hasSensorSize() && hasNativeSize()) {
                pixelPitchMm = pitchFromSensorSize(sensorSizeMm[0], nativeSizePx[0]);
            }
        }

        private boolean hasSensorSize() {
            return sensorSizeMm != null && sensorSizeMm.length == 2
                && sensorSizeMm[0] > 0.0 && sensorSizeMm[1] > 0.0;
        }

        private boolean hasNativeSize() {
            return nativeSizePx != null && nativeSizePx.length == 2
                && nativeSizePx[0] > 0 && nativeSizePx[1] > 0;
        }

        /**
         * How this camera is named in the interface and in a failure message.
         */
        public String displayName() {
            final var trimmedMake = make == null ? "" : make.trim();
            final var trimmedModel = model == null ? "" : model.trim();
            return trimmedMake.isEmpty() ? trimmedModel : trimmedMake + " " + trimmedModel;
        }

        /**
         * Whether {@code other} is this camera: make and model equal after
         * {@link CameraDatabase#compactKey compacting}, so "Mark 2" and "Mark2" are the same.
         */
        public boolean isSameCamera(final Camera other) {
            // A null make or model compacts to "", so null and empty names count as the same.
            // other must not be null.
            return compactKey(make).equals(compactKey(other.make))
                && compactKey(model).equals(compactKey(other.model));
        }

        /**
         * Throws if the entry is unusable: no model, no valid native size, an inconsistent sensor
         * size, or a missing or implausible pitch.
         *
         * <p>When a sensor size is given, the pitches its width and height imply must agree to
         * {@link #RATIO_TOLERANCE}, and a pitch on file must match the width's.
         */
        public void validate() {
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("every camera needs a model name");
            }
            if (!hasNativeSize()) {
                throw new IllegalArgumentException(displayName()
                    + ": the native size must be two positive pixel counts, [width, height]");
            }
            // The sensor size is checked before the pitch, so an inconsistent size is reported
            // rather than the pitch derived from it.
            if (sensorSizeMm != null) {
                validateSensorSize();
            }
            // The negated comparison also rejects NaN, which fails every ordering test.
            if (!(pixelPitchMm > 0.0)) {
                throw new IllegalArgumentException(displayName()
                    + ": give the sensor size in millimetres, or the pixel pitch");
            }
            // 0.1 mm is 100 µm, so a sensor width such as 23.5 typed into the pitch field is
            // refused here.
            if (pixelPitchMm > MAX_PITCH_MM) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "%s: a pixel pitch of %s mm is not plausible; check that the sensor size is in"
                        + " millimetres and the native size in pixels, or, for a pitch, that 3.76 \u00b5m"
                        + " is written 0.00376",
                    displayName(), pixelPitchMm));
            }
        }

        private void validateSensorSize() {
            if (!hasSensorSize()) {
                throw new IllegalArgumentException(displayName()
                    + ": the sensor size must be two positive lengths in mm, [width, height]");
            }
            // Already known present and positive: hasSensorSize() returned true above.
            final double pitchW = sensorSizeMm[0] / nativeSizePx[0];
            final double pitchH = sensorSizeMm[1] / nativeSizePx[1];
            // The tolerance scales with the width's pitch. 23.5 mm over 6000 px gives 3.917 µm and
            // 15.6 mm over 4000 px gives 3.900 µm; the 0.017 µm gap is under the 0.039 µm allowed.
            if (Math.abs(pitchH - pitchW) > pitchW * RATIO_TOLERANCE) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "%s: the sensor width gives %.3f \u00b5m pixels but the height gives %.3f \u00b5m;"
                        + " check the figures, and that both sizes list width first",
                    displayName(), pitchW * 1e3, pitchH * 1e3));
            }
            // One part per million still accepts the nine-place rounding of pitchFromSensorSize,
            // at most 5e-10 mm off, for pitches above 0.0005 mm.
            if (pixelPitchMm > 0.0
                    && Math.abs(pixelPitchMm - pitchW) > pitchW * 1e-6) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "%s: pixel_pitch_mm %s disagrees with sensor_size_mm, which gives %s; give only one of them",
                    displayName(), pixelPitchMm, pitchFromSensorSize(sensorSizeMm[0], nativeSizePx[0])));
            }
        }

        @Override
        public String toString() {
            // getNativeWidth fails here for an entry without a native size, so this suits
            // validated entries only.
            return String.format(Locale.ROOT, "%s %s  pitch=%.5f mm  native=%dx%d",
                make == null ? "" : make, model, pixelPitchMm, getNativeWidth(), getNativeHeight());
        }
    }
}
