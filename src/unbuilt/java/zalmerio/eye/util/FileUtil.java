/*
 * Static helpers for local files and directories: copying with byte ranges and append, recursive
 * copying, moving and deleting, small text and binary reads, zipping, and storing objects with
 * Java serialization. File copies go through overloads that all end in the seven-argument copy.
 * Directory copies and moves go through the nine-argument copyDir, which recurses, calls copy for
 * each file and calls deleteFile to remove moved sources. Progress and refusals are reported to an
 * optional JobStatus, and an abortOnError flag decides whether a refusal throws IOException or
 * returns quietly. Deletes, renames and directory creation retry a few times with a short pause,
 * and serialized objects are written to a temporary sibling and then renamed into place, so
 * retrying readers can wait for the final file.
 */
package zalmerio.eye.util;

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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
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
     * Shared log4j logger; the shown methods write to it only at error level, when a delete,
     * rename, directory creation, read or write fails.
     */
    protected static final Logger   log                     = Logger.getLogger(FileUtil.class);
    
    /**
     * Default number of tries for deleteFile, dirExists and rename; each retry loop sleeps only
     * between tries, so three tries pause at most twice.
     */
    public static final int     FILE_OPERATION_ATTEMPTS         = 3;
    /**
     * Pause in milliseconds between those tries; it is also the default for the configured
     * read-retry pause in getFileReadAttemptsSleepInterval.
     */
    public static final int     FILE_OPERATION_ATTEMPT_INTERVAL = 100;
    
    public static final String  DEFAULT_LOCK_FILE_NAME          = ".lock";
    /**
     * Suffix of the staging file that writeToSerializedFile fills before renaming it onto the
     * target; readFromSerializedFile also treats its presence as a sign that data is coming.
     */
    public static final String  TEMP_FILE_NAME_SUFFIX           = ".tmp";

    /**
     * Platform line separator, read once from the system properties when the class loads.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * method to copy the given file to the specified location
     * @param fromName defines the source file 
     * @param toName defines the target
     * @param overwrite defines whether to overwrite the existing file. 
     * @throws IOException is an I/O error occurs during copying or File can't be created.
     */
    public static void copy(String fromName, String toName, boolean overwrite)
        throws IOException {
        // Delegates with no status reporter; every copy overload ends in the seven-argument copy,
        // with append off and abortOnError on unless the caller passes them.
        copy(fromName, toName, overwrite, null);
    }
    
    /**
     * method to copy the given file to the destination.
     * If the destination is an existing directory the file is copied into it.
     * @param fromName defines a source
     * @param toName defines a target
     * @param overwrite defines whether to overwrite an existing file.
     * @param jobStatus provides failure status info
     * @throws IOException
     */
    public static void copy(String fromName, String toName, boolean overwrite, JobStatus jobStatus)
    throws IOException  {
        
        File fromFile = new File(fromName);
        File toFile = new File(toName);
        copy(fromFile, toFile, overwrite, jobStatus);
    }
    
    /**
     * method to copy the given file to the specified location
     * @param fromFile defines the source file 
     * @param toFile defines the target
     * @param overwrite defines whether to overwrite the existing file.
     * @throws IOException is an I/O error occurs during copying or File can't be created.
     */
    public static void copy(File fromFile, File toFile, boolean overwrite)
        throws IOException {
        copy(fromFile, toFile, overwrite, null);
    }
    
    /**
     * method to copy the given file to the specified location
     * @param fromFile defines the source file 
     * @param toFile defines the target
     * @param overwrite defines whether to overwrite the existing file.
     * @param jobStatus custom implementation of status
     * @throws IOException is an I/O error occurs during copying or File can't be created.
     */
    public static void copy(File fromFile, File toFile, boolean overwrite, JobStatus jobStatus)
        throws IOException {
        
        copy(fromFile, toFile, overwrite, jobStatus, null);
    }
    
    /**
     * method copies file from source to destination
     * @param fromFile defines a source file 
     * @param toFile defines a destination file
     * @param overwrite defines whether perform overwrite operation
     * @param jobStatus defines custom implementation of status
     * @param info defines the byte range to copy and whether to keep the last modified time
     * @throws IOException is an I/O error occurs during copying or File can't be created.
     */
    
    public static void copy(File fromFile, File toFile, boolean overwrite, JobStatus jobStatus,
            CopyInfo info) throws IOException {
        
        copy(fromFile, toFile, overwrite, false, jobStatus, info);
    }
    
    /**
     * method copies a file
     * @param fromFile defines a source
     * @param toFile defines a target
     * @param overwrite defines whether an existing file has to be overwritten
     * @param append defines whether the content of the source file has to be appended at the end of the target
     * @param jobStatus provides custom reporting implementation
     * @param info defines the byte range to copy and whether to keep the last modified time
     * @throws IOException when can't copy
     */
    
    public static void copy(File fromFile, File toFile, boolean overwrite, boolean append, JobStatus jobStatus,
            CopyInfo info) throws IOException {
        
        copy(fromFile, toFile, overwrite, append, jobStatus, info, true);
    }
    
    /**
     * method copies a file
     * @param fromFile defines a source
     * @param toFile defines a target
     * @param overwrite defines whether an existing file has to be overwritten
     * @param append defines whether the content of the source file has to be appended at the end of the target
     * @param jobStatus provides custom reporting implementation
     * @param info defines the byte range to copy and whether to keep the last modified time
     * @param abortOnError defines whether to throw an IOException on error instead of silently returning
     * @throws IOException when can't copy
     */
    
    public static void copy(File fromFile, File toFile, boolean overwrite, boolean append, JobStatus jobStatus,
            CopyInfo info, boolean abortOnError) throws IOException {
        
        // Bare names without directories, used only in the failure messages below.
        String fromName = fromFile.getName();
        String toName = toFile.getName();
        // A missing source ends the copy silently whatever abortOnError says, and nothing is
        // reported to jobStatus for it.
        if (!fromFile.exists()) {
            return;
        }

        // Directories and other non-regular sources are refused; unlike the destination checks
        // further down, this check and the readability check report nothing to jobStatus.
        if (!fromFile.isFile()) {
            if (!abortOnError) {
                return;
            }
            abort("FileCopy: " + "can't copy directory: " + fromName);
        }
            
        if (!fromFile.canRead()) {
            if (!abortOnError) {
                return;
            }
            abort("FileCopy: " + "source file is unreadable: " + fromName);
        }

        // An existing directory as destination means copy into it under the source's name, e.g.
        // a.txt to /out becomes /out/a.txt. toName was taken earlier, so later messages still name
        // the directory.
        if (toFile.isDirectory()) {
            toFile = new File(toFile, fromFile.getName());
        }
        
        if (toFile.exists()) {
            if (!toFile.canWrite()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("FileCopy: " + "destination file is unwriteable: " + toName);
                }
                if (!abortOnError) {
                    return;
                }
                abort("FileCopy: " + "destination file is unwriteable: " + toName);
            }
            
            // The overwrite flag becomes a y/n answer, and only y or Y lets an existing target be
            // replaced, so with overwrite false an existing target ends the copy here.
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
                
                if (!abortOnError) {
                    return;
                }
                abort("FileCopy: " + "existing file was not overwritten.");
            }
        } else {
            // A new target needs a parent that already exists, is a directory and is writable;
            // nothing here creates it, which is why copyDir creates target directories before it
            // copies files into them.
            String parent = toFile.getParent(); 
            // toFile.getParent() can be null


            if (parent == null) {
                parent = System.getProperty("user.dir");
            }

            File dir = new File(parent);
            if (!dir.exists()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination directory doesn't exist: " + parent);
                }
                
                if (!abortOnError) {
                    return;
                }
                abort("FileCopy: " + "destination directory doesn't exist: " + parent);
            }
            
            if (dir.isFile()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination is not a directory: " + parent);
                }
                
                if (!abortOnError) {
                    return;
                }
                abort("FileCopy: " + "destination is not a directory: " + parent);
            }
            
            if (!dir.canWrite()) {
                if (jobStatus != null) {
                    jobStatus.setCurrentStatus("destination directory is unwriteable: " + parent);
                }
                
                if (!abortOnError) {
                    return;
                }
                abort("FileCopy: " + "destination directory is unwriteable: " + parent);
            }
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        RandomAccessFile randomAccessFile = null;
        try {
            // Streams are opened only after every check has passed, so a refused copy leaves the
            // target untouched.
            input = new FileInputStream(fromFile);
            // Append mode opens the target read-write, creating it if missing, and seeks to its
            // end so the source bytes follow the existing content; otherwise FileOutputStream
            // truncates the target to zero length first.
            if (append) {
                randomAccessFile = new RandomAccessFile(toFile, "rw");
                if (randomAccessFile.length() > 0) {
                    randomAccessFile.seek(randomAccessFile.length());
                }
            } else {
                output = new FileOutputStream(toFile);
            }
            byte[] buffer = new byte[4096];
            int bytesRead;
            // A limit of zero or less, including CopyInfo's default -1, means copy to the end of
            // input, because the trimming test below needs a positive limit.
            long totalBytesToCopy = info != null ? info.getNumBytesToCopy() : -1;
            long totalBytesRead = 0;
            // Display name for the status line: a longer text keeps only its last 60 characters
            // behind an ellipsis, so an 80-character path becomes 63 characters.
            String fileName = ZalmerioUtil.replaceAll(fromFile.getAbsolutePath(), "\\", "\\\\");
            if (fileName != null && fileName.length() > 60) {
                fileName = "..." + fileName.substring(fileName.length() - 60);
            }
            
            if (jobStatus != null) {
                jobStatus.setCurrentStatus("copying " + fileName);
            }
            
            // Skips the first startFromByte bytes of the source (the default -1 and 0 skip
            // nothing); the byte limit then counts from this point.
            if (info != null && input != null) {
                if (info.getStartFromByte() > 0) {
                    input.skip(info.getStartFromByte());
                }
            }
            
            boolean stop = false;
            int bytesToWrite = 0;
            // Reads 4096-byte chunks until end of input and cuts the chunk that passes the limit.
            // With a limit of 5000 and full reads, 4096 bytes are written, the next read brings
            // the total to 8192, the excess of 3192 is dropped, 904 bytes are written and the loop
            // stops at exactly 5000.
            while (true) {
                if ((bytesRead = input.read(buffer)) == -1) {
                    break;
                }
                totalBytesRead += bytesRead;
                if (totalBytesToCopy > 0 && totalBytesRead > totalBytesToCopy) {
                    bytesToWrite = (int)(totalBytesRead - totalBytesToCopy);
                    bytesRead -= bytesToWrite;
                    stop = true;
                }
                // Exactly one of output and randomAccessFile is open, chosen by append above.
                if (output != null) {
                    output.write(buffer, 0, bytesRead); // write
                } else {
                    randomAccessFile.write(buffer, 0, bytesRead);
                }
                if (stop) {
                    break;
                }
            }
        } finally {
            // Close errors are ignored so that every stream still gets its close call and the
            // timestamp step below still runs.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    ;
                }
            }
            
            if (output != null || randomAccessFile != null) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        ;
                    }
                }
                
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        ;
                    }
                }
                
                // The source modification time is applied only when a target stream was opened and
                // the caller asked for it, and only after the target is closed, so it is the last
                // change made to the target.
                if (info != null && info.isKeepFileLastUpdate()) {
                    toFile.setLastModified(fromFile.lastModified());
                }
            }
        }
    }
    
    /**
     * Truncates a file in place to its first size bytes: the prefix is copied to a sibling file,
     * copied back over the original, and the sibling is deleted. A null or missing file, a file
     * shorter than size, or a size of zero or below returns unchanged; a file of exactly size
     * bytes is still rewritten. The same File object is returned.
     */
    public static File cropFile(File file, long size) throws IOException {
        if (file == null) {
            return file;
        }
        if (!file.exists()) {
            return file;
        }
        
        if (file.length() < size) {
            return file;
        }
        
        if (size <= 0) {
            return file;
        }
        
        // The sibling sits in the same directory and is named after the original plus the current
        // time in milliseconds.
        File tmp = new File(file.getParentFile(), file.getName() + "_" + System.currentTimeMillis());
        CopyInfo copyInfo = new CopyInfo();
        copyInfo.setNumBytesToCopy(size);
        // overwrite true replaces a leftover sibling of the same name, and copy's default
        // abortOnError makes any refusal throw before the original is touched.
        copy(file, tmp, true, null, copyInfo);
        copy(tmp, file, true);
        deleteFile(tmp);
        return file;
    }
    
    /**
     * Options for nativeMoveDir: USE_ONLY_NATIVE forbids the copy-and-delete fallback, and
     * IF_EXISTS_MOVE_CONTENT moves the children one by one when moving the whole directory fails.
     */
    public enum MoveParams {
        USE_ONLY_NATIVE,
        IF_EXISTS_MOVE_CONTENT;
    }

    /**
     * Moves a directory with one atomic file-system move, after creating the target's parent
     * directories. If the file system cannot move atomically, it falls back to copy-and-delete
     * unless USE_ONLY_NATIVE is given. Any other IOException is swallowed, unless
     * IF_EXISTS_MOVE_CONTENT is given; then each direct child of the source is moved atomically
     * into the target, and a failure there propagates.
     */
    public static void nativeMoveDir(final File sourceLocation,
                                     final File targetLocation,
                                     final MoveParams... params) throws IOException {
        final boolean ifExists = Arrays.asList(params).contains(MoveParams.IF_EXISTS_MOVE_CONTENT);
        final boolean onlyNative = Arrays.asList(params).contains(MoveParams.USE_ONLY_NATIVE);
        try {
            // A failed mkdirs is only logged; the move below is still attempted.
            if (!targetLocation.getParentFile().exists()) {
                if (!targetLocation.getParentFile().mkdirs()){
                    log.error("failed to make dirs to the path " + targetLocation.getParentFile().getAbsolutePath());
                }
            }
            Files.move(sourceLocation.toPath(), targetLocation.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            if (!onlyNative) {
                // keepSource false makes copyDir copy the tree and then delete the source, with
                // abortOnError on.
                copyDir(sourceLocation, targetLocation, false);
            }
        } catch (final IOException e) {
            // fail to move, try to move inner files
            if (ifExists) {
                final File[] files = sourceLocation.listFiles();
                if (ArrayUtils.isNotEmpty(files)) {
                    for (final File file : files) {
                        // Children keep their names under targetLocation; the source directory
                        // itself stays behind, possibly empty.
                        Files.move(file.toPath(), Paths.get(targetLocation.getPath(), file.getName()), StandardCopyOption.ATOMIC_MOVE);
                    }
                }
            }
        }
    }
    
    public static void copyDir(File sourceLocation, File targetLocation) throws IOException {
        copyDir(sourceLocation, targetLocation, null);
    }
    
    public static void copyDir(File sourceLocation, File targetLocation, JobStatus jobStatus)
        throws IOException {
        
        copyDir(sourceLocation, targetLocation, true, jobStatus);
    }
    
    /**
     * moveDir is copyDir with keepSource false: each file is copied and the copied source entries
     * are then deleted.
     */
    public static void moveDir(File sourceLocation, File targetLocation) throws IOException {
        moveDir(sourceLocation, targetLocation, null);
    }
    
    public static void moveDir(File sourceLocation, File targetLocation, JobStatus jobStatus)
        throws IOException {
        
        copyDir(sourceLocation, targetLocation, false, jobStatus);
    }

    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, (JobStatus)null);
    }
    
    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, null, jobStatus, null);
    }
    
    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource, FilenameFilter filter, JobStatus jobStatus)
        throws IOException {
        
        copyDir(sourceLocation, targetLocation, keepSource, filter, jobStatus, null);
    }
    
    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource, FilenameFilter filter, JobStatus jobStatus,
            CopyInfo info) throws IOException {
        
        copyDir(sourceLocation, targetLocation, keepSource, false, filter, jobStatus, info);
    }
    
    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource, boolean append,
                FilenameFilter filter, JobStatus jobStatus, CopyInfo info) throws IOException {
        
        copyDir(sourceLocation, targetLocation, keepSource, append, filter, jobStatus, info, true, true);
    }
    
    /**
     * Parameter object for the nine-argument copyDir, with the same defaults the shorter overloads
     * pass: keep the source, no append, no filter, status or byte range, overwrite on and abort on
     * error.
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
     * The same request with keepSource off, so copyDir moves instead of copying.
     */
    public class MoveRequest extends CopyRequest {

        public MoveRequest(File sourceLocation, File targetLocation) {
            super(sourceLocation, targetLocation);
            keepSource = false;
        }
    }
    
    /**
     * Unpacks the request into the nine-argument copyDir; the request itself is only read.
     */
    public static void copyDir(CopyRequest copyRequest) throws IOException {
        copyDir(
                copyRequest.getSourceLocation(),
                copyRequest.getTargetLocation(),
                copyRequest.isKeepSource(),
                copyRequest.isAppend(),
                copyRequest.getFilter(),
                copyRequest.getJobStatus(),
                copyRequest.getInfo(),
                copyRequest.isOverwrite(),
                copyRequest.isAbortOnError());
    }
    
    /**
     * Recursive worker behind every copyDir and moveDir overload. A directory is mirrored by
     * creating the target directory and recursing into each entry the filter accepts. The filter
     * applies at every level, so a subdirectory it rejects is never entered. A file is passed to
     * copy, so append and the CopyInfo byte range apply to each file separately. With keepSource
     * false, sources are deleted bottom-up as the recursion returns.
     */
    public static void copyDir(File sourceLocation,
            File targetLocation, boolean keepSource, boolean append,
                FilenameFilter filter, JobStatus jobStatus, CopyInfo info, boolean overwrite, boolean abortOnError) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // The mkdirs result is not checked; if it fails, copy finds the destination
                // directory missing when it copies the files inside.
                targetLocation.mkdirs();
            }

            String[] children = null;
            if (filter != null) {
                children = sourceLocation.list(filter);
            } else {
                children = sourceLocation.list();
            }
            for (int i = 0; i < children.length; i++) {
                copyDir(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]), keepSource, append, filter, jobStatus, info, overwrite, abortOnError);
            }
        } else {
            try {
                // For a move, copy always runs with abortOnError on, so a refused copy throws; the
                // catch then rethrows or returns before the deletion step, so a source file that
                // was not copied is kept.
                copy(sourceLocation, targetLocation, overwrite, append, jobStatus, info, abortOnError || !keepSource);
            } catch (IOException e) {
                // Without abortOnError the failure ends only this entry, and the parent's loop
                // goes on with the siblings.
                if (abortOnError) {
                    throw e;
                }
                return;
            }
        }
        // A file that was not copied, or a directory that still holds entries the filter selects,
        // is kept.
        if (!keepSource) {
            // A directory is listed again with the same filter, and when nothing selected remains,
            // deleteFile removes it together with whatever it still holds. A file gives null here
            // and is deleted.
            String[] remaining = sourceLocation.isDirectory() ? sourceLocation.list(filter) : null;
            if (remaining == null || remaining.length == 0) {
                deleteFile(sourceLocation);
            }
        }
    }
    
    /**
     * Turns a refusal into an IOException; copy calls it only after testing abortOnError.
     */
    private static void abort(String msg) throws IOException {
        throw new IOException(msg);
    }
    
    /**
     * Resolves a path: an absolute name is returned as given, and a relative one is placed under
     * parent, or under the current directory when parent does not exist. For example, a missing
     * parent /data and the name logs/a.txt give ./logs/a.txt.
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
     * Reads a text file with the platform default charset and returns its lines joined, with a \n
     * after each line only when useLineSeparator is set, then trimmed. A missing file gives null;
     * on a read error the error is logged and the text read so far is returned.
     */
    public static String getStringFormFile(File file, boolean useLineSeparator) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            if (!file.exists()) {
                return null;
            }
            
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                if (useLineSeparator) {
                    // A fixed \n is used, not LINE_SEPARATOR; the trim below also removes the
                    // final one and any leading whitespace of the first line.
                    buffer.append("\n");
                }
                    
            }
        } catch(Exception e) {
            log.error("Failed to get string from file " + file, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        
        return buffer.toString().trim();
    }
    public static boolean deleteFile(File f) throws IOException {
        return deleteFile(f, true);
    }

    public static boolean deleteFile(File f, int numTries) throws IOException {
        return deleteFile(f, true, null, true, numTries, FILE_OPERATION_ATTEMPT_INTERVAL);
    }
    
    public static boolean deleteFile(File f, boolean deleteSelf) throws IOException {
        return deleteFile(f, deleteSelf, null, true);
    }
    
    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter)
        throws IOException {
        
        return deleteFile(f, deleteSelf, filter, true);
    }
    
    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter,
            boolean recurse) throws IOException {
        return deleteFile(f, deleteSelf, filter, recurse, FILE_OPERATION_ATTEMPTS, FILE_OPERATION_ATTEMPT_INTERVAL);
    }
    
    /**
     * Deletes a file or a tree. For a directory, each child the filter accepts is removed first
     * (subdirectories only when recurse is set) through the one-argument deleteFile, so the filter
     * and the retry settings apply to the top level only. With deleteSelf the entry itself is
     * deleted with up to numTries attempts, sleepInterval ms apart. The result is true when every
     * child deletion succeeded and, with deleteSelf, the entry is gone; a path that never existed
     * counts as deleted, and null gives false.
     */
    public static boolean deleteFile(File f, boolean deleteSelf, FilenameFilter filter,
            boolean recurse, int numTries, int sleepInterval) throws IOException {
        if (f == null) {
            return false;
        }
        boolean deleteOk = true;
        if (f.isDirectory()) {
            File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (recurse || !files[i].isDirectory()) {
                        // Children get the full recursive delete, so a selected subdirectory is
                        // emptied whatever the filter says about its contents.
                        boolean deleted = deleteFile(files[i]);
                        if (!deleted) {
                            deleteOk = false;
                        }
                    }
                }
            }
        }
        
        // Checked once before the loop, so with numTries 0 an existing entry stays, is logged and
        // makes the result false.
        boolean exists = f.exists();
        if (deleteSelf) {
            int i = 0;
            while (exists && i < numTries) {
                if (i > 0) {
                    try {
                        Thread.sleep(sleepInterval);
                    } catch(Exception e) {
                        ;
                    }
                }
                exists = !f.delete();
                i++;
            }
            
            if (exists) {
                log.error("Failed to delete file " + f);
            }
        }
        
        // For example, deleteSelf false with every child removed gives true although the directory
        // remains.
        return deleteOk && (!exists || !deleteSelf);
    }
    
    public static void createFile(String dir, String fileName) {
        createFile(new File(dir), fileName);
    }
    
    /**
     * Creates an empty file in dir or empties an existing one, because FileWriter without append
     * truncates; any failure, such as a missing directory, is ignored.
     */
    public static void createFile(File dir, String fileName) {
        File f = new File(dir, fileName);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(f));
        } catch (Exception e) {
            // we can't access the file - simply quit
            return;
        } finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }
    

    /**
     * Searches depth-first below rootDir for a directory named dirName, ignoring case, that
     * directly holds an entry whose whole name matches the regex fileNamePattern, and returns that
     * directory's parent, or null. With maxLevel 0 only rootDir's immediate subdirectories are
     * checked. With root/a/LOG holding app.log, the pattern .*\.log and a maxLevel of at least 1,
     * the result is root/a.
     */
    public static File findDirPath(File rootDir, String dirName, String fileNamePattern, int maxLevel) {
        return findDirPath(rootDir, dirName, fileNamePattern, 0, maxLevel);
    }
    
    /**
     * level counts recursion depth, and only the outermost call, at level 0, turns the found
     * directory into its parent.
     */
    private static File findDirPath(File rootDir, String dirName, String fileNamePattern, int level, int maxLevel) {
        if (level > maxLevel) {
            return null;
        }
        File result = null;
        if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) {
            return null;
        }
        // Only subdirectories are listed; the isDirectory test in the loop repeats this filter.
        File[] files = rootDir.listFiles(new FileFilter() {
           @Override
            public boolean accept(final File pathname) {
                return pathname.isDirectory();
            }
        });
        
        if (files == null || files.length == 0) {
            return null;
        }
        File f = null;
        // The first match in listing order wins; the file system decides that order, so when there
        // are several matches the one returned can vary.
        for (int i = 0; i < files.length; i++) {
            f = files[i];
            if (f.isDirectory()) {
                // A directory with the right name but no matching file is searched further, so a
                // deeper match beneath it can still be found.
                if (f.getName().toLowerCase().equals(dirName.toLowerCase()) && containsFile(f, fileNamePattern)) {
                    result = f;
                } else {
                    result = findDirPath(f, dirName, fileNamePattern, level + 1, maxLevel);
                }
                if (result != null) {
                    break;
                }
            }
        }
        
        // at the top level, return the parent of the matching directory
        if (level == 0 && result != null) {
            return result.getParentFile();
        } else {
            return result;
        }
    }
    
    /**
     * True when dir holds at least one entry, file or directory, whose entire name matches the
     * regex. A null dir or one that is not a directory, or a null or empty pattern, gives false.
     * Because the pattern is a regex, the pattern app.log also matches the name appXlog.
     */
    public static boolean containsFile(File dir, String fileNamePattern) {
        if (dir == null || !dir.isDirectory() || fileNamePattern == null || fileNamePattern.length() == 0) {
            return false;
        }
        
        File[] file = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return Pattern.matches(fileNamePattern, name);
            }
        });
        
        if (file != null && file.length > 0){
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Replaces the file's content with msg in the platform default charset; a null file is
     * ignored, and failures are logged instead of thrown.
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
                ;
            }
        }
    }
    
    public static long getFileSize(File f) {
        return getFileSize(f, null, true);
    }
    
    /**
     * Sums the lengths of the files under f. The filter applies at every level, so a subdirectory
     * must itself be accepted to be counted, and with recurse false only files directly inside f
     * count. A non-directory gives its own length, which File.length reports as 0 for a missing
     * path.
     */
    public static long getFileSize(File f, FilenameFilter filter, boolean recurse) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (recurse || !files[i].isDirectory()) {
                        size += getFileSize(files[i], filter, recurse);
                    }
                }
            }
        } else {
            size += f.length();
        }
        
        return size;
    }
    
    /**
     * Returns a reversed copy and leaves the input unchanged; the readers below use it to switch
     * byte order before decoding.
     */
    public static byte[] updateReverseBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[bytes.length - i - 1];  
        }
        return result;
    }
    
    /**
     * Reads numBytes bytes at the current file position and returns them as hex text from
     * ZalmerioUtil.bytesToHex, reversed first if asked; at end of file it returns null. Bytes not
     * filled by a short read stay zero.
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
     * Reads four bytes at the current position and decodes them big-endian, or little-endian when
     * reverse is set; at end of file it returns -1.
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
     * reverse works on a new copy, so the caller's array is not changed.
     */
    public static int readInt(byte[] bytes, boolean reverse) throws Exception {
        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }
        return readInt(bytes);
    }
    
    /**
     * Eight-byte counterpart of readInt, with the same -1 at end of file and the same meaning of
     * reverse.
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
     * Unlike readInt, the two-byte decoder reads bytes[0] as the low byte, so here reverse true
     * gives big-endian order.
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
     * Big-endian decoding of the first four bytes. Leaving the first byte signed does no harm,
     * since shifting it left by 24 keeps only its low eight bits. Example: {0x00,0x00,0x01,0x02}
     * gives 258.
     */
    public static int readInt(byte[] bytes) {
        int ch1 = bytes[0];
        int ch2 = bytes[1] & 0xFF;
        int ch3 = bytes[2] & 0xFF;
        int ch4 = bytes[3] & 0xFF;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
   }
    
    /**
     * Little-endian and unsigned: {0x01,0x02} gives 0x0201, which is 513, and the result always
     * lies in 0..65535.
     */
    public static int readShort(byte[] bytes) {
        int ch1 = bytes[0] & 0xFF;
        int ch2 = bytes[1] & 0xFF;
        return ((ch2 << 8) + (ch1 << 0));
   }
    
    
    /**
     * Big-endian decoding of eight bytes; the top five are widened to long before shifting, and
     * the last three use int shifts of at most 16, which stay non-negative after masking.
     */
    public static long readLong(byte[] readBuffer) {
        return (((long)readBuffer[0] << 56) +
                ((long)(readBuffer[1] & 255) << 48) +
                ((long)(readBuffer[2] & 255) << 40) +
                ((long)(readBuffer[3] & 255) << 32) +
                ((long)(readBuffer[4] & 255) << 24) +
                ((readBuffer[5] & 255) << 16) +
                ((readBuffer[6] & 255) <<  8) +
                ((readBuffer[7] & 255) <<  0));
    }
    
    /**
     * Makes sure the directory exists, creating it if needed, with the default three tries.
     */
    public static boolean dirExists(File dir) {
        return dirExists(dir, FILE_OPERATION_ATTEMPTS, true);
    }
    
    /**
     * A negative numChecks means one plain exists test. Otherwise, with create false, it checks
     * once and stops. With create true it calls mkdirs up to numChecks times, 100 ms apart, and
     * logs if the directory still does not exist. If a concurrent creator makes mkdirs fail, the
     * exists test on the next round catches it. numChecks 0 skips the loop and returns false even
     * for an existing directory.
     */
    public static boolean dirExists(File dir, int numChecks, boolean create) {
        if (numChecks >= 0) {
            boolean exists = false;
            for (int i = 0; !exists && i < numChecks; i++) {
                if (i > 0) {
                    try {
                        Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL);
                    } catch(Exception e) {

                    }
                }

                exists = dir.exists();
                if (!create) {
                    break;
                }
                if (!exists) {
                    exists = dir.mkdirs();
                }
            }
            
            if (create && !exists) {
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
     * Renames with up to numChecks tries, 100 ms apart. With overwriteExistingFile an existing
     * target is deleted first, and a failed delete uses up that try without renaming. Failure
     * after all tries is logged and returns false, and numChecks 0 logs and returns false at once.
     * A negative numChecks makes one attempt and logs nothing.
     */
    public static boolean rename(File source, File target, int numChecks, boolean overwriteExistingFile) {
        if (numChecks >= 0) {
            boolean renamed = false;
            for (int i = 0; !renamed && i < numChecks; i++) {
                if (i > 0) {
                    try {
                        Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL);
                    } catch(Exception e) {
                        ;
                    }
                }
                if (overwriteExistingFile) {
                    if (target.exists()) {
                        if (!target.delete()) {
                            continue;
                        }
                    }
                }
                renamed = source.renameTo(target);
            }
            
            if (!renamed) {
                log.error("Failed to rename file " + source + " to " + target);
            }
            
            return renamed;
        } else {
            if (overwriteExistingFile) {
                if (target.exists() && !target.delete()) {
                    return false;
                }
            }
            
            return source.renameTo(target);
        }
    }
    
    
    /**
     * Sample run of the five-argument findDirPath that prints its result and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        File root = new File("\\\\fileserver.example");
        System.out.println(findDirPath(root, "log", "siebel.SERVER01.log", 0, 10));
        System.exit(0);
    }
    
    /**
     * Per-call options for copy: a byte limit, a starting offset, and whether to carry over the
     * source's modification time. The -1 defaults mean no limit and no skip, and copyDir passes
     * the same instance on to every file.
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
     * Deserializes one object from path, optionally through gzip. Returns null when neither the
     * file nor its .tmp sibling exists; when only the sibling exists the read still targets path,
     * so a single try throws FileNotFoundException. With retryOnFail it makes up to
     * getFileReadAttempts tries separated by the configured pause and returns the first non-null
     * object. Exceptions are swallowed except on the last try, where they propagate.
     */
    public static Object readFromSerializedFile(String path, boolean compress, boolean retryOnFail) throws Exception {
        Object result = null;
        File serializedFile = new File(path);
        File tmpSerializedFile = new File(path + TEMP_FILE_NAME_SUFFIX);
        if (!serializedFile.exists() && !tmpSerializedFile.exists()) {
            return null;
        }
        
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        int numberOfRetries = retryOnFail ? getFileReadAttempts() : 1;
        // With a single try there is no pause, and -1 marks that.
        long sleep = numberOfRetries == 1 ? -1 : getFileReadAttemptsSleepInterval(); // We retry only if we want to
        
        for (int i = 0; i < numberOfRetries; i++) {
            try {

                if (i > 0) {
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception e) {
                            ;
                        }
                    }
                }

                // From the second try on, a still-missing file skips the read, and on the final
                // try the method returns result, which is null at that point, instead of throwing.
                if (i > 0) {
                    if (!serializedFile.exists()) {
                        if (i == numberOfRetries - 1) {
                            return result;
                        } else {
                            continue;
                        }
                    }
                }

                fis = new FileInputStream(serializedFile);
                ois = compress ?  new ObjectInputStream(new GZIPInputStream(fis)) : new ObjectInputStream(fis);
                result = ois.readObject();
                // A null object counts as a failed try, and the loop goes on.
                if (result != null) {
                    return result;
                }

            } catch (Exception e) {
                if (i == numberOfRetries - 1) {
                    throw e;
                }
            } finally {
                // Closing the object stream also closes the file stream under it; fis is closed on
                // its own only when the wrapper was never built, e.g. when the gzip header could
                // not be read.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        ;
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        ;
                    }
                }
            }
        }
        
        return result;
    }
    
    public static void writeToSerializedFile(String path, Object obj,
            boolean overwrite) throws Exception {
        writeToSerializedFile(path, obj, overwrite, false);
    }
    
    public static void writeToSerializedFile(String path, Object obj,
        boolean overwrite, boolean compress) throws Exception {
        writeToSerializedFile(path, obj, overwrite, compress, false);
    }
    
    /**
     * Serializes obj, optionally gzipped, into path plus .tmp; then, with overwrite, it deletes
     * the existing file and renames the staging file onto path using rename's three tries. Because
     * the stream is written to the sibling first, path never holds a half-written stream. Between
     * the delete and the rename only the sibling exists, and a retrying readFromSerializedFile
     * waits through that gap. checkForCreateDirectory creates missing parent directories or throws
     * FileNotFoundException.
     */
    public static void writeToSerializedFile(String path, Object obj,
        boolean overwrite, boolean compress, boolean checkForCreateDirectory) throws Exception {
        File serializedFile = new File(path);
        if (checkForCreateDirectory) {
            File dir = serializedFile.getParentFile().getAbsoluteFile();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new FileNotFoundException("unable to create directories for " + dir);
                }
            }
        }
        File tmpSerializedFile = new File(path + TEMP_FILE_NAME_SUFFIX);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            
            fos = new FileOutputStream(tmpSerializedFile);
            oos = compress ? new ObjectOutputStream(new GZIPOutputStream(fos)) : new ObjectOutputStream(fos);
            oos.writeObject(obj);
        } finally {
            // Closing the object stream writes the gzip trailer and closes fos too, which must
            // happen before the rename.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    ;
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        
        // Without overwrite an existing path is left in place, and whether renaming onto it
        // succeeds depends on the platform; a failed rename is logged inside rename and not
        // reported here.
        if (overwrite) {
            deleteFile(serializedFile);
        }
        
        rename(tmpSerializedFile, serializedFile);
    }
    
    /**
     * Number of read tries from the configuration key fileUtil.fileReadAttempts, default 10; a
     * value of zero or below becomes 1 so the read loop runs at least once.
     */
    public static int getFileReadAttempts() {
        int readAttempts = Configuration.getInstance().getPropertiesManager().
            getPropertyAsInt("fileUtil.fileReadAttempts", 10);
        if (readAttempts <= 0) {
            readAttempts = 1;
        }
        
        return readAttempts;
    }
    
    /**
     * Pause between read tries from fileUtil.fileReadAttemptsSleepInterval, default 100 ms; with
     * zero or below the tries run without pausing.
     */
    public static long getFileReadAttemptsSleepInterval() {
        return Configuration.getInstance().getPropertiesManager().
            getPropertyAsLong("fileUtil.fileReadAttemptsSleepInterval", FILE_OPERATION_ATTEMPT_INTERVAL);
        
    }
    
    /**
     * Zips the contents of the given directory into the given zip file.
     * @param directory the directory to zip
     * @param zipFile the zip file to create
     * @return true when the zip file was written
     * @throws IOException
     */
    public static final boolean zipDirectory(File directory, File zipFile) throws IOException {
        return zipDirectory(new File[] {directory}, null, zipFile);
    }

    /**
     * Writes one zip holding the files under each directories[i], naming each entry by its path
     * relative to bases[i]. bases defaults to directories, so entries are then relative to each
     * directory itself. Parent directories of the zip are created first. Only files become
     * entries, so empty directories are not recorded. Returns false for a null array and true once
     * the stream is closed; I/O errors propagate.
     */
    public static final boolean zipDirectory(File[] directories, File bases[], File zipFile) throws IOException {
        if (directories == null) {
            return false;
        }
        
        if (bases == null) {
            bases = directories;
        }

        // Made absolute so that getParentFile is not null for a bare file name.
        zipFile = zipFile.getAbsoluteFile();
        if (!zipFile.getParentFile().exists()) {
            if (!zipFile.getParentFile().mkdirs()) {
                throw new IOException("Unable to create parent directories - " + zipFile.getParentFile());
            }
        }
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));

        for(int i = 0; i < directories.length; i++) {
            File directory = directories[i];
            // bases must have at least as many elements as directories, and each base must be a
            // prefix of the paths under its directory.
            zip(directory, bases[i], zos);
        }
        
        zos.close();
        return true;
    }
    
    // Adds a directory and its contents to a zip stream
    // directory: the directory to be zipped
    // base: directory whose path is stripped from each entry name
    // zos:  the zip stream to add the files to
    private static final void zip(File directory, File base, ZipOutputStream zos) throws IOException {
        File[] files = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (int i = 0, n = files.length; i < n; i++) {
            if (files[i].isDirectory()) {
                zip(files[i], base, zos);
            } else {
                FileInputStream in = new FileInputStream(files[i]);
                // The entry name drops base's path and the separator after it: base /data/run and
                // file /data/run/a/b.txt give a/b.txt, using the platform separator that
                // File.getPath returns.
                ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
                // Keeps the file's modification time in the archive.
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
     * Deletes every file under dir whose modification time, in epoch milliseconds as
     * File.lastModified returns it, is older than timestamp. It descends into all subdirectories
     * and removes those left empty, including ones that were empty before. dir itself is removed
     * only with deleteSelf and only when it is empty afterwards. Deletion errors are swallowed,
     * and checkExists false skips the existence test, as the recursion does for children it has
     * just listed.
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
                    // Strictly older: a file stamped exactly at timestamp is kept.
                    if (child.lastModified() < timestamp) {
                        try {
                            deleteFile(child);
                        } catch (IOException e) {
                            ;
                        }
                    }
                }
            }
        }
        
        if (deleteSelf) {
            children = dir.listFiles();
            if (children == null || children.length == 0) {
                try {
                    deleteFile(dir);
                } catch (IOException e) {
                    ;
                }
            }
        }
    }
    
    /**
     * Creates f when missing but also empties an existing file, since FileOutputStream without
     * append truncates; it does more than update the time. Errors are ignored.
     */
    public static void touch(File f) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch(Exception e) {
            ;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }

    public static void createFileAndPathIfDoesntExist(File file) throws IOException {
        createFileAndPathIfDoesntExist(file, false);
    }

    /**
     * Makes sure an empty file exists, creating missing parent directories first. An existing file
     * is left unchanged and, with writeToLogIfExists, reported at error level; creation errors
     * propagate as IOException.
     */
    public static void createFileAndPathIfDoesntExist(File file, boolean writeToLogIfExists) throws IOException {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        if (!file.exists()) {
            new FileOutputStream(file).close();
        } else if (writeToLogIfExists) {
            log.error("the file exists " + file.getPath());
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; this String constructor replaces
     * malformed bytes instead of rejecting them.
     */
    public static String getFileContent(String path) throws IOException {

        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String text = new String(encoded, StandardCharsets.UTF_8);

        return text;
    }

    /**
     * Writes text as UTF-8 with the default options of Files.write, creating the file or replacing
     * its content.
     */
    public static void setFileContent(String path, String text) throws IOException {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }
    
}
