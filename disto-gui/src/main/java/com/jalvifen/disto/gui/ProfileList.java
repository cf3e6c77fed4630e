package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.profile.ProfileIo;

/** The chosen profile's distortion curve, under its lens name; or why it cannot be shown. */
final class ProfileList extends JPanel {

    private final Supplier<List<CameraDatabase.Camera>> storedCameras;
    final JLabel title = new JLabel();
    final DistortionChart chart = new DistortionChart();

    ProfileList(Supplier<List<CameraDatabase.Camera>> storedCameras) {
        super(new BorderLayout(0, 4));
        this.storedCameras = storedCameras;
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        add(title, BorderLayout.PAGE_START);
        add(chart, BorderLayout.CENTER);
        setPath(null);
    }

    /** Shows the profile at {@code path}; no chart for no path or a file that is not a profile. */
    void setPath(Path path) {
        title.setText("");
        chart.setData(null, null);
        chart.setVisible(false);
        if (path == null || !path.toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return;
        }
        LensProfile profile;
        try {
            profile = ProfileIo.load(path);
        } catch (Exception unreadable) {
            title.setText(unreadable.getMessage());
            return;
        }
        title.setText(profile.lens);
        chart.setData(LensModel.fromProfile(profile), frameCornerMm(profile));
        chart.setVisible(true);
    }

    /**
     * The unshifted frame's corner: half the diagonal of the sensor the calibration names, from the
     * stored cameras or else from the recorded size and pitch; null when neither is known.
     */
    private Double frameCornerMm(LensProfile profile) {
        LensProfile.Calibration calibration = profile.calibration;
        if (calibration == null) {
            return null;
        }
        var camera = CameraDatabase.of(storedCameras.get()).findCamera(null, calibration.camera);
        if (camera.isPresent()) {
            return Math.hypot(camera.get().getSensorWidthMm(), camera.get().getSensorHeightMm()) / 2;
        }
        int[] size = calibration.nativeSizePx;
        if (size != null && size.length == 2 && calibration.pixelPitchMm != null) {
            return Math.hypot(size[0], size[1]) * calibration.pixelPitchMm / 2;
        }
        return null;
    }
}
