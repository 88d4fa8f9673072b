/*
 * Static file-system helpers: byte copies with append, offset and length limits, recursive copy,
 * move and delete of directory trees, retried rename, delete and mkdir, object and text
 * persistence, binary number decoding, zipping and line counting. Many public methods are overload
 * chains that fill in defaults and end in one full-parameter method. copyDir walks a tree, hands
 * each file to copy, and calls deleteFile when moving. The persistence writers write path.tmp,
 * then delete the old file and rename the temp file into place, and the readers retry, with
 * configured counts, across that window. Static buffering settings stay off until
 * updateFileInputStreamProps is called, and createFileInputStream consults them for every stream
 * passed through it.
 */
package zalmerio.eye.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;

public class FileUtil {

    /**
     * Shared log4j logger; several helpers that report a failure instead of throwing it log it
     * here at error level.
     */
    protected static final Logger log = Logger.getLogger(FileUtil.class);

    /**
     * Default attempt count for deleteFile, dirExists and rename; with the 100 ms interval below,
     * three attempts add at most 200 ms of sleep.
     */
    public static final int FILE_OPERATION_ATTEMPTS = 3;
    /**
     * Milliseconds slept between attempts; also the default pause between read attempts in
     * getFileReadAttemptsSleepInterval.
     */
    public static final int FILE_OPERATION_ATTEMPT_INTERVAL = 100;
    public static final String DEFAULT_LOCK_FILE_NAME = ".lock";
    public static final String TEMP_FILE_NAME_SUFFIX = ".tmp";
    /**
     * Platform line separator, read once when the class loads.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The overloads from here to the seven-argument copy only fill in defaults: no status
     * reporting, no CopyInfo, append false and abortOnError true.
     */
    public static void copy(String from_name, String to_name, boolean overwrite) throws IOException {
        copy(from_name, to_name, overwrite, null);
    }

    /**
     * The names are wrapped in File without checks, so a relative name resolves against the
     * working directory.
     */
    public static void copy(String from_name, String to_name, boolean overwrite, JobStatus jobStatus) throws IOException {

        File from_file = new File(from_name);
        File to_file = new File(to_name);
        copy(from_file, to_file, overwrite, jobStatus);
    }

    public static void copy(File from_file, File to_file, boolean overwrite) throws IOException {
        copy(from_file, to_file, overwrite, null);
    }

    public static void copy(File from_file, File to_file, boolean overwrite, JobStatus jobStatus) throws IOException {
        copy(from_file, to_file, overwrite, jobStatus, null);
    }

    public static void copy(File from_file, File to_file, boolean overwrite, JobStatus jobStatus,
                            CopyInfo info) throws IOException {
        copy(from_file, to_file, overwrite, false, jobStatus, info);
    }

    public static void copy(File from_file, File to_file, boolean overwrite, boolean append, JobStatus jobStatus,
                            CopyInfo info) throws IOException {
        copy(from_file, to_file, overwrite, append, jobStatus, info, true);
    }

