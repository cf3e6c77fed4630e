/*
 * Finds order statistics and a sort order over raw IEEE-754 bit patterns, taking 16 bits per
 * counting pass instead of comparing values. selectFloat and selectDouble narrow down to the
 * bucket that holds the k-th smallest value, using findBucket to pick it and prefixSum to count
 * what lies below. sortIndices does a least-significant-digit sort of indices over complemented
 * bits, which orders non-negative values from largest to smallest. The methods share no state;
 * each allocates its own 65536-entry count tables.
 */
package com.jalvifen.disto.calib;

import java.util.Arrays;

final class RadixSort {

    private static final int BITS_PER_PASS = 16;
    private static final int BUCKETS = 1 << BITS_PER_PASS;

    private RadixSort() {
    }

    /**
     * Non-positive values are never counted, and k is zero-based among the positive values. For
     * positive floats, a larger bit pattern means a larger value, so the top 16 bits rank them and
     * the bottom 16 bits settle the order inside one bucket.
     */
    static float selectFloat(float[] values, long k) {
        long[] counts = new long[BUCKETS];
        for (float value : values) {
            if (value > 0) {
                counts[Float.floatToRawIntBits(value) >>> BITS_PER_PASS]++;
            }
        }
        int high = findBucket(counts, k);
        // When k is at least the number of positive values, 0f is returned.
        if (high < 0) {
            return 0f;
        }
        // This makes k relative to the chosen high bucket. Example: with 5 values in lower buckets
        // and k = 7, remaining is 2.
        long remaining = k - prefixSum(counts, high);
        counts = new long[BUCKETS];
        for (float value : values) {
            if (value > 0) {
                int bits = Float.floatToRawIntBits(value);
                if (bits >>> BITS_PER_PASS == high) {
                    counts[bits & (BUCKETS - 1)]++;
                }
            }
        }
        return Float.intBitsToFloat((high << BITS_PER_PASS) | findBucket(counts, remaining));
    }

    static double selectDouble(double[] values, int k) {
        long prefix = 0;
        long remaining = k;
        // There are four passes, for low = 48, 32, 16 and 0. Each fixes the next 16 bits of
        // prefix, so after the last pass prefix holds the full bit pattern of the selected value.
        for (int low = 48; low >= 0; low -= BITS_PER_PASS) {
            long[] counts = new long[BUCKETS];
            int prefixBits = low + BITS_PER_PASS;
            for (double value : values) {
                long bits = Double.doubleToLongBits(value);
                // On the first pass no bits are fixed yet, so every value is counted. The check is
                // explicit because a Java long shift by 64 shifts by 0.
                if (prefixBits == 64 || (bits >>> prefixBits) == prefix) {
                    counts[(int) ((bits >>> low) & 0xFFFF)]++;
                }
            }
            int bucket = findBucket(counts, remaining);
            remaining -= prefixSum(counts, bucket);
            prefix = (prefix << BITS_PER_PASS) | bucket;
        }
        return Double.longBitsToDouble(prefix);
    }

    static int[] sortIndices(double[] values) {
        int n = values.length;
        long[] keys = new long[n];
        for (int i = 0; i < n; i++) {
            keys[i] = Double.doubleToLongBits(values[i]);
        }
        for (int i = 0; i < n; i++) {
            // Complementing the key reverses the order of bit patterns. For non-negative input,
            // values {1.0, 3.0, 2.0} give the order {1, 2, 0}, which is descending.
            keys[i] = ~keys[i];
        }
        int[] order = new int[n];
        int[] scratch = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        int[] counts = new int[BUCKETS + 1];
        for (int low = 0; low < 64; low += BITS_PER_PASS) {
            Arrays.fill(counts, 0);
            for (int i : order) {
                // Counts are stored one slot higher, so the running sum below turns counts[d] into
                // the first output position for digit d.
                counts[(int) ((keys[i] >>> low) & 0xFFFF) + 1]++;
            }
            // If every key has the same digit in this pass, the pass could not change the order,
            // so it is skipped.
            if (counts[1] == n || allInOneBucket(counts, n)) {
                continue;
            }
            for (int i = 0; i < BUCKETS; i++) {
                counts[i + 1] += counts[i];
            }
            for (int i : order) {
                // Scanning in the current order and filling each bucket in sequence keeps the sort
                // stable. LSD passes need that stability to build on earlier digits.
                scratch[counts[(int) ((keys[i] >>> low) & 0xFFFF)]++] = i;
            }
            int[] tmp = order;
            order = scratch;
            scratch = tmp;
        }
        return order;
    }

    /**
     * This takes the shifted counts, where slot i belongs to digit i - 1. It stops at the first
     * non-empty slot, which holds all n keys only if every key falls there.
     */
    private static boolean allInOneBucket(int[] counts, int n) {
        for (int i = 1; i <= BUCKETS; i++) {
            if (counts[i] == n) {
                return true;
            }
            if (counts[i] != 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first bucket whose running total goes above k, which is the bucket holding the
     * zero-based k-th item. It returns -1 when k is at least the total count.
     */
    private static int findBucket(long[] counts, long k) {
        long cumulative = 0;
        for (int bucket = 0; bucket < counts.length; bucket++) {
            cumulative += counts[bucket];
            if (cumulative > k) {
                return bucket;
            }
        }
        return -1;
    }

    /**
     * Counts the items in buckets 0 to end - 1, which is how many rank below the chosen bucket.
     */
    private static long prefixSum(long[] counts, int end) {
        long sum = 0;
        for (int i = 0; i < end; i++) {
            sum += counts[i];
        }
        return sum;
    }

}
