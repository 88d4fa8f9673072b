/*
 * Saves one Serializable object per request to a file through Java serialization, optionally
 * GZIP-compressed, and reads it back. The file is named by the request's data name. It sits under
 * SERIALIZED_REPOSITORY_PATH plus the request's parent path when the request asks for the default
 * location, otherwise directly in the parent path. In safe mode store writes to the name plus
 * ".tmp" and then renames that file over the final one. load reads the ".tmp" file first whenever
 * it exists and is newer than the final file, or the final file is missing. One shared instance
 * comes from getInstance and keeps no state between calls.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

/**
 * Stores and loads serialized data in the file system.
 */
public class SerializedDataRepository 
{
    /**
     * Relative folder appended to the configured root by plain string concatenation; it is the
     * base for every request that sets useDefaultRepositoryLocation.
     */
    public static final String SERIALIZED_REPOSITORY_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/serialized/data/";
    
    /**
     * Marks the staging copy; load looks for it on every call, whether or not the request uses
     * safe mode.
     */
    public static final String TMP_FILE_SUFFIX = ".tmp";
    
    /**
     * Created lazily by getInstance; because that method is synchronized, two threads cannot each
     * build an instance.
     */
    private static SerializedDataRepository current = null;
    
    protected static final Logger log = Logger.getLogger(SerializedDataRepository.class);

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SerializedDataRepository()
    {
    }
    
    public static synchronized SerializedDataRepository getInstance()
    {
        if (current == null)
            current = new SerializedDataRepository();
        return current;
    }
    
