/*
 * Holds one TIFF directory's entries keyed by tag number and offers typed lookups that fall back
 * to a default or fail when a tag is missing. Adding an entry whose tag is already present
 * replaces the old entry, so each tag has at most one entry.
 */
package com.jalvifen.disto.tiff;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

public final class TagDirectory {

    /**
     * LinkedHashMap keeps tags in the order they were first added; re-adding a tag swaps the value
     * without moving it.
     */
    private final Map<Integer, TiffEntry> tags = new LinkedHashMap<>();

    public void addEntry(TiffEntry entry) {
        tags.put(entry.getTag(), entry);
    }

    public void removeTag(int tag) {
        tags.remove(tag);
    }

    public boolean hasTag(int tag) {
        return tags.containsKey(tag);
    }

    public Optional<TiffEntry> getEntry(int tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /**
     * Returns the live map rather than a copy, so callers' edits change this directory.
     */
    public Map<Integer, TiffEntry> getTags() {
        return tags;
    }

    public int getTagCount() {
        return tags.size();
    }

    public int getIntOrDefault(int tag, int defaultValue) {
        TiffEntry entry = tags.get(tag);
        return entry == null ? defaultValue : entry.getInt();
    }

    /**
     * SneakyThrows lets the checked TiffException escape without a throws clause; getInt can also
     * throw ArithmeticException when the value does not fit an int.
     */
    @SneakyThrows
    public int getRequiredInt(int tag) {
        TiffEntry entry = tags.get(tag);
        if (entry == null) {
            throw new TiffException("Required tag " + TiffTags.tagName(tag) + " is missing");
        }
        return entry.getInt();
    }

    public String getStringOrDefault(int tag, String defaultValue) {
        TiffEntry entry = tags.get(tag);
        return entry == null ? defaultValue : entry.getString();
    }
}
