/*
 * Keeps an ordered list of zip entries for one zip file, together with its path, encoding, file
 * type, line and data-source settings, and stores the whole object as gzip-compressed Java
 * serialization. save writes it to <temp>/zipEntries/<lbmId>/<zipFile>.ser, and
 * loadSerializedZalmeRioZipEntries reads the same layout back when given the full file name. A
 * file that cannot be read is deleted. deleteOldZipEntries prunes the per-id directories by age.
 * Lookups by position or by name return null instead of throwing when nothing matches.
 */
package zalmerio.eye.data.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioZipEntries implements Serializable {
    
    /**
     * Fixed so that files written by save can be read back by load. Changing it makes existing
     * .ser files fail to deserialize, and load then deletes them.
     */
    private static final long  serialVersionUID  = 3849031923088020856L;
    
    protected String           zipFile;
    protected String           zipFilePath;
    /**
     * Holds ZalmeRioZipEntry objects in insertion order, which is the position order used by
     * getEntry(int). The list is written with the object, so every entry must be serializable for
     * save to succeed.
     */
    protected List             zipEntries        = new ArrayList();
    protected String           encoding;
    protected String           fileType          = null;
    protected int              logDynamicType;
    protected boolean          updateLines;
    /**
     * Not transient, so save serializes it with the entries. A non-serializable value makes
     * writeObject throw, and save only logs the error.
     */
    protected DataSourceFactory dataSourceFactory;
     
    /**
     * The configured temp path is joined directly with no separator added, and save creates one
     * subdirectory per id under this directory.
     */
    public static final String ZIP_ENTRIES_TEMP_DIR =  Configuration.ZALMERIO_TEMP_PATH + "zipEntries/";
    protected static final Logger log = Logger.getLogger(ZalmeRioZipEntries.class);
   
    public ZalmeRioZipEntries(String zipFile) {
	this.zipFile = zipFile;
    }
    
    public void addZalmeRioZipEntry(ZalmeRioZipEntry entry) {
	zipEntries.add(entry);
    }
    
    public ZalmeRioZipEntry[] getEntriesArray() {
	// Returns a new typed array sized to the list. Reordering or replacing slots in it leaves the
	// list unchanged, but the entry objects are shared.
	return (ZalmeRioZipEntry[])zipEntries.toArray(new ZalmeRioZipEntry[zipEntries.size()]);
    }
    
    public int getEntriesCount() {
	return zipEntries.size();
    }
    
    public ZalmeRioZipEntry getEntry(int position) {
	// With three entries, positions 0 to 2 return an entry, while -1 or 3 return null.
	if (position < 0 || position >= zipEntries.size()) {
	    return null;
	}
	
	return (ZalmeRioZipEntry) zipEntries.get(position);
    }
    
    public ZalmeRioZipEntry getEntry(String entryName) {
	ZalmeRioZipEntry entry = null;
	
	// Linear scan where the first entry with an equal name wins if names repeat. Each entry's name
	// must be non-null, because equals is called on it.
	for(int i = 0; i < zipEntries.size(); i++) {
	    entry = (ZalmeRioZipEntry) zipEntries.get(i);
	    if (entry.getName().equals(entryName)) {
		return entry;
	    }
	}
	
	return null;
    }
    
    
    
    
    ///  Save logic
    
    public void save(String lbmId) {
        // For example, lbmId "42" and zipFile "logs.zip" produce
        // <temp>/zipEntries/42/logs.zip.ser. Failures are logged and not rethrown, so callers
        // cannot tell whether the save succeeded.
        File baseFile = new File(ZIP_ENTRIES_TEMP_DIR, lbmId);
        try {
            saveSerializedData(baseFile, zipFile + ".ser");
        } catch (Exception e) {
            log.error("Failed to save serialized zip file entries to " + new File(baseFile, zipFile), e);
        }
    }
   
    
    /**
     * Synchronized on this instance, so two saves of the same object do not interleave their
     * writes. If the directory cannot be created, the method logs and returns without throwing.
     */
    protected synchronized void saveSerializedData(File baseFile, String fileName) throws Exception {
	if (baseFile != null && !baseFile.exists()) {
	    if (!baseFile.mkdirs()) { 
		log.error("Failed to create directory " + baseFile.getAbsolutePath());
		return;
	    }
	}
	
	File serResultFile = new File(baseFile, fileName);
	FileOutputStream fos = null;
	ObjectOutputStream oos = null;
	try {
	    fos = new FileOutputStream(serResultFile);
	    // Closing the object stream also finishes the gzip trailer and closes fos, so fos is
	    // closed directly only when the object stream was never created.
	    oos = new ObjectOutputStream(new GZIPOutputStream(fos));
	    oos.writeObject(this);
	} finally {
	    if (oos != null) {
		try {
		    oos.close();
		} catch (IOException e){
		    log.error("Failed to close serialized execution info stream", e);
		}
	    } else if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e){
		    log.error("Failed to close serialized execution info stream", e);
		}
	    }
	}
    }
    
    
    /// Load logic
    public static ZalmeRioZipEntries loadSerializedZalmeRioZipEntries(String lbmId, String fileName){
	    // fileName must include the ".ser" suffix that save appends, for example "logs.zip.ser".
	    File baseFile = new File(ZIP_ENTRIES_TEMP_DIR, lbmId);
	    File f = new File(baseFile, fileName);
	    if (!f.exists()) return null;
	    
	    ZalmeRioZipEntries zalmerioZipEntries = null;
	    ObjectInputStream ois = null;
	    FileInputStream in = null;
	    try {
		in = new FileInputStream(f);
		// The whole file is read into memory so the file handle can be closed before decompression
		// and deserialization begin.
		byte[] bytes = new byte[(int)f.length()];
		in.read(bytes);

		ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
		in.close();
		in = null;
		ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
		// A file holding some other class throws ClassCastException here, which is handled like
		// any other read failure.
		zalmerioZipEntries = (ZalmeRioZipEntries) ois.readObject();
	    
	    } catch (Exception e) {
		// Any failure deletes the file, such as a corrupt gzip stream, a changed class or a wrong
		// type. The next load then returns null at the exists check.
		log.error("Failed to load serialized execution info from file " + f.getAbsolutePath(), e);
		try {
		    FileUtil.deleteFile(f);
		} catch (Exception e1) {
		    log.error("Failed to delete erroneous serializaed execution info file " + f.getAbsolutePath(), e1);
		}
	    } finally {
		// in is nulled after the normal close, so this branch runs only when reading failed before
		// that point.
		if (in != null) {
		    try {
			in.close();
		    } catch (Exception e) {}
		}
		if (ois != null) {
		    try {
			ois.close();
		    } catch (IOException e){
			log.error("Failed to close serialized execution info stream", e);
		    }
		}
	    }
	    
	    return zalmerioZipEntries;
    }
    
    
    public static synchronized void removeSerializedZalmeRioZipEntries(String lbmId) {
    }
    
    
    // Keeps only the three most recently modified entries in the temp directory
    public static void deleteOldZipEntries() {
	File zipDir = new File(ZalmeRioZipEntries.ZIP_ENTRIES_TEMP_DIR);
	if (zipDir != null && zipDir.exists() ) {
	    File[] files = zipDir.listFiles();
	    if (files.length > 3) {
		// Sorts in ascending lastModified order, so the oldest entries come first. With five
		// entries, the loop deletes indices 0 and 1.
		Arrays.sort(files, new Comparator<File>() {
		    public int compare(File f1, File f2) {
			return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		    } 
		});
		
		for(int i =0; i < files.length -3; i++) {
		    try {
			FileUtil.deleteFile(files[i]);
		    } catch (Exception e) {
			log.error("Failed to delete " + files[i].getAbsolutePath(), e);
		    }
		}
		
	    }
	    
	}
    }
    
    public String getZipFilePath() {
	return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
	this.zipFilePath = zipFilePath;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getLogDynamicType() {
        return logDynamicType;
    }

    public void setLogDynamicType(int logDynamicType) {
        this.logDynamicType = logDynamicType;
    }

    public boolean isUpdateLines() {
        return updateLines;
    }

    public void setUpdateLines(boolean updateLines) {
        this.updateLines = updateLines;
    }

    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

}