    /**
     * Copies bytes from one regular file to another, truncating or appending, optionally from an
     * offset and up to a byte count taken from CopyInfo. A failed check either returns quietly
     * (abortOnError false) or throws IOException through abort, and status text goes to jobStatus
     * when one is given. A missing source is always a quiet no-op, even when abortOnError is true.
     */
    public static void copy(File from_file, File to_file, boolean overwrite, boolean append, JobStatus jobStatus,
                            CopyInfo info, boolean abortOnError) throws IOException {

        // The names are taken before the directory substitution below, so messages about the
        // destination show the name as it was passed in.
        String from_name = from_file.getName();
        String to_name = to_file.getName();

        if (from_file.exists() == false) {
            return;
        }
        if (!from_file.isFile()) {
            if (abortOnError == false)
                return;
            abort("FileCopy: can't copy directory: " + from_name);
        }
        if (!from_file.canRead()) {
            if (abortOnError == false)
                return;
            abort("FileCopy: source file is unreadable: " + from_name);
        }

        // Copying into an existing directory targets a file of the same name inside it, so a.txt
        // into /out becomes /out/a.txt, and the checks below then apply to that file.
        if (to_file.isDirectory()) {
            to_file = new File(to_file, from_file.getName());
        }

        // handle overwrite
        if (to_file.exists()) {
            if (!to_file.canWrite()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("FileCopy: destination file is unwriteable: " + to_name);
                }
                if (abortOnError == false)
                    return;
                abort("FileCopy: destination file is unwriteable: " + to_name);
            }

            // The overwrite flag becomes a yes/no answer, and only "y" or "Y" lets an existing
            // destination be replaced. overwrite false therefore always stops the copy here, in
            // append mode too, so appending to an existing file needs overwrite true.
            String response = null;
            if (overwrite) {
                response = "y";
            } else {
                response = "n";
            }

            if (!response.equals("Y") && !response.equals("y")) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("existing file was not overwritten.");
                }
                if (abortOnError == false)
                    return;
                abort("FileCopy: existing file was not overwritten.");
            }

        } else {
            // For a new destination only its directory is checked; a bare file name has no parent,
            // so the working directory stands in for it.
            String parent = to_file.getParent();
            if (parent == null)
                parent = System.getProperty("user.dir");
            File dir = new File(parent);
            if (!dir.exists()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination directory doesn't exist: " + parent);
                }
                if (abortOnError == false)
                    return;
                abort("FileCopy: destination directory doesn't exist: " + parent);
            }

            if (dir.isFile()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination is not a directory: " + parent);
                }
                if (abortOnError == false)
                    return;
                abort("FileCopy: destination is not a directory: " + parent);
            }
            if (!dir.canWrite()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination directory is unwriteable: " + parent);
                }
                if (abortOnError == false)
                    return;
                abort("FileCopy: destination directory is unwriteable: " + parent);
            }
        }

        FileInputStream from = null;  // Stream to read from source
        FileOutputStream to = null;   // Stream to write to destination
        RandomAccessFile rac = null;
        try {
            from = new FileInputStream(from_file);  // Open the files.
                                                    // Start with input stream
            if (append) {
                // RandomAccessFile in "rw" mode creates a missing file and keeps existing bytes,
                // and the seek puts writes at the current end; the FileOutputStream branch
                // truncates the destination to zero length first.
                rac = new RandomAccessFile(to_file, "rw");

                if (rac.length() > 0)
                    rac.seek(rac.length());

            } else {
                to = new FileOutputStream(to_file);    // Then output stream
            }


            byte[] buffer = new byte[4096];  // A buffer to hold file contents
            int bytes_read;                  // How many bytes in buffer?

            // A limit of zero or less, such as CopyInfo's default of -1, means copy to end of
            // file.
            long total_bytes_to_copy = info != null ? info.getNumBytesToCopy() : -1;
            long total_bytes_read = 0;

            // For the status line, the absolute path, after ZalmerioUtil.replaceAll, is cut to
            // "..." plus its last 60 characters, so a 100-character path becomes 63 characters.
            String fileName = ZalmerioUtil.replaceAll(from_file.getAbsolutePath(), "\\", "\\\\");

            if (fileName != null && fileName.length() > 60) {
                fileName = "..." + fileName.substring(fileName.length() - 60);
            }

            if (jobStatus != null) {
                jobStatus.setCurrentStatus("copying " + fileName);
            }

            // The start offset applies only when positive, and the byte limit then counts from
            // that offset rather than from the start of the file.
            if (info != null) {
                if (from != null) {
                    if (info.getStartFromByte() > 0) {
                        from.skip(info.getStartFromByte());
                    }
                }
            }

            boolean exit = false;

            // Read and write the data.
            // Loop until read() returns -1, which indicates end-of-file.
            while (true) {
                if ((bytes_read = from.read(buffer)) == -1)
                    break;      // up on eof

                total_bytes_read = total_bytes_read + bytes_read;

                // With a limit of 5000, the first read adds 4096 (total 4096, all written). The
                // second adds 4096 (total 8192), so bytes_read is cut by 3192 to 904 and the loop
                // ends after writing exactly 5000 bytes. If the source ends before the limit, end
                // of file stops the loop first.
                if (total_bytes_to_copy > 0 && total_bytes_read > total_bytes_to_copy) {
                    bytes_read = bytes_read - (int) (total_bytes_read - total_bytes_to_copy);
                    exit = true;
                }

                // Exactly one of to and rac was opened above, chosen by the append flag.
                if (to != null)
                    to.write(buffer, 0, bytes_read);  // write the bytes
                else
                    rac.write(buffer, 0, bytes_read);  // write the bytes

                if (exit)
                    break;
            }

        } finally {


            // Always close the streams, even if exceptions were thrown
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }

            if ((to != null) || (rac != null)) {
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException e) {
                    }
                }

                if (rac != null) {
                    try {
                        rac.close();
                    } catch (IOException e) {
                    }
                }

                // The timestamp is set after both handles are closed, and only when an output was
                // opened, so a copy that could not open its destination leaves an existing file's
                // time alone.
                if (info != null && info.isKeepFileLastUpdate()) {
                    to_file.setLastModified(from_file.lastModified());
                }
            }
        }

    }

    /**
     * Cuts a file in place to its first size bytes. It copies that prefix to a sibling named with
     * the current millisecond time, copies that back over the original and deletes the sibling.
     * Null or missing files, files shorter than size and non-positive sizes are returned
     * untouched; a file of exactly size bytes is still rewritten. The same File object is
     * returned.
     */
    public static File cropFile(File file, long size) throws IOException {
        if (file == null || file.exists() == false || file.length() < size || size <= 0) {
            return file;
        }

        File tmp = new File(file.getParentFile(), file.getName() + "_" + System.currentTimeMillis());

        CopyInfo copyInfo = new CopyInfo();
        copyInfo.setNumBytesToCopy(size);

        copy(file, tmp, true, null, copyInfo);

        copy(tmp, file, true);

        deleteFile(tmp);

        return file;
    }

    /**
     * Options for nativeMoveDir: USE_ONLY_NATIVE forbids the copy-and-delete fallback, and
     * IF_EXISTS_MOVE_CONTENT moves the source's direct children one by one when moving the whole
     * directory fails.
     */
    public static enum MoveParams {
        USE_ONLY_NATIVE, IF_EXISTS_MOVE_CONTENT
    }

    /**
     * Tries one atomic Files.move of the whole directory after creating the target's parent; a
     * failure to create the parent is only logged.
     */
    public static void nativeMoveDir(File sourceLocation, File targetLocation, MoveParams... params) throws IOException {
        boolean ifExists = Arrays.asList(params).contains(MoveParams.IF_EXISTS_MOVE_CONTENT);
        boolean onlyNative = Arrays.asList(params).contains(MoveParams.USE_ONLY_NATIVE);

        try {
            if (!targetLocation.getParentFile().exists() && !targetLocation.getParentFile().mkdirs()) {
                log.error("failed to make dirs to the path " + targetLocation.getParentFile().getAbsolutePath());
            }
            // AtomicMoveNotSupportedException is caught first because it is a subclass of
            // IOException, and the later catch would otherwise take it.
            Files.move(sourceLocation.toPath(), targetLocation.toPath(), StandardCopyOption.ATOMIC_MOVE);

        } catch (AtomicMoveNotSupportedException e) {
            // The fallback is copyDir with keepSource false, so each file is deleted from the
            // source as soon as it has been copied.
            if (!onlyNative) {
                copyDir(sourceLocation, targetLocation, false);
            }
        } catch (IOException e) {
            // Any other IOException, such as an existing target, is swallowed unless
            // IF_EXISTS_MOVE_CONTENT is set.
            if (ifExists) {
                File[] files = sourceLocation.listFiles();
                if (ArrayUtils.isNotEmpty(files)) {
                    for (File file : files) {
                        // Only direct children are moved, each atomically. An error from any of
                        // them propagates and leaves the children moved so far in the target.
                        Files.move(file.toPath(), Paths.get(targetLocation.getPath(), file.getName()), StandardCopyOption.ATOMIC_MOVE);
                    }
                }
            }
        }
    }

    /**
     * The chain fills in defaults: keepSource true (a copy), append false, no filter, no status,
     * no CopyInfo, overwrite true and abortOnError true.
     */
    public static void copyDir(File sourceLocation, File targetLocation) throws IOException {
        copyDir(sourceLocation, targetLocation, (JobStatus) null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, true, jobStatus);
    }

    public static void moveDir(File sourceLocation, File targetLocation) throws IOException {
        moveDir(sourceLocation, targetLocation, (JobStatus) null);
    }

    /**
     * A move is a copy with keepSource false. Each file is deleted after its own copy, so an
     * interrupted move leaves the tree split between source and target.
     */
    public static void moveDir(File sourceLocation, File targetLocation, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, false, jobStatus);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, (JobStatus) null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource,
                               JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, (FilenameFilter) null, jobStatus, null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, FilenameFilter filter,
                               JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, filter, jobStatus, null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, FilenameFilter filter,
                               JobStatus jobStatus, CopyInfo info) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, false, filter, jobStatus, info);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, boolean append,
                               FilenameFilter filter, JobStatus jobStatus, CopyInfo info) throws IOException {

        copyDir(sourceLocation, targetLocation, keepSource, append, filter, jobStatus, info, true, true);
    }

    /**
     * Unpacks a CopyRequest or MoveRequest into the full-parameter copyDir; the request's defaults
     * match those of the overload chain.
     */
    public static void copyDir(CopyRequest copyRequest) throws IOException {
        copyDir(copyRequest.getSourceLocation(), copyRequest.getTargetLocation(), copyRequest.isKeepSource(), copyRequest.isAppend(), copyRequest.getFilter(),
                copyRequest.getJobStatus(), copyRequest.getInfo(), copyRequest.isOverwrite(), copyRequest.isAbortOnError());
    }

    /**
     * Walks the tree depth first. The same filter is applied at every level, so a filter that
     * rejects directory names also stops the descent into them. With keepSource false, each file
     * is deleted right after its copy, and each directory after its children. A file that is not
     * copied keeps its source, and so does a directory that still holds entries the filter
     * selects. Each source directory is listed with list(), which returns null if the listing
     * fails.
     */
    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, boolean append,
                               FilenameFilter filter, JobStatus jobStatus, CopyInfo info, boolean overwrite, boolean abortOnError) throws IOException {
        // The target directory is created even when the filter then selects none of the children,
        // so a filtered copy can leave empty directories behind.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = null;

            if (filter != null) {
                children = sourceLocation.list(filter);
            } else {
                children = sourceLocation.list();
            }

            // The same CopyInfo goes to every file, so a byte limit or start offset applies to
            // each file separately, not to the tree as a whole.
            for (int i = 0; i < children.length; i++) {
                copyDir(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]), keepSource, append, filter, jobStatus, info, overwrite, abortOnError);
            }
        } else {
            try {
                // When moving, copy is made to throw instead of returning quietly. An uncopied
                // file then reaches the catch below and returns before the delete step. With
                // abortOnError false the error is dropped there and the file's source is kept.
                copy(sourceLocation, targetLocation, overwrite, append, jobStatus, info, abortOnError || !keepSource);
            } catch (IOException e) {
                if (abortOnError) {
                    throw e;
                }
                return;
            }
        }

        // A file that was not copied, or a directory that still holds entries the filter selects,
        // is kept.
        if (keepSource == false) {
            String[] remaining = sourceLocation.isDirectory() ? sourceLocation.list(filter) : null;
            if (remaining == null || remaining.length == 0) {
                deleteFile(sourceLocation);
            }
        }
    }

    /**
     * A single exit point for copy's failed checks, so callers see them as an IOException like any
     * other I/O error.
     */
    private static void abort(String msg) throws IOException {
        throw new IOException(msg);
    }

    /**
     * Resolves file against parent unless file is already absolute. A parent that does not exist
     * is replaced by "./", so parent /missing and file a.txt give ./a.txt.
     */
    public static File getFile(File parent, String file) {
        if (!parent.exists()) {
            parent = new File("./");
        }

        File result = new File(file);
        if (!result.isAbsolute()) {
            result = new File(parent, file);
        }

        return result;
    }

    public static String getStringFormFile(File file) {
        return getStringFormFile(file, false);
    }

    /**
     * Reads lines with FileReader, which uses the platform default charset, and joins them with
     * nothing between them, or with "\n" after each when useLineSeparator is set. The result is
     * trimmed, so "a\nb\n" gives "ab" or "a\nb". A missing file gives null, while a read error is
     * logged and yields the lines read so far.
     */
    public static String getStringFormFile(File file, boolean useLineSeparator) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            if (!file.exists())
                return null;
            reader = new BufferedReader(new FileReader(file));

            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);

                if (useLineSeparator) {
                    buffer.append("\n");
                }
            }
        } catch (Exception e) {
            log.error("Failed to get string from file " + file, e);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }


        return buffer.toString().trim();
    }

    /**
     * Deletes a file, or a whole tree, with three attempts per entry.
     */
    public static boolean deleteFile(File f) throws IOException {
        return deleteFile(f, true);
    }

    public static boolean deleteFile(File f, int numTries) throws IOException {
        return deleteFile(f, true, null, true, numTries, FILE_OPERATION_ATTEMPT_INTERVAL);
    }

    public static boolean deleteFile(File f, boolean deleteSelf) throws IOException {
        return deleteFile(f, deleteSelf, null, true);
    }

    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter) throws IOException {
        return deleteFile(f, deleteSelf, filter, true);
    }

    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter, boolean recurse) throws IOException {
        return deleteFile(f, deleteSelf, filter, recurse, FILE_OPERATION_ATTEMPTS, FILE_OPERATION_ATTEMPT_INTERVAL);
    }

    /**
     * Deletes a directory's children first and then f itself, with up to numTries attempts and
     * sleepInterval ms between them. Returns true only when every child deletion succeeded and f
     * is gone or deleteSelf is false. A null f returns false, and a file that is already missing
     * counts as deleted.
     */
    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter,
                                     boolean recurse, int numTries, int sleepInterval) throws IOException {

        if (f == null)
            return false;
        boolean deleteOk = true;
        if (f.isDirectory()) {
            File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Children go through the one-argument overload, so filter and recurse act
                    // only at this top level and a selected subdirectory is deleted entirely. With
                    // recurse false, subdirectories are skipped, and f then stays, because
                    // File.delete fails on a directory that is not empty.
                    if (recurse || !files[i].isDirectory()) {
                        boolean deleted = deleteFile(files[i]);
                        if (deleted == false) {
                            deleteOk = false;
                        }
                    }
                }
            }
        }
        // exists starts from the current state, so a missing file gets no delete attempt. numTries
        // of zero also makes no attempt, which leaves an existing file in place and the result
        // false.
        boolean exists = f.exists();
        if (deleteSelf) {
            for (int i = 0; exists && i < numTries; i++) {
                if (i > 0) {
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (Exception e) {
                    }
                }
                exists = !f.delete();
            }
            if (exists) {
                log.error("Failed to delete file " + f);
            }
        }
        return (deleteOk && (exists == false || deleteSelf == false));
    }

    public static void createFile(String dir, String fileName) {
        createFile(new File(dir), fileName);
    }

    /**
     * Creates an empty file named fileName in dir, or truncates it to zero length if it exists, by
     * opening a FileWriter on it. Any failure, such as a missing dir, is ignored without logging.
     */
    public static void createFile(File dir, String fileName) {
        File f = new File(dir, fileName);

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(f));
        } catch (Exception e) {
            return;
        } finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * Searches depth first under rootDir for a directory whose name equals dirName, ignoring case,
     * and which directly holds a file whose whole name matches the regular expression
     * fileNamePattern. The first match in listing order wins, and the parent of that directory is
     * returned. Depth counts rootDir's children as level 0, so maxLevel 0 checks only those and a
     * negative maxLevel finds nothing.
     */
    public static File findDirPath(File rootDir, String dirName, String fileNamePattern, int maxLevel) {
        return findDirPath(rootDir, dirName, fileNamePattern, 0, maxLevel);
    }

    /**
     * Example with maxLevel 1, dirName "logs" and pattern ".*\\.log", for root/a/logs/x.log. Level
     * 0 sees a, which does not match, and recurses into it at level 1. There logs holds x.log, so
     * root/a/logs comes back. The level-0 frame alone converts the result to its parent, root/a.
     */
    private static File findDirPath(File rootDir, String dirName, String fileNamePattern, int level, int maxLevel) {
        if (level > maxLevel) {
            return null;
        }
        File result = null;
        if (rootDir == null || (rootDir.exists() == false) || (rootDir.isDirectory() == false)) {
            return null;
        }

        File[] files = rootDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }

        File f = null;
        for (int i = 0; i < files.length; i++) {
            f = files[i];

            if (f.isDirectory()) {
                // A directory with the right name but no matching file does not end the search;
                // the search continues inside it.
                if ((f.getName().toLowerCase().equals(dirName.toLowerCase())) && containsFile(f, fileNamePattern)) {
                    result = f;
                } else {
                    result = findDirPath(f, dirName, fileNamePattern, level + 1, maxLevel);
                }

                if (result != null) {
                    break;
                }
            }
        }

        if (level == 0 && result != null) {
            return result.getParentFile();
        }

        return result;
    }

    /**
     * Pattern.matches requires the regex to match the whole name, so "log" does not match a.log
     * while ".*log" does. A null or empty pattern, or a dir that is not a directory, gives false.
     */
    public static boolean containsFile(File dir, final String fileNamePattern) {
        if ((dir == null) || (dir.isDirectory() == false) || (fileNamePattern == null) || fileNamePattern.length() == 0) {
            return false;
        }

        File[] file = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return Pattern.matches(fileNamePattern, name);
            }
        });

        if (file == null || file.length <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces the file's content with msg in the platform default charset, creating the file if
     * needed; PrintWriter.print writes a null msg as the text "null". Failures, such as a missing
     * parent directory, are logged and not thrown.
     */
    public static void writeMessageToFile(File statusFile, String msg) {
        if (statusFile == null) {
            return;
        }

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(statusFile));
            pw.print(msg);
            pw.flush();
        } catch (Exception e) {
            log.error("Failed to write message to file " + statusFile.getAbsolutePath(), e);
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static long getFileSize(File f) {
        return getFileSize(f, null, true);
    }

    /**
     * Sums file lengths under f. The filter is passed down, so it applies at every level to both
     * file and directory names, and a rejected directory is not counted at all. recurse false
     * counts only f's direct files. A missing f gives 0 through File.length.
     */
    public static long getFileSize(File f, FilenameFilter filter, boolean recurse) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (recurse || !files[i].isDirectory()) {
                        size = size + getFileSize(files[i], filter, recurse);
                    }
                }
            }
        } else {
            size = size + f.length();
        }

        return size;
    }


    /**
     * Returns a reversed copy and leaves the input unchanged, so {1,2,3} becomes {3,2,1}; the
     * readers below use it to switch byte order.
     */
    public static byte[] updateReverseBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[bytes.length - i - 1];
        }

        return result;
    }

    /**
     * Reads two bytes and decodes them low byte first through readShort(byte[]), so here reverse
     * true means big-endian, the opposite of readInt's flag. File bytes 01 02 give 513, or 258
     * with reverse. -1 marks end of file and lies outside the 0..65535 range of results, and a
     * single remaining byte leaves the second byte zero.
     */
    public static int readShort(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[2];
        int read = f.read(bytes);
        if (read == -1) {
            return -1;
        }

        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }

        return readShort(bytes);
    }

    /**
     * Reads four bytes, decoded big-endian, or little-endian with reverse. The -1 returned at end
     * of file is also what bytes FF FF FF FF decode to.
     */
    public static int readInt(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[4];
        int read = f.read(bytes);
        if (read == -1) {
            return -1;
        }

        return readInt(bytes, reverse);
    }

    /**
     * reverse turns readInt(byte[])'s big-endian decode into little-endian, so bytes 02 01 00 00
     * give 258.
     */
    public static int readInt(byte[] bytes, boolean reverse) throws Exception {
        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }

        return readInt(bytes);
    }

    /**
     * Reads numBytes bytes, reverses them if asked, and hands them to ZalmerioUtil.bytesToHex;
     * gives null at end of file.
     */
    public static String readHex(RandomAccessFile f, boolean reverse, int numBytes) throws Exception {
        byte[] bytes = new byte[numBytes];
        int read = f.read(bytes);
        if (read == -1) {
            return null;
        }

        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }

        return ZalmerioUtil.bytesToHex(bytes);
    }

    /**
     * Eight bytes, decoded big-endian unless reverse is set; gives -1 at end of file.
     */
    public static long readLong(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[8];
        int read = f.read(bytes);
        if (read == -1) {
            return -1;
        }

        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }

        return readLong(bytes);
    }

    /**
     * Big-endian: bytes[0] is the high byte and keeps its sign, and the other three are masked to
     * 0..255. {0x00,0x00,0x01,0x02} gives 258 and {0xFF,0xFF,0xFF,0xFE} gives -2. The array needs
     * at least four bytes.
     */
    public static int readInt(byte[] bytes) {
        int ch1 = (int) bytes[0];
        int ch2 = bytes[1] & 255;
        int ch3 = bytes[2] & 255;
        int ch4 = bytes[3] & 255;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * Unlike readInt, bytes[0] is the low byte here, and bytes[1] is the high byte; both are
     * masked to 0..255. For example, {0x02,0x01} gives 258 and {0x80,0x00} gives 128.
     */
    public static int readShort(byte[] bytes) {
        int ch1 = bytes[0] & 255;
        int ch2 = bytes[1] & 255;
        return ((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Big-endian like readInt, with byte 0 carrying the sign. Bytes 1 to 4 are widened to long
     * before shifting, since (x & 255) << 24 in int arithmetic turns negative for x of 128 and up.
     * Bytes 5 to 7 stay within int. {0,0,0,0,0,0,1,0} gives 256.
     */
    public static long readLong(byte readBuffer[]) {
        return (((long) readBuffer[0] << 56) +
                ((long) (readBuffer[1] & 255) << 48) +
                ((long) (readBuffer[2] & 255) << 40) +
                ((long) (readBuffer[3] & 255) << 32) +
                ((long) (readBuffer[4] & 255) << 24) +
                ((readBuffer[5] & 255) << 16) +
                ((readBuffer[6] & 255) << 8) +
                ((readBuffer[7] & 255) << 0));
    }

    /**
     * Makes sure the directory exists, creating it with up to three attempts.
     */
    public static boolean dirExists(File dir) {
        return dirExists(dir, FILE_OPERATION_ATTEMPTS, true);
    }

    /**
     * With create true, each attempt checks existence and otherwise calls mkdirs, sleeping 100 ms
     * between attempts. A directory made meanwhile by someone else is picked up by the next check
     * even if this mkdirs failed. With create false it checks once, whatever positive numChecks
     * is. numChecks 0 returns false without checking and logs when create is true; a negative
     * value is a plain exists() call.
     */
    public static boolean dirExists(File dir, int numChecks, boolean create) {
        if (numChecks >= 0) {
            boolean exists = false;
            for (int i = 0; exists == false && i < numChecks; i++) {
                if (i > 0) {
                    try {
                        Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL);
                    } catch (Exception e) {
                    }
                }
                exists = dir.exists();
                if (create == false) {
                    break;
                }
                if (exists == false) {
                    exists = dir.mkdirs();
                }
            }
            if (create && exists == false) {
                log.error("Failed to create directory " + dir);
            }
            return exists;
        } else {
            return dir.exists();
        }
    }

    public static boolean rename(File source, File target) {
        return rename(source, target, FILE_OPERATION_ATTEMPTS, false);
    }

    public static boolean rename(File source, File target, boolean overwriteExistingFile) {
        return rename(source, target, FILE_OPERATION_ATTEMPTS, overwriteExistingFile);
    }

    /**
     * Retries File.renameTo up to numChecks times, 100 ms apart, and logs if every attempt fails;
     * zero makes no attempt and logs. With overwriteExistingFile, an existing target is deleted
     * before each attempt, and the attempt is skipped when that delete fails. Without it, whether
     * renameTo replaces an existing target depends on the platform. A negative numChecks makes one
     * attempt with no sleep and no log.
     */
    public static boolean rename(File source, File target, int numChecks, boolean overwriteExistingFile) {
        if (numChecks >= 0) {
            boolean renamed = false;
            for (int i = 0; renamed == false && i < numChecks; i++) {
                if (i > 0) {
                    try {
                        Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL);
                    } catch (Exception e) {
                    }
                }
                if ((overwriteExistingFile == false) || (target.exists() == false) || target.delete()) {
                    renamed = source.renameTo(target);
                }
            }
            if (renamed == false) {
                log.error("Failed to rename file " + source + " to " + target);
            }

            return renamed;
        } else {
            if (overwriteExistingFile && target.exists()) {
                if (target.delete() == false) {
                    return false;
                }
            }
            return source.renameTo(target);
        }
    }

    /**
     * Ad hoc entry point that counts the lines of a fixed local file from byte offset 5000, prints
     * the count and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        int i = linesCount("C:\\workspace\\current\\dev\\savedSearch\\platform\\savedSearch\\SEARCH_Test1_1686635758636\\agg\\5_minutes\\files\\final.log.2023-06-13-08", 5000L);
        System.out.println("i = " + i);
        System.exit(0);
    }

    /**
     * Per-copy options read by copy. numBytesToCopy and startFromByte take effect only when
     * positive, so their -1 defaults mean the whole file from its start. keepFileLastUpdate copies
     * the source's modification time onto the destination.
     */
    public static class CopyInfo {
        boolean keepFileLastUpdate;
        long numBytesToCopy = -1;
        long startFromByte = -1;

        public boolean isKeepFileLastUpdate() {
            return keepFileLastUpdate;
        }

        public void setKeepFileLastUpdate(boolean keepFileLastUpdate) {
            this.keepFileLastUpdate = keepFileLastUpdate;
        }

        public long getNumBytesToCopy() {
            return numBytesToCopy;
        }

        public void setNumBytesToCopy(long numBytesToCopy) {
            this.numBytesToCopy = numBytesToCopy;
        }

        public long getStartFromByte() {
            return startFromByte;
        }

        public void setStartFromByte(long startFromByte) {
            this.startFromByte = startFromByte;
        }
    }

    public static Object readFromSerializedFile(String path) throws Exception {
        return readFromSerializedFile(path, false);
    }

    public static Object readFromSerializedFile(String path, boolean compress) throws Exception {
        return readFromSerializedFile(path, compress, false);
    }

    /**
     * Reads one serialized object, gunzipping first when compress is set. The early null needs
     * both path and path.tmp to be missing, so a file caught between the writer's delete and
     * rename still enters the loop, where only the main path is read. With retryOnFail the count
     * and pause come from configuration, by default 10 attempts and 100 ms, about 0.9 s of
     * waiting. An exception is rethrown only from the last attempt, and a null object leads to
     * another attempt.
     */
    public static Object readFromSerializedFile(String path, boolean compress, boolean retryOnFail) throws Exception {
        Object result = null;
        File serializedFile = new File(path);
        File tmpSerializedFile = new File(path + ".tmp");
        if (!serializedFile.exists() && !tmpSerializedFile.exists()) {
            return null;
        }

        InputStream fis = null;
        ObjectInputStream ois = null;

        int numberOfRetries = retryOnFail ? getFileReadAttempts() : 1;
        long sleep = numberOfRetries == 1 ? -1 : getFileReadAttemptsSleepInterval();

        for (int i = 0; i < numberOfRetries; i++) {
            try {
                if (i > 0 && sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception e) {
                    }
                }

                // On retries a missing main file is waited for rather than opened, and at the last
                // attempt it ends the read with null instead of an exception. On the first attempt
                // the open itself fails, and that exception is retried like any other.
                if (i > 0 && !serializedFile.exists()) {
                    if (i == numberOfRetries - 1) {
                        return null;
                    } else {
                        continue;
                    }
                }

                fis = new FileInputStream(serializedFile);
                // May wrap the stream in a BufferedInputStream, depending on the settings loaded
                // by updateFileInputStreamProps.
                fis = FileUtil.createFileInputStream(fis);
                ois = compress ? new ObjectInputStream(new GZIPInputStream(fis)) : new ObjectInputStream(fis);

                result = ois.readObject();

                if (result == null) {
                    continue;
                } else {
                    break;
                }

            } catch (Exception e) {
                if (i == numberOfRetries - 1) {
                    throw e;
                } else {
                    continue;
                }
            } finally {
                // Closing the ObjectInputStream also closes the streams it wraps, so fis is closed
                // on its own only when the object stream was never built.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    public static void writeToSerializedFile(String path, Object obj, boolean overwrite) throws Exception {
        writeToSerializedFile(path, obj, overwrite, false);
    }

    public static void writeToSerializedFile(String path, Object obj, boolean overwrite, boolean compress) throws Exception {
        writeToSerializedFile(path, obj, overwrite, compress, false);
    }

    /**
     * Serializes obj, gzipped if asked, into path.tmp, and only then touches path: with overwrite
     * the old file is deleted, and rename moves the temp file into place with three attempts.
     * Readers thus find the old content, the complete new content or, in the gap, only the .tmp
     * file. An exception while writing leaves path untouched. checkForCreateDirectory creates
     * missing parents and throws FileNotFoundException if that fails.
     */
    public static void writeToSerializedFile(String path, Object obj, boolean overwrite, boolean compress, boolean checkForCreateDirectory) throws Exception {
        File serializedFile = new File(path);

        if (checkForCreateDirectory) {
            File dir = serializedFile.getParentFile().getAbsoluteFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new FileNotFoundException("unable to create directories for " + dir);
            }
        }

        File tmpSerializedFile = new File(path + ".tmp");

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(tmpSerializedFile);
            oos = compress ? new ObjectOutputStream(new GZIPOutputStream(fos)) : new ObjectOutputStream(fos);

            oos.writeObject(obj);
        } finally {
            // Closing the ObjectOutputStream also finishes the GZIP trailer and closes fos; fos is
            // closed directly only if the object stream was never built.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }


        if (overwrite) {
            FileUtil.deleteFile(serializedFile);
        }

        FileUtil.rename(tmpSerializedFile, serializedFile);
    }


    /**
     * Writes through the five-argument overload, then prunes the target's directory when
     * maxFilesToKeep is positive and a comparator is set. Every entry of that directory is a
     * candidate, the file just written included, so the comparator must sort the entries to drop
     * first. After sorting, all but the last maxFilesToKeep entries are deleted. With a positive
     * minTimetoKeep, only those modified more than that many milliseconds ago are deleted.
     */
    public static void writeToSerializedFile(FileWritePersistencyRequest request) throws Exception {
        writeToSerializedFile(request.getPath(), request.getObj(), request.isOverwrite(), request.isCompress(), request.isCheckForCreateDirectory());

        if (request.getMaxFilesToKeep() > 0 && request.getBackupFilesComparator() != null) {
            String path = request.getPath();
            File f = new File(path);

            if (f.exists()) {
                int maxFilesToKeep = request.getMaxFilesToKeep();

                File dir = f.getParentFile();
                File[] files = dir.listFiles();

                if (maxFilesToKeep >= 1) {
                    long minTime = -1;

                    if (request.getMinTimetoKeep() > 0) {
                        minTime = System.currentTimeMillis() - request.getMinTimetoKeep();
                    }

                    if (files != null && files.length > 1) {
                        Arrays.sort(files, request.getBackupFilesComparator());
                    }

                    // With 7 entries and maxFilesToKeep 5, indexes 0 and 1 are candidates. With
                    // minTimetoKeep 3600000, each is deleted only if its modification time is more
                    // than an hour old. File.delete leaves a non-empty directory in place.
                    for (int i = 0; i < files.length - maxFilesToKeep; i++) {
                        long l;

                        if (minTime <= 0 || (l = files[i].lastModified()) < minTime) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fluent options for the request form of writeToSerializedFile, whose setters return this for
     * chaining. maxFilesToKeep and minTimetoKeep default to -1, which turns off pruning and the
     * age limit, and pruning also needs backupFilesComparator.
     */
    public static class FileWritePersistencyRequest {
        protected String path = null;
        protected Object obj = null;
        protected boolean overwrite = false;
        protected boolean compress = false;
        protected boolean checkForCreateDirectory = false;
        protected int maxFilesToKeep = -1;
        protected long minTimetoKeep = -1;
        protected Comparator<File> backupFilesComparator = null;

        public FileWritePersistencyRequest() {
        }

        public FileWritePersistencyRequest(String path, Object obj) {
            this.path = path;
            this.obj = obj;
        }

        public String getPath() {
            return path;
        }

        public FileWritePersistencyRequest setPath(String path) {
            this.path = path;
            return this;
        }

        public Object getObj() {
            return obj;
        }

        public FileWritePersistencyRequest setObj(Object obj) {
            this.obj = obj;
            return this;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public FileWritePersistencyRequest setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        public boolean isCompress() {
            return compress;
        }

        public FileWritePersistencyRequest setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public boolean isCheckForCreateDirectory() {
            return checkForCreateDirectory;
        }

        public FileWritePersistencyRequest setCheckForCreateDirectory(boolean checkForCreateDirectory) {
            this.checkForCreateDirectory = checkForCreateDirectory;
            return this;
        }

        public int getMaxFilesToKeep() {
            return maxFilesToKeep;
        }

        public FileWritePersistencyRequest setMaxFilesToKeep(int maxFilesToKeep) {
            this.maxFilesToKeep = maxFilesToKeep;
            return this;
        }

        public Comparator<File> getBackupFilesComparator() {
            return backupFilesComparator;
        }

        public FileWritePersistencyRequest setBackupFilesComparator(Comparator<File> backupFilesComparator) {
            this.backupFilesComparator = backupFilesComparator;
            return this;
        }

        public long getMinTimetoKeep() {
            return minTimetoKeep;
        }

        public FileWritePersistencyRequest setMinTimetoKeep(long minTimetoKeep) {
            this.minTimetoKeep = minTimetoKeep;
            return this;
        }
    }


    public static String readFromFile(String path) throws Exception {
        return readFromFile(path, false);
    }

    /**
     * Text counterpart of readFromSerializedFile, with the same existence check, retry count and
     * pause. The whole file is read as UTF-8 through getFileContent, the first successful read
     * ends the loop, and an exception escapes only from the last attempt.
     */
    public static String readFromFile(String path, boolean retryOnFail) throws Exception {
        String result = null;

        File file = new File(path);
        File tmpFile = new File(path + ".tmp");

        if (!file.exists() && !tmpFile.exists()) {
            return null;
        }

        int numberOfRetries = retryOnFail ? getFileReadAttempts() : 1;
        long sleep = numberOfRetries == 1 ? -1 : getFileReadAttemptsSleepInterval();

        for (int i = 0; i < numberOfRetries; i++) {
            try {
                if (i > 0 && sleep > 0) {
                    ZalmerioUtil.sleep(sleep);
                }

                if (i > 0 && !file.exists()) {
                    if (i == numberOfRetries - 1) {
                        return null;
                    } else {
                        continue;
                    }
                }

                result = FileUtil.getFileContent(file.getAbsolutePath());

                if (result == null) {
                    continue;
                } else {
                    break;
                }

            } catch (Exception e) {
                if (i == numberOfRetries - 1) {
                    throw e;
                } else {
                    continue;
                }
            }
        }

        return result;
    }

    /**
     * Defaults: replace an existing file and do not create directories.
     */
    public static void writeToFile(String path, Object obj) throws Exception {
        writeToFile(path, obj, true, false);
    }

    /**
     * Writes String.valueOf(obj), so null becomes "null", to path.tmp with setFileContent. It then
     * optionally deletes the old file and renames the temp file into place, the same order as
     * writeToSerializedFile. makeDirIfNeeded creates missing parents first.
     */
    public static void writeToFile(String path, Object obj, boolean overwrite, boolean makeDirIfNeeded) throws Exception {
        File file = new File(path);

        if (makeDirIfNeeded) {
            File dir = file.getParentFile().getAbsoluteFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new FileNotFoundException("unable to create directories for " + dir);
            }
        }

        String tmpPath = path + ".tmp";
        File tmpFile = new File(tmpPath);

        FileUtil.setFileContent(tmpPath, String.valueOf(obj));

        if (overwrite) {
            FileUtil.deleteFile(file);
        }

        FileUtil.rename(tmpFile, file);
    }

    public static InputStream createFileInputStream(String fileName) throws FileNotFoundException {
        return createFileInputStream(new File(fileName));
    }

    public static InputStream createFileInputStream(File file) throws FileNotFoundException {
        return createFileInputStream(new FileInputStream(file));
    }

    /**
     * Uses the shared static buffer size set by updateFileInputStreamProps.
     */
    public static InputStream createFileInputStream(InputStream fileInputStream) {
        return createFileInputStream(fileInputStream, bufferSizeInKB);
    }

    /**
     * Buffer size for wrapped file streams, in KB. It stays -1 until updateFileInputStreamProps
     * runs, and -1 selects BufferedInputStream's default size.
     */
    public static int bufferSizeInKB = -1;
    /**
     * Wrapping stays off until updateFileInputStreamProps has run, so before then
     * createFileInputStream returns the raw stream.
     */
    public static boolean bufferFileInputStreamEnabled = false;

    /**
     * Loads buffering settings from Configuration: fileUtil.fileBufferSize.cluster (default 8) in
     * cluster mode, fileUtil.fileBufferSize.standalone (default 4) otherwise, and
     * fileUtil.fileBufferSize.enabled (default true). The values are static, shared by every
     * caller, and apply to streams created after this call.
     */
    public static void updateFileInputStreamProps() {
        bufferSizeInKB = Configuration.getInstance().isCluster() ? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileUtil.fileBufferSize" +
                ".cluster", 8) : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileUtil.fileBufferSize" +
                ".standalone", 4);

        bufferFileInputStreamEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("fileUtil.fileBufferSize.enabled", true);
    }

    /**
     * Only a FileInputStream is wrapped, so a stream that is already buffered, or of any other
     * kind, comes back as passed. A positive size is in KB, so 8 gives an 8192-byte buffer; zero
     * or less uses the default size.
     */
    public static InputStream createFileInputStream(InputStream inputStream, int bufferSizeInKB) {
        if (bufferFileInputStreamEnabled && inputStream instanceof FileInputStream) {
            if (bufferSizeInKB <= 0) {
                return new BufferedInputStream(inputStream);
            } else {
                return new BufferedInputStream(inputStream, 1024 * bufferSizeInKB);
            }
        }

        return inputStream;
    }

    /**
     * Number of read attempts, from fileUtil.fileReadAttempts (default 10). Zero or less is raised
     * to 1, so there is always at least one attempt.
     */
    public static int getFileReadAttempts() {
        int readAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("fileUtil.fileReadAttempts", 10);

        if (readAttempts <= 0)
            readAttempts = 1;

        return readAttempts;
    }

    /**
     * Pause between read attempts in ms, from fileUtil.fileReadAttemptsSleepInterval, defaulting
     * to FILE_OPERATION_ATTEMPT_INTERVAL.
     */
    public static long getFileReadAttemptsSleepInterval() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileUtil.fileReadAttemptsSleepInterval", FILE_OPERATION_ATTEMPT_INTERVAL);
    }

    /**
     * Zips the tree under directory, with entry names relative to directory itself.
     */
    public static final boolean zipDirectory(File directory, File zipFile) throws IOException {
        return zipDirectory(new File[]{directory}, null, zipFile);
    }

    /**
     * Writes every regular file under each directories[i] into one zip, with entry names relative
     * to bases[i]. bases needs at least as many elements as directories, and each base must prefix
     * its directory's path. Missing parents of the zip are created. Returns false only for a null
     * array, otherwise true once the stream is closed.
     */
    public static final boolean zipDirectory(File[] directories, File[] bases, File zipFile) throws IOException {
        if (directories == null) {
            return false;
        }

        if (bases == null) {
            bases = directories;
        }

        zipFile = zipFile.getAbsoluteFile();
        if ((zipFile.getParentFile().exists() == false) && (zipFile.getParentFile().mkdirs() == false)) {
            throw new IOException("Unable to create parent directories - " + zipFile.getParentFile());
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        for (int i = 0; i < directories.length; i++) {
            File directory = directories[i];
            zip(directory, bases[i], zos);
        }
        zos.close();
        return true;
    }

    /**
     * Recurses with the same base, so nested files keep their full relative path. Directories get
     * no entries of their own, so an empty directory does not appear in the archive.
     */
    private static final void zip(File directory, File base, ZipOutputStream zos) throws IOException {
        File[] files = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (int i = 0, n = files.length; i < n; i++) {
            if (files[i].isDirectory()) {
                zip(files[i], base, zos);
            } else {
                FileInputStream in = new FileInputStream(files[i]);
                ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
                entry.setTime(files[i].lastModified());
                zos.putNextEntry(entry);
                while (-1 != (read = in.read(buffer))) {
                    zos.write(buffer, 0, read);
                }
                in.close();
            }
        }
    }

    public static void deleteChildrenByTimestamp(File dir, long timestamp) {
        deleteChildrenByTimestamp(dir, timestamp, false);
    }

    public static void deleteChildrenByTimestamp(File dir, long timestamp, boolean deleteSelf) {
        deleteChildrenByTimestamp(dir, timestamp, deleteSelf, true);
    }

    /**
     * Deletes every file under dir whose modification time is earlier than timestamp, for example
     * now minus 86400000 for files over a day old, and removes subdirectories left empty.
     * Directories are not checked for age. Subdirectories are handled with deleteSelf true and
     * without the existence check, since listFiles just returned them. Deletion errors are
     * ignored.
     */
    public static void deleteChildrenByTimestamp(File dir, long timestamp, boolean deleteSelf, boolean checkExists) {
        if (dir == null || (checkExists && !dir.exists())) {
            return;
        }

        dir = dir.getAbsoluteFile();

        File[] children = dir.listFiles();

        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                File child = children[i];

                if (child.isDirectory()) {
                    deleteChildrenByTimestamp(child, timestamp, true, false);
                } else {
                    if (child.lastModified() < timestamp) {
                        try {
                            deleteFile(child);
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }

        if (deleteSelf) {
            // Listed again because the loop above may have emptied the directory; dir is removed
            // only if this fresh listing finds nothing.
            children = dir.listFiles();

            if (children == null || children.length == 0) {
                try {
                    deleteFile(dir);
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Creates f if it is missing. FileOutputStream opens for writing from the start, so an
     * existing f is truncated to zero bytes rather than merely having its time updated. Failures
     * are ignored.
     */
    public static void touch(File f) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void createFileAndPathIfDoesntExist(File file) throws IOException {
        createFileAndPathIfDoesntExist(file, false);
    }

    /**
     * Creates missing parent directories and an empty file. An existing file is left as is, and it
     * is logged at error level only when writeToLogIfExists is set. When the parent is created
     * here, the file is created right after it, so the exists check below skips a second creation.
     */
    public static void createFileAndPathIfDoesntExist(File file, boolean writeToLogIfExists) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }

        if (!file.exists()) {
            new FileOutputStream(file).close();
        } else {
            if (writeToLogIfExists) {
                log.error("the file exists " + file.getPath());
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; a relative path resolves against
     * the working directory.
     */
    public static String getFileContent(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path).toAbsolutePath());
        return new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Files.writeString encodes as UTF-8 and by default creates or truncates the file.
     */
    public static void setFileContent(String path, String text) throws IOException {
        Files.writeString(Paths.get(path).toAbsolutePath(), text);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * A CopyRequest that deletes the source as it goes. As a non-static inner class it needs an
     * enclosing FileUtil instance, as in new FileUtil().new MoveRequest(src, dst).
     */
    public class MoveRequest extends CopyRequest {

        public MoveRequest(File sourceLocation, File targetLocation) {
            super(sourceLocation, targetLocation);
            keepSource = false;
        }

    }

    /**
     * Parameters for copyDir(CopyRequest), with the short overloads' defaults: copy rather than
     * move, truncate rather than append, overwrite existing files and throw on the first failure.
     * Like MoveRequest, it is built from a FileUtil instance.
     */
    public class CopyRequest {
        protected File sourceLocation;
        protected File targetLocation;
        protected boolean keepSource = true;
        protected boolean append = false;
        protected FilenameFilter filter = null;
        protected JobStatus jobStatus = null;
        protected CopyInfo info = null;
        protected boolean overwrite = true;
        protected boolean abortOnError = true;

        public CopyRequest(File sourceLocation, File targetLocation) {
            this.sourceLocation = sourceLocation;
            this.targetLocation = targetLocation;
        }

        public File getSourceLocation() {
            return sourceLocation;
        }

        public void setSourceLocation(File sourceLocation) {
            this.sourceLocation = sourceLocation;
        }

        public File getTargetLocation() {
            return targetLocation;
        }

        public void setTargetLocation(File targetLocation) {
            this.targetLocation = targetLocation;
        }

        public boolean isKeepSource() {
            return keepSource;
        }

        public void setKeepSource(boolean keepSource) {
            this.keepSource = keepSource;
        }

        public boolean isAppend() {
            return append;
        }

        public void setAppend(boolean append) {
            this.append = append;
        }

        public FilenameFilter getFilter() {
            return filter;
        }

        public void setFilter(FilenameFilter filter) {
            this.filter = filter;
        }

        public JobStatus getJobStatus() {
            return jobStatus;
        }

        public void setJobStatus(JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }

        public CopyInfo getInfo() {
            return info;
        }

        public void setInfo(CopyInfo info) {
            this.info = info;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public void setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
        }

        public boolean isAbortOnError() {
            return abortOnError;
        }

        public void setAbortOnError(boolean abortOnError) {
            this.abortOnError = abortOnError;
        }
    }

    /**
     * Counts newline bytes from byte offset startPos to end of file, plus one for a last line
     * without a newline. "a\nb" and "a\nb\n" both give 2, and empty input gives 0. Bytes are
     * counted, not characters, so "\r\n" counts once. Starting inside a line counts the rest of
     * that line as a line. On error the failure is logged and the count reached so far is
     * returned.
     */
    public static int linesCount(String path, long startPos) throws IOException {
        int noOfLines = 0;
        RandomAccessFile aFile = null;
        try {
            aFile = new RandomAccessFile(path, "r");
            aFile.seek(startPos);
            FileChannel inChannel = aFile.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            /**
             * Tracks whether the last line lacks a trailing 0x0A byte,
             * so that an unterminated last line is still counted.
             */
            boolean afterEOL = false;
            while (inChannel.read(buffer) > 0) {
                buffer.flip();
                // flip sets the limit to the number of bytes just read, so the loop visits only
                // those, and clear readies the buffer for the next read.
                for (int i = 0; i < buffer.limit(); i++) {
                    char currentByte = (char) buffer.get();
                    if (currentByte == '\n') {
                        noOfLines++;
                        afterEOL = false;
                    } else {
                        afterEOL = true;
                    }

                }
                buffer.clear();
            }

            if (afterEOL) {
                noOfLines++;
            }
            inChannel.close();

        } catch (Exception e) {
            log.error("Failed to count lines for file " + path + " from position " + startPos);
        } finally {
            if (aFile != null) {
                try {
                    aFile.close();
                } catch (Exception e) {
                }
            }
        }


        return noOfLines;
    }

    /**
     * Copies inputStream to f, creating f's parent directories and replacing any existing content.
     * A null stream writes nothing and creates no file. Once the output has been opened, the input
     * stream is closed here too, so the caller must not use it afterwards.
     */
    public static void writeStreamToFile(File f, InputStream inputStream) throws Exception {
        FileOutputStream fout = null;
        try {
            if (inputStream != null) {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                fout = new FileOutputStream(f);

                byte[] buffer = new byte[1024];


                int length;
                //copy the file content in bytes
                while ((length = inputStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, length);
                }
                fout.flush();
                fout.close();
            }
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
