/*
 * Writes received file blocks into a local repository directory tree. init works out the root from
 * the configured repository directory plus an optional relative subpath, so setConfig and
 * setRelativePath must come before it. writeFileResult keeps one RandomAccessFile open across
 * consecutive results for the same path, writes each block at its start position, and records the
 * source's last-modified time. Switching to another path or calling close closes the handle and
 * stamps that time on the file.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import zalmerio.eye.util.StringUtil;

public class SyncLogsRepository {
    protected SyncLogsRepositoryConfiguration config = null;
    protected File rootDirectory = null;
    protected String currentName = null;
    /**
     * The file length when it was opened; later writes do not update it.
     */
    protected long currentLength = -1;
    protected RandomAccessFile racf = null;
    protected long currentTimestamp = -1;
    protected File currentFile = null;
    protected String relativePath = null;

    public SyncLogsRepository() {
    }

    /**
     * Clears the root so init works it out again, for example after the config or the relative
     * path changes.
     */
    public void reinit() throws Exception {
        rootDirectory = null;
        init();
    }

    public void init() throws Exception {
        if (rootDirectory == null) {
            // The configured base directory must already exist, while the relative subdirectory is
            // created when missing.
            rootDirectory = new File(config.getRepositoryDirectory()).getAbsoluteFile();
            if (!rootDirectory.exists()) {
                throw new FileNotFoundException("Repository directory does not exist " + rootDirectory);
            }
            if (StringUtil.isNotEmpty(relativePath)) {
                rootDirectory = new File(rootDirectory, relativePath);
                if (!rootDirectory.exists()) {
                    if (!rootDirectory.mkdirs()) {
                        throw new FileNotFoundException("Unable to create repository directory " + rootDirectory);
                    }
                }
            }
        }
    }

    public File getRepositoryFilePath(SyncLogsFileMeta meta) {
        if (meta == null) {
            return null;
        }
        String name = meta.getFilePath();
        if (StringUtil.isNotEmpty(name)) {
            return resolveInRoot(name);
        }
        return null;
    }

    /**
     * Returns null when the normalized path leaves the root. With root /repo, "a/../../etc"
     * normalizes to /etc and is rejected. Path.startsWith compares whole name elements, so /repo2
     * does not count as inside /repo. With no root, the name is checked against the working
     * directory.
     */
    private File resolveInRoot(String name) {
        File f = new File(rootDirectory, name);
        File base = rootDirectory != null ? rootDirectory : new File("");
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path target = f.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            return null;
        }
        return f;
    }


    public File writeFileResult(SyncLogsFileResult fileResult) throws Exception {
        SyncLogsFileMeta meta = fileResult.getFileMeta();
        if (meta == null) {
            return null;
        }
        String name = meta.getFilePath();
        File result = null;
        // A new file is opened only when nothing is open or the path differs from the previous
        // result.
        if (racf == null || !name.equals(currentName)) {
            File f = resolveInRoot(name);
            if (f == null) {
                throw new FileNotFoundException("File path " + name + " is outside repository directory " + rootDirectory);
            }
            // The returned file is non-null only when a new file was opened; later blocks for the
            // same path return null.
            result = f;
            File parent = f.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new FileNotFoundException("Unable to create directory " + parent + " for result " + name);
                }
            }
            if (racf != null) {
                try {
                    racf.close();
                } catch (Exception e) {
                }
                // The time is stamped after closing so that no later write through the handle
                // changes it again.
                if (currentFile != null && currentTimestamp > 0) {
                    currentFile.setLastModified(currentTimestamp);
                }
            }
            racf = null;
            racf = new RandomAccessFile(f, "rw");
            currentLength = racf.length();
            currentFile = f;
            currentName = name;
            currentTimestamp = -1;
        }
        if (racf != null && fileResult.getData() != null) {
            try {
                // Truncates the stale tail. With a 1000-byte file and a block of 100 bytes at
                // offset 400, the file ends at 500. The check uses the length at open time.
                if (currentLength > 0 && currentLength > fileResult.getStartPos()) {
                    racf.setLength(fileResult.getStartPos());
                }
                racf.seek(fileResult.getStartPos());
                racf.write(fileResult.getData());
                // The source time is recorded only after a successful write.
                currentTimestamp = meta.getLastModified();
            } catch (Exception e) {
                if (racf != null) {
                    try {
                        racf.close();
                    } catch (Exception err) {
                    }
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Stamps the last-modified time on the open file and resets the current-file state; a second
     * call finds nothing open and does nothing more.
     */
    public void close() {
        try {
            if (racf != null) {
                racf.close();
            }
        } catch (Exception e) {
        }
        if (currentFile != null && currentTimestamp > 0) {
            currentFile.setLastModified(currentTimestamp);
        }
        racf = null;
        currentName = null;
        currentFile = null;
        currentTimestamp = -1;
    }

    public SyncLogsRepositoryConfiguration getConfig() {
        return config;
    }

    public void setConfig(SyncLogsRepositoryConfiguration config) {
        this.config = config;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }
}
