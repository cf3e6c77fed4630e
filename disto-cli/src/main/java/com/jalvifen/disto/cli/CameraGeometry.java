package com.jalvifen.disto.cli;

import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.tiff.TiffImage;

import java.util.Optional;

/**
 * Resolves what a file's correction needs of its camera: the orientation, the camera in the list,
 * and the pixel pitch, from the options first and the camera list after them.
 */
public final class CameraGeometry {

    private CameraGeometry() {
    }

    /**
     * What was resolved for one file.
     *
     * @param pixelPitchMm the pitch, in mm: the listed camera's native pitch, or the pitch of the
     *                     file's pixels when given by an option
     * @param nativeWidth  the camera's native width in px, 0 when unknown
     * @param nativeHeight the camera's native height in px, 0 when unknown
     * @param rotation     the sensor's rotation
     * @param pitchSource  where the pitch came from
     * @param camera       the identified camera's name, or null
     */
    public record Resolved(double pixelPitchMm, int nativeWidth, int nativeHeight, Rotation rotation,
                           String pitchSource, String camera) {
    }

    /**
     * @param pixelPitchMm  {@code --pixel-pitch}, or null
     * @param sensorWidthMm {@code --sensor-width}, or null
     * @param orientation   {@code --orientation}: auto, 0, 90, 180 or 270
     * @throws CliException when the orientation is not one of those, or no pitch can be found
     */
    public static Resolved resolve(TiffImage image, CameraDatabase cameras, Double pixelPitchMm,
                                   Double sensorWidthMm, String orientation) {
        Rotation rotation = switch (orientation) {
            case "auto" -> Rotation.fromExifOrientation(image.getOrientation());
            case "0", "90", "180", "270" -> Rotation.fromDegrees(Integer.parseInt(orientation));
            default -> throw new CliException(
                    "--orientation takes auto, 0, 90, 180 or 270, got '" + orientation + "'");
        };
        Optional<CameraDatabase.Camera> listed = cameras.findCamera(image.getMake(), image.getModel());
        String camera = listed.map(CameraDatabase.Camera::displayName).orElse(null);
        if (pixelPitchMm != null) {
            return new Resolved(pixelPitchMm, 0, 0, rotation, "--pixel-pitch", camera);
        }
        if (sensorWidthMm != null) {
            // The sensor's width runs along the file's height when the rotation swaps the axes.
            int across = rotation.swapsAxes() ? image.getRaster().getHeight() : image.getRaster().getWidth();
            return new Resolved(sensorWidthMm / across, 0, 0, rotation, "--sensor-width", camera);
        }
        if (listed.isPresent()) {
            CameraDatabase.Camera model = listed.get();
            return new Resolved(model.pixelPitchMm, model.getNativeWidth(), model.getNativeHeight(), rotation,
                    "camera list", camera);
        }
        String named = CorrectCommand.exifName(image.getMake(), image.getModel());
        throw new CliException((named == null ? "The file names no camera" : named + " is not in the camera list")
                + "; give --pixel-pitch or --sensor-width, or add the camera with 'disto cameras --add'.");
    }
}
