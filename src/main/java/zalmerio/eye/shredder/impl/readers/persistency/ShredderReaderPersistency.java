/*
 * Stores Java-serialized objects as gzip blobs appended to one working data file under the
 * platform directory, and reads a blob back by its position and length. saveData creates the
 * working file on first use, writes the bytes at the running offset, and returns a meta with the
 * relative path, offset, length and save time. readData seeks to that offset, reads that many
 * bytes, then gunzips and deserializes them. The working file and offset are shared instance state
 * that saveData changes under the instance lock. The static clean removes old files from every
 * subdirectory of the persistency folder and keeps each directory's newest file for longer.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class is responsible to read/save shredder chunks data.
 */
public class ShredderReaderPersistency {

	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Sorts newest first by comparing o2 to o1: files modified at 200 and 100 sort as [200, 100],
	 * so clean sees each directory's most recent file first.
	 */
	public final static Comparator<File> FILES_COMPARTOR = new Comparator<File>() {
		@Override
		public int compare(File o1, File o2) {
			return Long.compare(o2.lastModified(), o1.lastModified());
		}
	};
	
	/**
	 * Lazily built single instance, assigned only after init has run on it.
	 */
	private static ShredderReaderPersistency current = null;
	
	protected String relativePath = null;
	/**
	 * Null until the first save; once set, no code here replaces it, so every later save appends
	 * to the same file.
	 */
	protected File workingFile = null;
	/**
	 * Byte offset for the next write, advanced by each saved blob's length.
	 */
	protected long workingPos = 0;
	protected long timestamp = -1;
	
	/**
	 * True when the custom-operations property is non-empty; convertToSerialize then resolves
	 * classes through the function manager's class loader.
	 */
	boolean hasCustomOperations = false;
	
