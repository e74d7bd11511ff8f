/*
 * Keeps GPX track files in two directories and turns them into a browsable folder tree. The
 * constructor sets up a private root (the app's external files dir, or the internal files dir if
 * that is unavailable) and tries to set up a public root under external storage; every other
 * method relies on these roots. scan() builds a tree from the private root, then folds the public
 * tree into it by case-insensitive name. importGpx() copies a stream into the private root under a
 * unique name and rejects paths that resolve outside it. The rename, move, delete and folder
 * methods act directly on the File objects the caller passes in.
 */
package com.weldero.nav.track;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages track files on external storage.
 * Root path: app-specific external files dir (or internal files dir) + Tracks/
 */
public class TrackFileManager {
    private static final String TAG = "TrackFileManager";
    private static final String TRACKS_DIR_NAME = "Tracks";
    private static final String ROOT_DIR_NAME = "WeldeRo";

    private final Context context;
    /**
     * Set by the constructor on every path; publicTracksRoot stays null only if building the
     * public directory throws.
     */
    private File tracksRoot;
    private File publicTracksRoot;

    public TrackFileManager(Context context) {
        this.context = context;
        initTracksDirectory();
    }

    /**
     * Returns a placeholder string instead of null so the result can be shown as it is.
     */
    public String getTracksPath() {
        return tracksRoot != null ? tracksRoot.getAbsolutePath() : "N/A";
    }

    public File getTracksRoot() { return tracksRoot; }
    public File getPublicTracksRoot() { return publicTracksRoot; }

    private void initTracksDirectory() {
        // getExternalFilesDir(null) returns null when shared storage is not available, so the
        // internal files dir is used instead.
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        tracksRoot = new File(baseDir, TRACKS_DIR_NAME);
        if (!tracksRoot.exists()) {
            tracksRoot.mkdirs();
        }

        // Public root: <external storage>/WeldeRo/Tracks/
        publicTracksRoot = null;
        // The Environment call and mkdirs can throw, for example a SecurityException.
        // publicTracksRoot is assigned whenever nothing throws, even if mkdirs made nothing, so
        // scan() still checks exists() before reading it.
        try {
            File publicRoot = new File(Environment.getExternalStorageDirectory(),
                ROOT_DIR_NAME + "/" + TRACKS_DIR_NAME);
            if (!publicRoot.exists()) {
                publicRoot.mkdirs();
            }
            publicTracksRoot = publicRoot;
        } catch (Exception e) {
            Log.w(TAG, "Cannot create public tracks dir, using app-specific", e);
        }

        Log.i(TAG, "Private tracks directory: " + tracksRoot.getAbsolutePath());
        if (publicTracksRoot != null) {
            Log.i(TAG, "Public tracks directory: " + publicTracksRoot.getAbsolutePath());
        }
    }

    // ---- Public API: Folder & Track Listing ----

    public static class TrackFolder {
        public String name;
        public File file;
        public String relativePath;  // relative to Tracks root, empty for root
        public List<TrackFolder> subfolders = new ArrayList<>();
        public List<TrackEntry> tracks = new ArrayList<>();

        /**
         * Recursive sum over the whole subtree: 2 tracks here plus subfolders holding 3 and 1
         * gives 6.
         */
        public int getTotalTrackCount() {
            int count = tracks.size();
            for (TrackFolder sub : subfolders) {
                count += sub.getTotalTrackCount();
            }
            return count;
        }
    }

    public static class TrackEntry {
        public String name;       // without .gpx extension
        public File file;
        public long sizeBytes;
        public long lastModified;
    }

    /**
     * Scan the tracks directory recursively → folder tree with track entries.
     * Scans both private (external files/Tracks) and public (ExternalStorage/WeldeRo/Tracks).
     */
    public TrackFolder scan() {
        // The root gets an empty relativePath, so its direct children get bare names rather than a
        // leading "/".
        TrackFolder root = scanDir(tracksRoot, "");

        // Merge public tracks if different directory
        if (publicTracksRoot != null
                && !publicTracksRoot.getAbsolutePath().equalsIgnoreCase(tracksRoot.getAbsolutePath())
                && publicTracksRoot.exists()) {
            TrackFolder publicRoot = scanDir(publicTracksRoot, "");
            mergeFolder(root, publicRoot);
            // mergeFolder appends unmatched items to the root without sorting them, so the root is
            // sorted again here.
            sortFolder(root);
        }

        return root;
    }

