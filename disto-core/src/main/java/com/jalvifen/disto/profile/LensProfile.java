package com.jalvifen.disto.profile;

import com.google.gson.annotations.SerializedName;
import com.jalvifen.disto.geometry.DistortionModel;

import java.util.List;

/**
 * A lens profile (schema version {@link #SCHEMA_VERSION}): the lens, its Brown-Conrady distortion
 * coefficients in millimetres, and optional calibration details. Read and written with Gson.
 */
public final class LensProfile {

    /** The lens-profile schema version this module reads and writes. */
    public static final int SCHEMA_VERSION = 2;

    /** Schema version; must be {@link #SCHEMA_VERSION} or less. */
    public int schema = SCHEMA_VERSION;

    // -- lens --

    /** The lens label; required. */
    public String lens;

    // -- metadata --

    @SerializedName("focal_length_mm")
    public Double focalLengthMm;

    @SerializedName("focus_distance_m")
    public Double focusDistanceM;

    @SerializedName("calibrated_ic_radius_mm")
    public Double calibratedIcRadiusMm;

    // -- model --

    public String model = "brown-conrady";

    /**
     * The coefficients are in millimetres, matching DistortionModel; validate() accepts no other
     * value.
     */
    public String units = "mm";

    /** The radial k1/k2/k3 coefficients; required. */
    public RadialDistortion radial = new RadialDistortion();

    /**
     * Tangential (p1/p2) terms; a missing block is replaced by zeros in {@link #validate()}.
     */
    public TangentialDistortion tangential = new TangentialDistortion();

    // -- calibration --

    /** Details of the calibration that produced this profile; may be absent. */
    public Calibration calibration;

    /** The tool version that wrote this profile. */
    @SerializedName("tool_version")
    public String toolVersion;

    /** The coefficients as a {@link DistortionModel}. */
    public DistortionModel toDistortionModel() {
        // This reads radial and tangential directly, so validate() should run first: an explicit
        // JSON null leaves either block null.
        return new DistortionModel(radial.k1, radial.k2, radial.k3, tangential.p1, tangential.p2);
    }

    /**
     * Throws if the profile is unusable: a newer schema, no lens, an unsupported model or unit, or
     * no radial block. A missing tangential block is replaced by zeros.
     */
    public void validate() {
        // Older schemas are accepted; only a version above this one is refused.
        if (schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Profile schema " + schema
                                               + " is newer than this tool understands ("
                                               + SCHEMA_VERSION + ")");
        }
        if (lens == null || lens.isBlank()) {
            throw new IllegalArgumentException("Profile is missing the 'lens' field");
        }
        // The literal comes first so a null model fails with this message instead of a
        // NullPointerException.
        if (!"brown-conrady".equals(model)) {
            throw new IllegalArgumentException("Unsupported distortion model '" + model + "'");
        }
        if (!"mm".equals(units)) {
            throw new IllegalArgumentException("Unsupported units '" + units + "'; expected mm");
        }
        if (radial == null) {
            throw new IllegalArgumentException("Profile is missing the 'radial' block");
        }
        // validate() changes the profile here, so once it succeeds toDistortionModel() can read
        // both blocks.
        if (tangential == null) {
            tangential = new TangentialDistortion();
        }
    }

    /** The radial polynomial coefficients k1..k3. */
    public static final class RadialDistortion {
        /**
         * Missing coefficients read as 0.0, so an empty radial block describes no radial
         * distortion.
         */
        public double k1;
        public double k2;
        public double k3;
    }

    /** The decentering (tangential) coefficients p1..p2. */
    public static final class TangentialDistortion {
        /**
         * Zero p1 and p2 make the model's hasTangential() false and skip the tangential terms.
         */
        public double p1;
        public double p2;
    }

    /**
     * Details of the calibration behind a profile.
     */
    public static final class Calibration {
        public String camera;
        @SerializedName("pixel_pitch_mm")
        public Double pixelPitchMm;
        @SerializedName("native_size_px")
        public int[] nativeSizePx;
        public String developer;
        public Integer frames;
        public Integer lines;
        /** The calibration's RMS residual in pixels. */
        @SerializedName("rms_px")
        public Double rmsPx;
        /** The residual by radius, as pairs of numbers. */
        @SerializedName("residual_by_radius_mm")
        public List<double[]> residualByRadiusMm;
    }
}