	/**
	 * Keeps a relativePath that is already set and fills it only when empty; the property defaults
	 * to an empty string, which leaves the flag false.
	 */
	protected void init() {
		if (StringUtil.isEmpty(relativePath)) {
			relativePath = getRelativeBaseDirectory();
		}
		
		String ops = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.parser.customOperations","");
		hasCustomOperations = (ops != null && ops.length() > 0);

	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static ShredderReaderPersistency getInstance() {
		if (current == null) {
			synchronized(ShredderReaderPersistency.class) {
				if (current == null) {
					ShredderReaderPersistency tmp = new ShredderReaderPersistency();
					tmp.init();
					current = tmp;
				}
			}
		}
		return current;
	}
	
	public File getFullFilePath(String relativePath) {
		return new File(ZalmerioUtil.getPlatformPath(),relativePath);
	}
	
	/**
	 * In a cluster each machine writes under its own subdirectory named by its machine uid;
	 * otherwise all writers share "shredder/persistency/all".
	 */
	public String getRelativeBaseDirectory() {
		String s = "shredder/persistency/";
		if (Configuration.getInstance().isCluster()) {
			s += Configuration.getMachineNameUid();
		}
		else {
			s += "all";
		}
		
		return s;
	}
	
	/**
	 * Synchronized so two saves never get the same offset: a first save of 100 bytes gets pos 0
	 * and moves workingPos to 100, and the next save starts at 100. Returns null for null data or
	 * a failed write.
	 */
	public synchronized ShredderReaderPersistencyMeta saveData(ShredderReaderPersistencySaveDataRequest req) throws Exception {
		ShredderReaderPersistencyMeta result = null;
		
		Serializable dataSer = req.getDataSer();
		
		if (dataSer == null) {
			return null;
		}
		
		updateWorkingFile();
		
		if (workingFile != null) {
			RandomAccessFile rac = null;
			try {
				byte[] bytes = convertToBytes(dataSer);
				
				rac = new RandomAccessFile(workingFile, "rw");
				// Writes at the in-memory offset, not at the file's end, so the recorded pos
				// always matches where the bytes went.
				long seekPos = workingPos;
				rac.seek(seekPos);
				rac.write(bytes);
				
				result = new ShredderReaderPersistencyMeta();
				result.setLen(bytes.length);
				result.setPos(workingPos);
				// The path is stored relative to the platform path so readData can resolve it
				// again through getFullFilePath.
				result.setRelativePath(relativePath+"/"+workingFile.getName());
				result.setSavedTime(System.currentTimeMillis());
				result.setCompress(true);
				
				// Runs only after a successful write, so a failed save leaves the offset where it
				// was.
				workingPos += bytes.length;
			}
			catch (Exception e) {
				log.error("Failed to save shredder reader persistency to working file "+workingFile,e);
				return null;
			}
			finally {
				// Close errors are swallowed so they cannot replace the result already built.
				try {
					if (rac != null) {
						rac.close(); 
					}
				}
				catch (Exception e) {
				}
			}
		}
		
		return result;
	}
	
	public byte[] convertToBytes(Serializable dataSer) throws Exception {
		return convertToBytes(dataSer,true);
	}

	/**
	 * The output is always gzip-wrapped serialization; closing the stream first flushes the gzip
	 * trailer before the bytes are taken.
	 */
	public byte[] convertToBytes(Serializable dataSer,boolean compress) throws Exception {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		// writing data
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
		out.writeObject(dataSer);
		out.close();
		
		return bytesOut.toByteArray();
	}
	
	/**
	 * Logs any exception and returns null; it also returns null when the file no longer exists.
	 */
	public ShredderReaderPersistencyReadDataResponse readData(ShredderReaderPersistencyMeta meta) throws Exception {
		ShredderReaderPersistencyReadDataResponse result = null;
		try {
			result = readDataSingle(meta);
		}
		catch (Exception e) {
			log.error("Failed to read object from meta "+meta+" , "+meta,e);
			return null;
		}
		
		return result;
	}
	
	private ShredderReaderPersistencyReadDataResponse readDataSingle(ShredderReaderPersistencyMeta meta) throws Exception {
		ShredderReaderPersistencyReadDataResponse result = null;
		
		File f = getFullFilePath(meta.getRelativePath());
		if (f != null && f.exists()) {
			RandomAccessFile rac = null;
			// A meta that still has the default len of -1 throws here, and readData reports that
			// failure as null.
			byte[] bytes = new byte[meta.getLen()];
			
			rac = new RandomAccessFile(f,"r");
			try {
				rac.seek(meta.getPos());
				rac.read(bytes);
			}
			finally {
				// The file is closed even when the seek or read throws.
				rac.close();
			}
			
			if (bytes != null) {
				Serializable ser = convertToSerialize(bytes);
				result = new ShredderReaderPersistencyReadDataResponse();
				result.setDataSer(ser);
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("resource")
	public Serializable convertToSerialize(byte[] bytes) throws Exception {
		if (bytes != null) {
			ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
			ObjectInputStream in = null;
			if (hasCustomOperations && ZalmeRioFunctionManager.getInstance().getCload() != null) {
				in = new ClassLoaderObjectInputStream(ZalmeRioFunctionManager.getInstance().getCload(), new GZIPInputStream(inBytes));
			}
			else {
				in = new ObjectInputStream(new GZIPInputStream(inBytes));
			}
				
			Serializable ser = (Serializable)in.readObject();
			in.close();
			
			return ser;
		}
		return null;
	}
	
	/**
	 * Does nothing once a working file is chosen; otherwise it names a new file "<current
	 * millis>.data" in the base directory and resets the offset. The file itself is created when
	 * saveData first opens it in "rw" mode.
	 */
	protected void updateWorkingFile() throws Exception {
		if (workingFile != null) {
			return;
		}
		
		timestamp = System.currentTimeMillis();
		
		File baseDir = getFullFilePath(relativePath);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		
		workingFile = new File(baseDir,timestamp+".data");
		workingPos = 0;
		
	}

	/**
	 * Default limits are 172,800,000 ms (2 days) for ordinary files and 604,800,000 ms (7 days)
	 * for each directory's newest file; a negative main limit turns cleaning off.
	 */
	public static void clean() {
		long cleanTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.repository.persistency.clean.minTime", 2*24*60*60*1000);
		if (cleanTime < 0) {
			return;
		}
		
		File f = new File(ZalmerioUtil.getPlatformPath(),"shredder/persistency/");
		if (f.exists()) {
			long cleanTimeLastFile = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.repository.persistency.clean.minTime.lastFile", 7*24*60*60*1000);
			
			File[] dirs = f.listFiles();
			
			long maxTime = System.currentTimeMillis()-cleanTime; 
			long lastFileMaxTime = System.currentTimeMillis()-cleanTimeLastFile;
			
			if (dirs != null) {
				for (File dir : dirs) {
					// listFiles returns null for plain files, so only subdirectories are scanned.
					File[] files = dir.listFiles();
					if (files != null && files.length>1) {
						Arrays.sort(files, FILES_COMPARTOR);
					}
					
					if (files != null) {
						boolean lastFile = true;
						for (File file : files) {
							long mod = file.lastModified();
							// The newest file uses the longer limit: if it is 3 days old it is
							// kept, while older 3-day-old files in the same directory are deleted.
							if (lastFile) {
								// last modified
								if (mod>0 && mod < lastFileMaxTime) {
									file.delete();
								}
								lastFile = false;
							}
							else {
								// mod > 0 skips files whose modification time is reported as 0,
								// meaning unknown.
								if (mod > 0 && mod < maxTime) {
									file.delete();
								}
							}
						}
					}					
				}
			}
		}
	}
	
}