    private TrackFolder scanDir(File dir, String relativePath) {
        TrackFolder folder = new TrackFolder();
        folder.name = dir.getName();
        folder.file = dir;
        folder.relativePath = relativePath;

        // listFiles returns null when the path is not a readable directory; the folder is then
        // returned empty.
        File[] children = dir.listFiles();
        if (children == null) return folder;

        for (File child : children) {
            if (child.isDirectory()) {
                // Builds paths such as "Trips" at the first level and "Trips/Alps" one level down.
                String childRel = relativePath.isEmpty() ? child.getName() : relativePath + "/" + child.getName();
                folder.subfolders.add(scanDir(child, childRel));
            } else if (child.getName().toLowerCase().endsWith(".gpx")) {
                TrackEntry entry = new TrackEntry();
                // Strips only a trailing extension, ignoring case, so "Ride.GPX" becomes "Ride".
                entry.name = child.getName().replaceAll("(?i)\\.gpx$", "");
                entry.file = child;
                entry.sizeBytes = child.length();
                entry.lastModified = child.lastModified();
                folder.tracks.add(entry);
            }
        }

        sortFolder(folder);
        return folder;
    }

    private void sortFolder(TrackFolder folder) {
        // Subfolders are sorted A to Z ignoring case; tracks are sorted newest first by
        // modification time.
        Collections.sort(folder.subfolders, (a, b) -> a.name.compareToIgnoreCase(b.name));
        Collections.sort(folder.tracks, (a, b) -> Long.compare(b.lastModified, a.lastModified));
    }

