/*
 * Lists the stored camera entries, or changes them in one of three ways that cannot be combined:
 * add entries from a JSON file, remove named entries, or go back to the factory list. call()
 * counts the change options given, rejects more than one, and then dispatches to add, remove,
 * reset or list. All four share one default CameraStore and the command's output writer. add and
 * remove load the current list, edit a new list and save the whole result back with the version
 * line, while reset moves the stored file aside. remove resolves each name through named(), which
 * compares names with whitespace removed and case folded.
 */
package com.jalvifen.disto.cli;

import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.CameraStore;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * {@code disto cameras}: the per-camera photosite pitches applied when correcting.
 */
@Command(name = "cameras",
        description = {
                "List the known cameras, or change the list.",
                "Changes are kept in ~/.disto/cameras.json; until the first change the factory list is in effect." },
        sortOptions = false,
        mixinStandardHelpOptions = true)
public final class CamerasCommand implements Callable<Integer> {

    @Spec
    CommandLine.Model.CommandSpec spec;

    @Option(names = "--add", paramLabel = "<cameras.json>", description = "Add the cameras in this JSON file; "
            + "each replaces any entry with the same make and model.")
    Path addFile;
    @Option(names = "--remove", paramLabel = "<camera>", description = "Remove this camera, named by model or by "
            + "make and model. Repeatable.")
    List<String> remove = new ArrayList<>();
    @Option(names = "--reset", description = "Go back to the factory list. Your list is kept as cameras.json.bak.")
    boolean reset;

    @Override
    public Integer call() {
        // Each change option adds one to the count. For example, --add together with --reset gives
        // 2 and is refused, and 0 means a plain listing.
        int modes = (addFile != null ? 1 : 0) + (remove.isEmpty() ? 0 : 1) + (reset ? 1 : 0);
        if (modes > 1)
            throw new CommandLine.ParameterException(spec.commandLine(),
                    "--add, --remove and --reset cannot be combined.");
        CameraStore store = CameraStore.defaultStore();
        PrintWriter out = spec.commandLine().getOut();
        // At most one mode is set by this point, so this chain picks exactly that one; with none
        // set it falls through to list.
        if (addFile != null) return add(store, out);
        if (!remove.isEmpty()) return remove(store, out);
        if (reset) return reset(store, out);
        return list(store, out);
    }

    private int list(CameraStore store, PrintWriter out) {
        List<CameraDatabase.Camera> cameras = store.loadCameras();
        if (cameras.isEmpty()) {
            out.println("No cameras are known. Add some with --add, or go back to the factory list with --reset.");
        } else {
            // The header widths line up with the row format below, so the columns stay aligned.
            out.printf(Locale.ROOT, "%-14s %-26s %14s  %11s  %9s%n",
                    "MAKE", "MODEL", "NATIVE px", "SENSOR mm", "PITCH µm");
            // A null make prints as an empty cell. The pitch is held in millimetres and printed in
            // micrometres, so 0.00439 mm shows as 4.3900.
            for (CameraDatabase.Camera camera : cameras)
                out.printf(Locale.ROOT, "%-14s %-26s %6dx%-7d  %5.1fx%-5.1f  %9.4f%n",
                        camera.make == null ? "" : camera.make, camera.model,
                        camera.getNativeWidth(), camera.getNativeHeight(), camera.getSensorWidthMm(), camera.getSensorHeightMm(),
                        camera.pixelPitchMm * 1000.0);
            out.println();
        }
        // exists() tells whether a user list file is in effect or the factory list is still being
        // used.
        out.println(store.exists() ? "Camera list: " + store.getFile()
                : "Factory camera list; changes will be kept in " + store.getFile());
        return 0;
    }

