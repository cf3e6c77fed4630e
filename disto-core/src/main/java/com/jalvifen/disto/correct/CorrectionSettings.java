/*
 * Holds the inputs for one distortion correction in an immutable object that is filled through a
 * fluent Builder. Each setter stores one value and returns the builder, so calls can be chained in
 * any order, and build() copies the fields across once they pass validation. Shift, rotation,
 * frame and filter have defaults in the builder. Native width, native height and thread count
 * default to zero. Corrector reads these values to check the image shape, to scale the pixel pitch
 * and to set up the resampler.
 */
package com.jalvifen.disto.correct;

import com.jalvifen.disto.geometry.FrameMode;
import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.resample.ResampleFilter;

public final class CorrectionSettings {

    private final LensProfile profile;
    private final CorrectionMode shift;
    private final Rotation rotation;
    private final FrameMode frame;
    private final ResampleFilter interpolation;
    /**
     * This is the pitch at the native sensor resolution. Corrector divides it by the ratio of
     * image width to native width to get the pitch of the image it is given.
     */
    private final double pixelPitch;
    /**
     * A native dimension that is zero or negative turns off Corrector's aspect check, and its
     * pitch scale then falls back to 1.0.
     */
    private final int nativeWidth;
    private final int nativeHeight;
    /**
     * Passed unchanged to the Resampler constructor; its default is 0.
     */
    private final int threads;

    /**
     * Reached only through build(), so a profile is always present and the pitch is always
     * positive.
     */
    private CorrectionSettings(Builder builder) {
        this.profile = builder.profile;
        this.shift = builder.shift;
        this.rotation = builder.rotation;
        this.frame = builder.frame;
        this.interpolation = builder.interpolation;
        this.pixelPitch = builder.pixelPitch;
        this.nativeWidth = builder.nativeWidth;
        this.nativeHeight = builder.nativeHeight;
        this.threads = builder.threads;
    }

    /** @return the lens profile */
    public LensProfile getProfile() {
        return profile;
    }

    /** @return the lens shift */
    public CorrectionMode getShift() {
        return shift;
    }

    /** @return the rotation */
    public Rotation getRotation() {
        return rotation;
    }

    /** @return the output frame mode */
    public FrameMode getFrame() {
        return frame;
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

    /** @return the worker thread count passed to the resampler together with the filter */
    public int getThreads() {
        return threads;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private LensProfile profile;
        /**
         * Default shift mode, used when setShift is never called.
         */
        private CorrectionMode shift = CorrectionMode.DEFAULT;
        private Rotation rotation = Rotation.ROT_0;
        private FrameMode frame = FrameMode.KEEP;
        private ResampleFilter interpolation = ResampleFilter.LANCZOS3;
        /**
         * Left at 0.0, so build() fails until setPixelPitch gives a positive value.
         */
        private double pixelPitch;
        /**
         * Native dimensions stay 0 unless they are set, which makes the aspect check and the pitch
         * scaling fall back as described above.
         */
        private int nativeWidth;
        private int nativeHeight;
        private int threads;

        public Builder setProfile(LensProfile profile) {
            this.profile = profile;
            return this;
        }

        public Builder setShift(CorrectionMode shift) {
            this.shift = shift;
            return this;
        }

        public Builder setRotation(Rotation rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setFrame(FrameMode frame) {
            this.frame = frame;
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

        public Builder setThreads(int threads) {
            this.threads = threads;
            return this;
        }

        /**
         * Only profile and pitch are checked. A null shift, rotation, frame or filter given to a
         * setter is passed through as is.
         */
        public CorrectionSettings build() {
            if (profile == null) {
                throw new IllegalStateException("A lens profile is required");
            }
            // The check is written in negated form so that NaN is rejected as well as zero and
            // negative values.
            if (!(pixelPitch > 0)) {
                throw new IllegalStateException("A positive native pixel pitch is required");
            }
            return new CorrectionSettings(this);
        }

    }

}
