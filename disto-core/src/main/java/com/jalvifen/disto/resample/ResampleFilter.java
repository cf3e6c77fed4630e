package com.jalvifen.disto.resample;

import java.util.Locale;

/**
 * A separable 1-D resampling kernel. Weights are evaluated analytically, so
 * kernels are resolution-independent.
 */
public interface ResampleFilter {
    
    // ---- Catalog -------------------------------------------------------
    
    /** Lanczos3: 3-lobe sinc windowed by sinc, radius 3. */
    ResampleFilter LANCZOS3 = new ResampleFilter() {
        @Override
        public double weight(double x) {
            double a = Math.abs(x);
            // sinc has a removable 0/0 at the origin; its limit is 1, returned directly.
            if (a < 1.0E-8) {
                return 1.0;
            }
            if (a >= 3.0) {
                return 0.0;
            }
            double pix = Math.PI * a;
            // sinc(x)·sinc(x/3) = [sin(πx)/(πx)]·[sin(πx/3)/(πx/3)] = 3·sin(πx)·sin(πx/3)/(πx)²,
            // so it is one division.
            return 3.0 * Math.sin(pix) * Math.sin(pix / 3.0) / (pix * pix);
        }
        
        @Override
        public int support() {
            return 3;
        }
        
        @Override
        public String name() {
            return "lanczos3";
        }
    };
    
    /** Catmull-Rom cubic (Keys a = -0.5), radius 2. */
    ResampleFilter BICUBIC = new ResampleFilter() {
        private static final double A = -0.5;
        
        @Override
        public double weight(double x) {
            double a = Math.abs(x);
            if (a <= 1.0) {
                // The two pieces meet cleanly: weight(0) = 1, weight(1) = (1.5 − 2.5) + 1 = 0 from
                // this branch, and the outer branch gives −0.5·((−3·2 + 8)·2 − 4) = 0 at a = 2.
                return ((A + 2.0) * a - (A + 3.0)) * a * a + 1.0;
            }
            if (a < 2.0) {
                return A * (((a - 5.0) * a + 8.0) * a - 4.0);
            }
            return 0.0;
        }
        
        @Override
        public int support() {
            return 2;
        }
        
        @Override
        public String name() {
            return "bicubic";
        }
    };
    
    // ---- Contract ------------------------------------------------------
    
    /**
     * @param x signed distance from the sample point
     * @return kernel weight
     */
    double weight(double x);
    
    /** @return integer radius of the kernel's non-zero support */
    int support();
    
    /** @return short lowercase identifier */
    String name();
    
    /**
     * Resolves a filter by its {@link #name()} or an alias.
     * @param name case-insensitive filter name
     * @return matching filter
     */
    static ResampleFilter forName(String name) {
        // Locale.ROOT keeps case folding independent of the default locale, so "LANCZOS" matches
        // everywhere. A null name throws NullPointerException.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "lanczos3":
            case "lanczos":
                return LANCZOS3;
            case "bicubic":
            case "cubic":
                return BICUBIC;
            default:
                throw new IllegalArgumentException(
                        "Unknown filter '" + name + "'; expected lanczos3 or bicubic");
        }
    }
}