    private int add(CameraStore store, PrintWriter out) {
        // Readability is checked first so that a missing or unreadable path gets a plain message
        // instead of a parse failure.
        if (!Files.isReadable(addFile)) throw new CliException("Cannot read " + addFile);
        List<CameraDatabase.Camera> added = CameraStore.readCameras(addFile);
        // An empty file is refused before anything is saved, so the stored list is left as it was.
        if (added.isEmpty()) throw new CliException(addFile + " contains no camera entries.");
        // Existing entries that an added camera matches are replaced by it.
        List<CameraDatabase.Camera> merged = new ArrayList<>();
        // An existing entry is kept only if no added camera matches it through isSameCamera, and
        // the added entries are then appended. For example, [A, B, C] plus [B'] gives [A, C, B'],
        // so a replaced camera moves to the end.
        for (CameraDatabase.Camera existing : store.loadCameras())
            if (added.stream().noneMatch(incoming -> incoming.isSameCamera(existing))) merged.add(existing);
        merged.addAll(added);
        store.saveCameras(merged, VersionProvider.versionLine());
        out.println("Added " + count(added.size()) + " to " + store.getFile());
        return 0;
    }

    private int remove(CameraStore store, PrintWriter out) {
        // The work is done on a new list so entries can be removed from it before the single save.
        List<CameraDatabase.Camera> list = new ArrayList<>(store.loadCameras());
        List<CameraDatabase.Camera> removed = new ArrayList<>();
        // Each name is resolved against the list already shortened by earlier names, so naming one
        // camera twice fails on the second name. The save comes after the loop, so any failing
        // name leaves the stored list untouched.
        for (String name : remove) {
            CameraDatabase.Camera camera = named(list, name);
            // List.remove(Object) drops the first element equal to the matched camera.
            list.remove(camera);
            removed.add(camera);
        }
        store.saveCameras(list, VersionProvider.versionLine());
        out.println("Removed " + removed.stream().map(CameraDatabase.Camera::displayName).collect(Collectors.joining(", "))
                + " from " + store.getFile());
        return 0;
    }

    @SneakyThrows
    private int reset(CameraStore store, PrintWriter out) {
        // The factory count comes from the bundled database and is used only in the messages.
        int factory = CameraDatabase.loadBundled().getCameras().size();
        // A true result means a user list existed and was moved to the backup file; false means
        // the factory list was already in effect.
        if (store.moveToBackup())
            out.println("Restored the factory list of " + count(factory) + ". Your list was moved to "
                    + store.getBackupFile());
        else
            out.println("The factory list of " + count(factory) + " is already in effect.");
        return 0;
    }

    /** Finds {@code name} among the cameras. A bare model is accepted when it is unambiguous. */
    static CameraDatabase.Camera named(List<CameraDatabase.Camera> cameras, String name) {
        // Whitespace is dropped and case folded: "EOS R5" matches "eosr5". A name may match either
        // the bare model or the full displayName().
        String wanted = norm(name);
        // A name matches a camera if it equals either its bare model or its displayName() after
        // normalisation. If two makes share a model name, the bare model matches both entries and
        // the method fails below, asking for the make.
        List<CameraDatabase.Camera> matches = cameras.stream()
                .filter(camera -> norm(camera.model).equals(wanted)
                        || norm(camera.displayName()).equals(wanted))
                .toList();
        // The messages echo the name with its outer spaces trimmed, as the user typed it
        // otherwise.
        if (matches.isEmpty())
            throw new CliException("No camera is named '" + name.trim() + "'. Run 'disto cameras' to list them.");
        if (matches.size() > 1)
            throw new CliException("'" + name.trim() + "' names more than one camera: "
                    + matches.stream().map(CameraDatabase.Camera::displayName).collect(Collectors.joining(", "))
                    + ". Give the make as well.");
        return matches.get(0);
    }

    private static String count(int n) {
        // 1 gives "1 camera"; 0 and 2 give "0 cameras" and "2 cameras".
        return n + (n == 1 ? " camera" : " cameras");
    }

    private static String norm(String s) {
        // A null becomes "". Otherwise every run of whitespace is removed and the text is
        // lower-cased in the root locale, so the result does not depend on the machine's language
        // settings.
        return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }
}
