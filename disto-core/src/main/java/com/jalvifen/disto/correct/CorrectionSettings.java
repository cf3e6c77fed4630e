package com.jalvifen.disto.correct;

import com.jalvifen.disto.geometry.FrameMode;
import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.resample.ResampleFilter;

/**
 * Immutable; built only through Builder, which requires a profile and a positive pixel pitch.
 */
public final class CorrectionSettings {

    private final LensProfile profile;
    private final CorrectionMode distortion;
    private final Rotation rotation;
    private final FrameMode crop;
    private final ResampleFilter interpolation;
    private final double pixelPitch;
    private final int nativeWidth;
    private final int nativeHeight;
    private final int nativeOffset;

    /**
     * Fields are copied, so changing the builder afterwards does not affect an instance already
     * built.
     */
    private CorrectionSettings(Builder builder) {
        this.profile = builder.profile;
        this.distortion = builder.distortion;
        this.rotation = builder.rotation;
        this.crop = builder.crop;
        this.interpolation = builder.interpolation;
        this.pixelPitch = builder.pixelPitch;
        this.nativeWidth = builder.nativeWidth;
        this.nativeHeight = builder.nativeHeight;
        this.nativeOffset = builder.nativeOffset;
    }

    /** @return the lens profile */
    public LensProfile getProfile() {
        return profile;
    }

    /** @return the correction mode */
    public CorrectionMode getDistortion() {
        return distortion;
    }

    /** @return the rotation */
    public Rotation getRotation() {
        return rotation;
    }

    /** @return the output frame mode */
    public FrameMode getCrop() {
        return crop;
    }

    /** @return the resampling filter */
    public ResampleFilter getInterpolation() {
        return interpolation;
    }

    /** @return the native pixel pitch */
    public double getPixelPitch() {
        return pixelPitch;
    }

    /** @return the native sensor width, in pixels */
    public int getNativeWidth() {
        return nativeWidth;
    }

    /** @return the native sensor height, in pixels */
    public int getNativeHeight() {
        return nativeHeight;
    }

    /** @return the value passed to the resampler together with the filter */
    public int getNativeOffset() {
        return nativeOffset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private LensProfile profile;
        /**
         * Defaults used when the setter is not called.
         */
        private CorrectionMode distortion = CorrectionMode.DEFAULT;
        private Rotation rotation = Rotation.ROT_0;
        private FrameMode crop = FrameMode.KEEP;
        private ResampleFilter interpolation = ResampleFilter.LANCZOS3;
        private double pixelPitch;
        /**
         * A native width and height of 0 mean unknown. Corrector then uses the pitch unscaled
         * (scale 1.0), and checkAspectRatio returns null without checking.
         */
        private int nativeWidth;
        private int nativeHeight;
        /**
         * Defaults to 0. Corrector passes it to the Resampler unchanged.
         */
        private int nativeOffset;

        public Builder setProfile(LensProfile profile) {
            this.profile = profile;
            return this;
        }

        public Builder setDistortion(CorrectionMode distortion) {
            this.distortion = distortion;
            return this;
        }

        public Builder setRotation(Rotation rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setCrop(FrameMode crop) {
            this.crop = crop;
            return this;
        }

        public Builder setInterpolation(ResampleFilter interpolation) {
            this.interpolation = interpolation;
            return this;
        }

        public Builder setPixelPitch(double pixelPitch) {
            this.pixelPitch = pixelPitch;
            return this;
        }

        public Builder setNativeWidth(int nativeWidth) {
            this.nativeWidth = nativeWidth;
            return this;
        }

        public Builder setNativeHeight(int nativeHeight) {
            this.nativeHeight = nativeHeight;
            return this;
        }

        public Builder setNativeOffset(int nativeOffset) {
            this.nativeOffset = nativeOffset;
            return this;
        }

        /**
         * Only profile and pitch are checked. A null mode, rotation, crop or filter given to a
         * setter is passed through as is.
         */
        public CorrectionSettings build() {
            if (profile == null) {
                throw new IllegalStateException("A lens profile is required");
            }
            // Written as a negation so that NaN is rejected along with 0 and negatives. A plain
            // pixelPitch <= 0 test would let NaN through.
            if (!(pixelPitch > 0)) {
                throw new IllegalStateException("A positive native pixel pitch is required");
            }
            return new CorrectionSettings(this);
        }

    }

}