    /**
     * Subfolders are matched by name ignoring case and merged recursively; unmatched ones are
     * attached as they are. A source track whose name matches a target track ignoring case is
     * dropped, so the private copy wins. Moved-in nodes keep the File and relativePath from the
     * public scan.
     */
    private void mergeFolder(TrackFolder target, TrackFolder source) {
        for (TrackFolder srcSub : source.subfolders) {
            TrackFolder match = null;
            for (TrackFolder tgtSub : target.subfolders) {
                if (tgtSub.name.equalsIgnoreCase(srcSub.name)) {
                    match = tgtSub;
                    break;
                }
            }
            if (match == null) {
                target.subfolders.add(srcSub);
            } else {
                mergeFolder(match, srcSub);
                // Sorts the matched folder again after new subfolders and tracks were appended to
                // it.
                sortFolder(match);
            }
        }
        for (TrackEntry srcTrack : source.tracks) {
            boolean exists = false;
            for (TrackEntry tgtTrack : target.tracks) {
                if (tgtTrack.name.equalsIgnoreCase(srcTrack.name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                target.tracks.add(srcTrack);
            }
        }
    }

    // ---- Import ----

    /**
     * Import a GPX file into the tracks directory (root level).
     */
    public File importGpx(InputStream inputStream, String filename) {
        // An empty subfolder sends the file to the root of the private tracks directory.
        return importGpx(inputStream, filename, "");
    }

    /**
     * Import a GPX file into the tracks directory with optional subfolder.
     */
    public File importGpx(InputStream inputStream, String filename, String subfolder) {
        if (!filename.toLowerCase().endsWith(".gpx")) {
            filename = filename + ".gpx";
        }

        File targetDir = tracksRoot;
        if (subfolder != null && !subfolder.isEmpty()) {
            targetDir = new File(tracksRoot, subfolder);
            // Canonical paths are checked before mkdirs, so a subfolder such as "../x" is rejected
            // and nothing is created outside the root.
            if (!isWithin(tracksRoot, targetDir)) {
                Log.w(TAG, "Import subfolder outside tracks directory: " + subfolder);
                return null;
            }
            targetDir.mkdirs();
        }

        File dest = new File(targetDir, filename);
        int counter = 1;
        String baseName = filename.replaceAll("(?i)\\.gpx$", "");
        // Picks the first free name: if "Ride.gpx" exists it tries "Ride (1).gpx", then "Ride
        // (2).gpx", and so on.
        while (dest.exists()) {
            dest = new File(targetDir, baseName + " (" + counter + ").gpx");
            counter++;
        }
        // The filename itself may contain separators or "..", so the final destination is checked
        // again.
        if (!isWithin(tracksRoot, dest)) {
            Log.w(TAG, "Import filename outside tracks directory: " + filename);
            return null;
        }

        // Copies in 8 KB chunks. The caller's inputStream is not closed here, only the output
        // stream.
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            Log.i(TAG, "Imported GPX: " + dest.getAbsolutePath());
            return dest;
        } catch (Exception e) {
            Log.e(TAG, "Failed to import GPX", e);
            // Removes the partly written file so a later scan() does not list it.
            dest.delete();
            return null;
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. Adding the separator stops a sibling such as
     * ".../Tracks2" from matching a base ".../Tracks". The base itself counts as inside, and an
     * IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Rename / Move / Delete ----

    public boolean renameTrack(File trackFile, String newName) {
        // The new name stays in the same directory and gets ".gpx" if it lacks one. Returns false
        // without renaming if that name is already taken.
        if (!newName.toLowerCase().endsWith(".gpx")) {
            newName += ".gpx";
        }
        File newFile = new File(trackFile.getParent(), newName);
        if (newFile.exists()) return false;
        return trackFile.renameTo(newFile);
    }

    /**
     * Move a track file to another folder. Creates target dirs if needed.
     */
    public boolean moveTrack(File trackFile, File targetFile) {
        // Never overwrites an existing target. It tries renameTo first; if that fails it copies
        // and then deletes the source, but only after the target exists with a non-zero length.
        if (targetFile.exists()) return false;
        File targetDir = targetFile.getParentFile();
        if (targetDir != null && !targetDir.exists()) {
            targetDir.mkdirs();
        }
        // renameTo works if same device
        if (trackFile.renameTo(targetFile)) return true;
        // Fallback: copy + delete
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(trackFile);
            fos = new FileOutputStream(targetFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) > 0) fos.write(buf, 0, len);
            fos.flush();
            fos.close();
            // Each stream is set to null after an explicit close so the finally block does not
            // close it again. The finally block still closes whichever stream an exception left
            // open.
            fos = null;
            fis.close();
            fis = null;
            if (targetFile.exists() && targetFile.length() > 0) {
                trackFile.delete();
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "moveTrack copy fallback failed", e);
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignored) {}
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
        }
        return false;
    }

    public boolean deleteTrack(File trackFile) {
        return trackFile.delete();
    }

    // ---- Folder operations ----

    /**
     * Create a subfolder inside the given parent directory.
     */
    public File createFolder(File parent, String name) {
        // mkdirs returns false when the folder already exists, so an existing folder is returned
        // too. Null means it is still absent after the attempt.
        File newFolder = new File(parent, name);
        if (newFolder.mkdirs()) return newFolder;
        return newFolder.exists() ? newFolder : null;
    }

    /**
     * Delete a folder and ALL its contents (including subfolders and tracks).
     */
    public boolean deleteFolder(File folder) {
        // Deletes depth-first and ignores each child's result. The return value is that of the
        // last delete, which fails while anything is left inside. If listFiles returns null, only
        // the delete of the folder itself is tried.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        return folder.delete();
    }

    /**
     * Rename a folder.
     */
    public boolean renameFolder(File folder, String newName) {
        // Renames within the same parent without adding any extension. Returns false if the target
        // name exists.
        File newFolder = new File(folder.getParent(), newName);
        if (newFolder.exists()) return false;
        return folder.renameTo(newFolder);
    }
}
