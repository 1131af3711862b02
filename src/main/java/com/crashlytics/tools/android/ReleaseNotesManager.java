package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Stores release notes under .release_notes in the data directory. Downloads go to a temporary .dl
 * file, and a commit moves that file over the saved one.
 */
public abstract class ReleaseNotesManager {

    public static final String HAS_UPDATED_RELEASE_NOTES_KEY = "com.crashlytics.tools.ide.Ide.HAS_UPDATED_RELEASE_NOTES";
    public static final String HAS_UPDATED_RELEASE_NOTES_DEFAULT = "false";

    private static final String RELEASE_NOTES_FILE_NAME = "release_notes.html";
    private static final String RELEASE_NOTES_FILE_NAME_TMP = "release_notes.html.dl";
    private File _releaseNotesDir;

    public ReleaseNotesManager(File dataDir) {
        _releaseNotesDir = new File(dataDir, ".release_notes");

        // Ensure the release notes directory exists.
        if (!_releaseNotesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            _releaseNotesDir.mkdirs();
        }
    }

    protected File getReleaseNotesDir() {
        return _releaseNotesDir;
    }

    public abstract String getReleaseNotesUrl();

    public abstract String getBuiltInReleaseNotesPath();

    public abstract boolean hasReleaseNotesUpdate();

    public abstract void setHasReleaseNotesUpdate(boolean val);

    /**
     * Downloads & saves the release notes to a temporary file on disk.
     *
     * @return true if the download was successful, otherwise false
     */
    public boolean downloadReleaseNotes() {
        String releaseNotesUrl = getReleaseNotesUrl();
        File destination = getReleaseNotesFileTemp();

        DeveloperTools.logD("Downloading release notes from " + releaseNotesUrl + " to " + destination.getAbsolutePath());

        boolean downloadSuccess;
        try {
            downloadSuccess = DeveloperTools.getWebApi().downloadFile(new URL(releaseNotesUrl), destination);
        } catch (IOException e) {
            // A failed download deletes the partial temporary file so that a later commit cannot
            // pick it up.
            DeveloperTools.logW("Failed to download release notes.", e);
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
            return false;
        }
        if (!downloadSuccess) {
            DeveloperTools.logW("Failed to download release notes.", null);
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
        }
        return downloadSuccess;
    }

    public File getReleaseNotesFile() {
        return new File(_releaseNotesDir, RELEASE_NOTES_FILE_NAME);
    }

    public File getReleaseNotesFileTemp() {
        return new File(_releaseNotesDir, RELEASE_NOTES_FILE_NAME_TMP);
    }

    /**
     * Replaces the saved release notes with the downloaded temporary file and tests whether they changed.
     *
     * @return true if the new downloaded file differs from the old one, either hash is unavailable, or an update
     *         was already pending.
     */
    public boolean commitDownloadedReleaseNotes() throws ReleaseNotesCommitException {
        boolean success = true;
        File oldReleaseNotes = getReleaseNotesFile();
        File newReleaseNotes = getReleaseNotesFileTemp();

        String newSha = null;
        String oldSha = null;

        // Get the sha of the old file if there is one
        if (oldReleaseNotes.exists() && newReleaseNotes.exists()) {
            // Hashes are compared only when both files exist. A missing file or a read error
            // leaves a hash null, which counts as changed.
            try {
                byte[] oldBytes = FileUtils.readFileToByteArray(oldReleaseNotes);
                byte[] newBytes = FileUtils.readFileToByteArray(newReleaseNotes);
                oldSha = DigestUtils.shaHex(oldBytes);
                newSha = DigestUtils.shaHex(newBytes);
            } catch (IOException e) {
                // at this point just prompt for the release notes regardless
                e.printStackTrace();
            }
        }

        // A pending update flag stays true until something else clears it. Example: identical
        // hashes with no pending update give false, yet the notes are still replaced below.
        boolean changed = hasReleaseNotesUpdate() || (oldSha == null || newSha == null || !oldSha.equals(newSha));

        if (newReleaseNotes.exists()) {
            // The delete counts as successful if the old file no longer exists afterwards.
            success &= oldReleaseNotes.delete() || !oldReleaseNotes.exists();
            // Between the delete and this rename, no saved release notes file exists.
            success &= newReleaseNotes.renameTo(oldReleaseNotes);
        } else {
            // Committing without a downloaded temporary file always fails.
            success = false;
        }

        if (!success) {
            throw new ReleaseNotesCommitException();
        }

        // The flag is stored only after a successful commit, so a thrown exception leaves it
        // untouched.
        setHasReleaseNotesUpdate(changed);
        return changed;
    }

    public InputStream getReleaseNotesInput() throws IOException {
        // Throws FileNotFoundException until notes have been committed once. The caller closes the
        // stream.
        return new FileInputStream(getReleaseNotesFile());
    }

    /**
     * Unchecked, so it passes through callers such as updateCachedSDK without being declared.
     */
    public static class ReleaseNotesCommitException extends RuntimeException {
        private static final long serialVersionUID = 8368676710690552969L;
    }

}
