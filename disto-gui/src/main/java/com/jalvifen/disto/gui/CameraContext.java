package com.jalvifen.disto.gui;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.tiff.TagDirectory;
import com.jalvifen.disto.tiff.TiffReader;
import com.jalvifen.disto.tiff.TiffTags;

/**
 * What the tool tabs know of their files' cameras, against the camera list on the Cameras tab: which
 * files name a camera the list lacks or none at all, and the offer to add a missing camera.
 */
final class CameraContext {

    /** A file whose camera is not in the list, and that camera as the file reports it. */
    record UnlistedFile(Path path, CameraDatabase.Camera model) {
    }

    /**
     * What a scan found.
     *
     * @param allowsManualEntry whether every file names no camera, so the pitch fields apply to all
     * @param unlistedFiles     one file for each camera the list lacks
     * @param noCameraFiles     the files that name no camera
     * @param totalFiles        how many files were scanned
     */
    record ScanResult(boolean allowsManualEntry, List<UnlistedFile> unlistedFiles, List<Path> noCameraFiles,
                      int totalFiles) {
    }

    private final CameraEditorPanel cameras;
    private final List<Runnable> scanListeners = new ArrayList<>();
    /** The cameras offered already, so that each is offered once. */
    private final Set<String> offered = new HashSet<>();

    CameraContext(CameraEditorPanel cameras) {
        this.cameras = cameras;
        cameras.addChangeListener(() -> scanListeners.forEach(Runnable::run));
    }

    /** Runs {@code listener} whenever the camera list changes, so that what was scanned is reported again. */
    void addScanListener(Runnable listener) {
        scanListeners.add(listener);
    }

    /** Reads each file's make, model and size; a file that cannot be read is left out. */
    ScanResult scan(List<Path> paths) {
        List<UnlistedFile> unlisted = new ArrayList<>();
        List<Path> noCamera = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Path path : paths) {
            TagDirectory tags;
            try {
                tags = TiffReader.readFirstIfd(path);
            } catch (IOException unreadable) {
                continue;
            }
            String make = tags.getStringOrDefault(TiffTags.MAKE, null);
            String model = tags.getStringOrDefault(TiffTags.MODEL, null);
            if (model == null || model.isBlank()) {
                noCamera.add(path);
            } else if (cameras.findCamera(make, model).isEmpty() && seen.add(key(make, model))) {
                unlisted.add(new UnlistedFile(path, new CameraDatabase.Camera(make, model, 0,
                        tags.getIntOrDefault(TiffTags.IMAGE_WIDTH, 0), tags.getIntOrDefault(TiffTags.IMAGE_LENGTH, 0),
                        null)));
            }
        }
        return new ScanResult(!noCamera.isEmpty() && noCamera.size() == paths.size(), unlisted, noCamera,
                paths.size());
    }

    /** Offers, at once, each unlisted camera among {@code paths} that was not offered before. */
    void addFrames(Component parent, List<Path> paths) {
        for (UnlistedFile file : scan(paths).unlistedFiles()) {
            if (offered.add(key(file.model().make, file.model().model))) {
                addUnlisted(parent, file);
            }
        }
    }

    /** Asks for the file's camera and adds what is entered to the list. */
    void addUnlisted(Component parent, UnlistedFile file) {
        CameraNotListedDialog.askToAddCamera(parent, file).ifPresent(cameras::addCamera);
    }

    private static String key(String make, String model) {
        return CameraDatabase.normalize(make) + '\n' + CameraDatabase.normalize(model);
    }
}