    /**
     * Returns false when the data is null, the directory cannot be created, or writing or closing
     * the object stream throws; otherwise true. A failed final rename is swallowed, so true can
     * mean the data is only in the ".tmp" file, which load still reads when it is newer than the
     * final file or that file is missing.
     */
    public boolean store(SerializedDataRequest serDataRequest)
    {
        Serializable data = serDataRequest.getData();
        // A null payload writes nothing, so no file or directory is created.
        if (data == null)
            return false;
        String parentPath = serDataRequest.getDataParentPath();
        String dataName = serDataRequest.getDataName();
        // Example: with the default location and parent path "users/42" the directory is
        // SERIALIZED_REPOSITORY_PATH/users/42; without it the parent path is used as given, so a
        // relative one resolves against the process working directory.
        File directory = (serDataRequest.isUseDefaultRepositoryLocation()) ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File tempDataFile = null;
        if (serDataRequest.isUseSafeMode())
        {
            // For dataName "index" the staging file is "index.tmp" in the same directory, so the
            // later rename stays within one directory.
            String tempDataName = dataName + TMP_FILE_SUFFIX;
            tempDataFile = new File(directory, tempDataName);
            // A leftover staging file is removed first; if FileUtil.deleteFile returns false or
            // throws, tempDataFile becomes null and the write goes straight to the final file,
            // skipping the rename.
            if (tempDataFile.exists())
            {
                try
                {
                    boolean fileDeleted = FileUtil.deleteFile(tempDataFile);
                    if (fileDeleted == false)
                        tempDataFile = null;
                }
                catch (IOException ioe)
                {
                    log.error("Failed to delete file " + tempDataFile, ioe);
                    tempDataFile = null;
                }
            }
        }
        // mkdirs also creates missing parents; the exists check comes first because mkdirs returns
        // false for a directory that is already there.
        if (directory.exists() == false && directory.mkdirs() == false)
        {
            if (log.isEnabledFor(Priority.INFO))
                log.info("Failed to create directory " + directory);
            return false;
        }
        // The target is the staging file only when safe mode is on and no undeletable staging file
        // blocked it.
        File dataFile = (tempDataFile != null) ? tempDataFile : new File(directory, dataName);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // Starts true and is cleared by a failed write or a failed close of the object stream; a
        // failed close of the bare file stream is only logged.
        boolean result = true;
        try
        {
            fos = new FileOutputStream(dataFile);
            // With compression the GZIP trailer is written when the object stream is closed, which
            // is why a close failure also counts as a failed store.
            if (serDataRequest.isCompress())
                oos = new ObjectOutputStream(new GZIPOutputStream(fos));
            else
                oos = new ObjectOutputStream(fos);
            // Any exception, including one for a non-serializable member in the object graph,
            // lands in the catch below and may leave a partial file; in safe mode it stays under
            // the staging name because the rename needs result to be true.
            oos.writeObject(data);
        }
        catch (Exception e)
        {
            log.error("Failed to store data to file " + dataFile, e);
            result = false;
        }
        finally
        {
            // Closing the object stream also closes the GZIP and file streams beneath it; the file
            // stream is closed on its own only when the object stream was never built, for example
            // when its constructor threw.
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException ioe)
                {
                    log.error("Failed to close data file " + dataFile, ioe);
                    result = false;
                }
            }
            else if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    log.error("Failed to close data file " + dataFile, e);
                }
            }
            // The rename runs only after a successful write and close, so in safe mode a failed
            // store never replaces an existing final file. Any exception from FileUtil.rename is
            // ignored and leaves result unchanged.
            if (tempDataFile != null && result)
            {
                // try to rename data file to regular name
                dataFile = new File(directory, dataName);
                try
                {
                    FileUtil.rename(tempDataFile, dataFile, true);
                }
                catch (Exception e) // ignore
                {
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the stored object, or null when no file exists or every read attempt fails. Example:
     * if "x.tmp" was modified at time 2000 and "x" at 1000, "x.tmp" is read first, and "x" is read
     * only when that yields null.
     */
    public Serializable load(SerializedDataRequest serDataRequest)
    {
        Serializable result = null;
        String parentPath = serDataRequest.getDataParentPath();
        String dataName = serDataRequest.getDataName();
        String tempDataName = dataName + TMP_FILE_SUFFIX;
        File directory = (serDataRequest.isUseDefaultRepositoryLocation()) ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File dataFile = new File(directory, dataName);
        File tempDataFile = new File(directory, tempDataName);
        // The staging file is considered regardless of the request's safe-mode flag, which lets
        // data from a store whose rename failed still be found.
        if (tempDataFile.exists())
        {
            // corresponding dataFile or temp file?
            if (dataFile.exists() == false || tempDataFile.lastModified() > dataFile.lastModified())
            {
                // try temp file
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                try
                {
                    fis = new FileInputStream(tempDataFile);
                    // The compress flag decides the first attempt. A plain file read with compress
                    // set gets a second, uncompressed attempt below, but a GZIP file read with
                    // compress unset gets none.
                    if (serDataRequest.isCompress())
                        ois = new ObjectInputStream(new GZIPInputStream(fis));
                    else
                        ois = new ObjectInputStream(fis);
                    result = (Serializable) ois.readObject();
                }
                catch (Exception e)
                {
                    // GZIPInputStream's constructor throws an IOException containing "Not in GZIP
                    // format" when the file lacks the GZIP header. Only that case is retried,
                    // after closing the open stream; any other failure is logged and result stays
                    // null.
                    if (e.getMessage() != null && e.getMessage().indexOf("Not in GZIP format") >= 0)
                    {
                        // ois is still null when the GZIP constructor threw, so the raw file
                        // stream is the one to close.
                        if (ois != null)
                        {
                            try
                            {
                                ois.close();
                            }
                            catch (IOException ioe)
                            {
                            }
                        }
                        else if (fis != null)
                        {
                            try
                            {
                                fis.close();
                            }
                            catch (IOException ioe)
                            {
                            }
                        }
                        // The retry reopens the same file as plain serialized data; its streams
                        // are closed by the finally block.
                        try
                        {
                            fis = new FileInputStream(tempDataFile);
                            ois = new ObjectInputStream(fis);
                            result = (Serializable) ois.readObject();
                        }
                        catch (Exception e1)
                        {
                            log.error("Failed to load data from " + tempDataFile, e1);
                        }
                    }
                    else
                        log.error("Failed to load data from " + tempDataFile, e);
                }
                finally
                {
                    // Closing the object stream closes the file stream under it; the file stream
                    // alone is closed only when no object stream was created.
                    if (ois != null)
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException ioe)
                        {
                            log.error("Failed to close data file " + tempDataFile, ioe);
                        }
                    }
                    else if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                            log.error("Failed to close data file " + tempDataFile, e);
                        }
                    }                    
                }
            }            
        }
        // The final file is read only when the staging path produced nothing, using the same
        // compressed-then-plain fallback as above.
        if (result == null && dataFile.exists())
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = new FileInputStream(dataFile);
                if (serDataRequest.isCompress())
                    ois = new ObjectInputStream(new GZIPInputStream(fis));
                else
                    ois = new ObjectInputStream(fis);
                result = (Serializable) ois.readObject();
            }
            catch (Exception e)
            {
                if (e.getMessage() != null && e.getMessage().indexOf("Not in GZIP format") >= 0)
                {
                    if (ois != null)
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException ioe)
                        {
                        }
                    }
                    else if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException ioe)
                        {
                        }
                    }
                    try
                    {
                        fis = new FileInputStream(dataFile);
                        ois = new ObjectInputStream(fis);
                        result = (Serializable) ois.readObject();
                    }
                    catch (Exception e1)
                    {
                        log.error("Failed to load data from " + dataFile, e1);
                    }
                }
                else
                    log.error("Failed to load data from " + dataFile, e);
            }
            finally
            {
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException ioe)
                    {
                        log.error("Failed to close data file " + dataFile, ioe);
                    }
                }
                else if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to close data file " + dataFile, e);
                    }
                }                    
            }
        }
        return result;
    }
    
    /**
     * Builds the final data file path without checking that it exists and without the staging
     * suffix.
     */
    public File getFileName(SerializedDataRequest serDataRequest)
    {
        String parentPath = serDataRequest.getDataParentPath();
        String dataName = serDataRequest.getDataName();
        File directory = (serDataRequest.isUseDefaultRepositoryLocation()) ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        return new File(directory, dataName);
    }
    
    /**
     * Returns the final file's modification time in milliseconds and its length in bytes, or null
     * when that file is missing; a pending ".tmp" file is not reported.
     */
    public FileStateObject getStateForObject(SerializedDataRequest serDataRequest)
    {
        String parentPath = serDataRequest.getDataParentPath();
        String dataName = serDataRequest.getDataName();
        File directory = (serDataRequest.isUseDefaultRepositoryLocation()) ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File dataFile = new File(directory, dataName);
       
        if (dataFile.exists())
        {
           return new FileStateObject(dataFile.lastModified(),dataFile.length());
        }
        return null;
    }
    
    /**
     * Non-static inner class, so each instance is created through, and holds a reference to, a
     * repository instance; it is a plain holder with setters.
     */
    public class FileStateObject{
    	
    	/**
    	 * The -1 defaults never survive construction, because the only constructor sets both
    	 * fields.
    	 */
    	long lastUpdateDate=-1;
    	long fileSize=-1;
    	
		public FileStateObject(long lastUpdateDate, long fileSize) {
			super();
			this.lastUpdateDate = lastUpdateDate;
			this.fileSize = fileSize;
		}
		public long getLastUpdateDate() {
			return lastUpdateDate;
		}
		public void setLastUpdateDate(long lastUpdateDate) {
			this.lastUpdateDate = lastUpdateDate;
		}
		public long getFileSize() {
			return fileSize;
		}
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
    }
}
