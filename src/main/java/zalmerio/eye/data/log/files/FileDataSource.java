/*
 * Reads one file line by line through a pluggable reader and wraps each line in a log result
 * carrying its line number, byte offset, file length and a reference that can later be used to
 * seek back. Methods also bisect between two references, and build and compare metadata (sampled
 * byte blocks, length, last-modified time) to decide whether a file on disk is the one seen
 * before. The reader, the lazily cached length, size and modification time, and the block cache
 * are shared by all of these methods. setFile or updateFile has to run first, because most methods
 * dereference the reader without a null check.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearWinEventFileReader;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.util.FileExtend;
import zalmerio.eye.performance.PerformanceValidationUnit;

public class FileDataSource extends LogDataSource {
	
    private static final long serialVersionUID = -3808410291620909760L;

	/**
	 * One static comparator instance is shared by every source and handed out by
	 * getDataRefComparator.
	 */
	public static final Comparator FileDataSourceComparator = new FileDataSourceComparator();

    protected static final String INPUT_KEY_ATT = "inputKey";
    
    public static final String GZIP_FILE_SUFFIX = ".gz";
    public static final String ZIP_FILE_SUFFIX = ".zip";
    public static final String GZIP = "gzip";
    public static final String ZIP = "zip";
	
	/**
	 * Transient, so it is not serialized. It stays null until setFile creates it.
	 */
	protected transient LinearFileReader reader;
	
	protected String inputClassKey;
	
	/**
	 * Cached reader length. It is -1 until first read, and lengthIsUpdate records whether it is
	 * current.
	 */
	protected long length = -1;
	
	/**
	 * Lazily filled by getSize. A value of -1 means not yet read, and update() resets it.
	 */
	protected long size = -1;
	
	protected long lastModified = -1;
	
	/**
	 * Pushed to the reader. It also decides the line number goStart seeks with and the visibility
	 * of the reference builder.
	 */
	protected boolean updateLines = true;

    protected boolean forwardReadingOnly = false;
	
	protected transient LogDataSourceHeader header;
	
	/**
	 * When true, the reader keeps comparison info, getMetaData samples byte blocks, and
	 * checkEquals delegates to the reader instead of comparing paths.
	 */
	protected boolean dynamicFile = true;
		
	protected boolean lengthIsUpdate = false;
	
	protected String fileName;
	
	protected boolean cacheMetadata = false;
	
	/**
	 * Holds the blocks read during the last metaDataMatches pass. They are reused only while
	 * cacheMetadata is on and metadataCached is set.
	 */
	protected BlockInfo[] metadataCache = null;
	
	protected boolean metadataCached = false;

    /**
     * Block size handed to reader.getBlocks when metadata is sampled.
     */
    protected int metaDataBlockSize = 1000;
    
    /**
     * Null leaves the reader's own setting untouched.
     */
    protected Boolean forceLineChars = null;
	
	protected String getInstanceKey() {
		return "LogFileDataSource";
	}
	
	public String getID() {
		return fileName;
	}
	
	public String getName() {
		return getID();
	}
	
	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		if ( reader != null ) {
			reader.setDataViewMode(dataViewMode);
		}
	}
	
	protected String getDefaultInputClassKey() {
		return LinearFileDynamicByteReader.class.getName();
	}
	
	public String getInputClassKey() {
		// A null key falls back to the class name of the dynamic byte reader.
		return inputClassKey==null ? getDefaultInputClassKey() : inputClassKey;
	}
	
	public LinearFileReader getLinearFileReader() {
		return reader;
	}
	
	public void setInputClassKey(String key) {
		this.inputClassKey = key;
	}
	
	protected LinearFileReader createLinearFileReader(File f) {
        // Any name ending in "evt", case-insensitive (e.g. "System.EVT"), gets the event reader.
        // All other names get the reader that the configuration resources create for the input
        // key.
        boolean winEvent = f.getName().toLowerCase().endsWith("evt");
        LinearFileReader reader = null;
        if ( winEvent ) {
            reader = new LinearWinEventFileReader();
        } else {
            reader = (LinearFileReader)Configuration.getInstance()
                .getClassResourceManager().createObjectByKey("DATA_INPUT", getInputClassKey());
        }
		// If the configuration yields no object, the dynamic byte reader is used so later calls
		// still have a reader.
		if ( reader == null ) {
			log.error("Can't create linear file reader. Creating Default");
			reader = new LinearFileDynamicByteReader();
		}
		// These settings are applied before setFile, so the reader opens the file with them
		// already in place.
		reader.setTotalReaders(totalDataSource);
		reader.setDataViewMode(dataViewMode);
		reader.setKeepCompareInfo(dynamicFile);
		if(forceLineChars!=null){
			reader.setForceLineChars(forceLineChars);
		}
		reader.setFile(f);
		
		return reader;
	}
	
	
	public void dispose() {
		if ( reader != null ) {
			reader.dispose();
		}
	}
	
	public void finalize() throws Throwable {
		super.finalize();
		// Calls dispose during finalization in case the owner never did.
		dispose();
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);
		// An empty or missing attribute keeps the current key. getConfiguration writes the key
		// back only when one was set explicitly, so the default is never persisted.
		String str = elem.getAttribute(INPUT_KEY_ATT);
		if ( str != null && str.length()>0 ) {
			setInputClassKey(str);
		}
	}

	public Element getConfiguration(Document doc) {
		Element result = super.getConfiguration(doc);
		if ( inputClassKey != null ) {
			result.setAttribute(INPUT_KEY_ATT, inputClassKey);
		}
		return result;
	}
	
	/**
	 * Only invalidates the cached values. getLength, getSize and getLastModified reload them on
	 * their next call.
	 */
	public void update() throws Exception {
		lengthIsUpdate = false;
		size = -1;
		lastModified = -1;
	}
	
	protected void updateLength() throws Exception {
		length = reader.length();
		lengthIsUpdate = true;
	}
	
	private long getLengthForPosition(long pos) throws Exception {
		// The length is reloaded when stale or when the read position lies past it, as happens
		// with a growing file. Example: cached length 1000 and a line read at offset 1200 forces
		// reader.length() again.
		if ( !lengthIsUpdate || pos > length ) {
			updateLength();
		}
		return length;
	}
	
	public LogDataSourceResult nextLogResult() throws Exception {
		LogDataSourceResult result = null;
		// Line number and pointer are captured before readLine, so the result describes where the
		// returned line starts. In view mode 2 the line number is -1.
		int lineNumber = (getDataViewMode()==2) ? -1 : getLineNumber();
		long position = reader.getPointer();
        DataReference ref = createDataReference(lineNumber, position);
		String value = reader.readLine(isForwardReadingOnly());
		// Optional CPU throttling after each read. An interrupt is swallowed and the read result
		// is still returned.
		if ( cpuLimit != null ) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}
		if ( value != null ) {
			result = new LogDataSourceResult();
			result.setValue(value);
			result.setDataReference(ref);
			result.setID(getID());
			result.setLineNumber(lineNumber);
			result.setPosition(position);
			result.setLength(getLengthForPosition(position));
			result.setError(reader.isError());
			result.setHeader(getHeader());
		}
		return result;
	}

    /**
     * Same as nextLogResult except for the extra true passed to readLine and no header on the
     * result.
     */
    public LogDataSourceResult nextLogResult0() throws Exception {
        LogDataSourceResult result = null;
        int lineNumber = (getDataViewMode()==2) ? -1 : getLineNumber();
        long position = reader.getPointer();
        DataReference ref = createDataReference(lineNumber, position);
        String value = reader.readLine(isForwardReadingOnly(), true);
        if ( cpuLimit != null ) {
            try {
                cpuLimit.processCPU();
            } catch (InterruptedException e) {
            }
        }
        if ( value != null ) {
            result = new LogDataSourceResult();
            result.setValue(value);
            result.setDataReference(ref);
            result.setID(getID());
            result.setLineNumber(lineNumber);
            result.setPosition(position);
            result.setLength(getLengthForPosition(position));
            result.setError(reader.isError());
        }
        return result;
    }
	
	public LogDataSourceResult prevLogResult() throws Exception {
		LogDataSourceResult result = null;
		// Unlike nextLogResult, the line number and pointer are taken after stepping back, so they
		// reflect the reader's position after prevLine.
		String value = reader.prevLine();
		if ( cpuLimit != null ) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}
		if ( value != null ) {
			int lineNumber = (getDataViewMode()==2) ? -1 : getLineNumber();
			long position = reader.getPointer();
			result = new LogDataSourceResult();
			result.setValue(value);
			result.setID(getID());
			result.setLineNumber(lineNumber);
			result.setPosition(position);
			result.setLength(getLengthForPosition(position));
			result.setDataReference(createDataReference(lineNumber, position));
			result.setError(reader.isError());
		}
		return result;
	}
	
	public void goToByRef(DataReference ref) throws Exception {
		FileDataReference fileRef = (FileDataReference)ref;
		long pos = fileRef.getPointer();
		int line = fileRef.getLineNumber();
		if ( pos < 0 && line > 0 ) {
			reader.seekToLine(line - 1);	
		} else if ( pos >= 0 ) {
			if ( line >= 0 ) {
				reader.seek(fileRef.getPointer(), fileRef.getLineNumber());
			} else if ( !isUpdateLines() || getDataViewMode() == 2 ) {
				reader.seek(fileRef.getPointer());
			} else if ( line == -1 ) { // the file reader is inited but line number is not calculated  
				reader.readAndUpdateLineNumber(pos);
			}
		}	
	}
	
	public void goEnd() throws Exception {
		reader.seekToEnd();
	}
	
	public void goStart() throws Exception {
		reader.seek(0, isUpdateLines() ? 0 : -1);
	}
	
	public int getLineNumber() {
		return reader.getCurrentLineNumber();
	}
	
	public void setFile(File file, String encoding, String type, LinearLineReaderConfig lineReaderConfig ) throws Exception {
		// An existing reader is reused and pointed at the new file. Its type and settings stay as
		// first created.
		if ( reader == null ) {
			reader = createLinearFileReader(file);
		} else {
			reader.setFile(file);
		}
		fileName = file==null ? null : file.getName();
		if ( file instanceof FileExtend ) {
			// A FileExtend supplies the source key used later to find this file inside
			// multi-source metadata.
			setSourceKey(((FileExtend)file).getSourceType());
		}
		if ( encoding != null ) {
			reader.setEncoding(encoding);
		}
		if ( reader != null ) {
			reader.setLineReaderConfig(lineReaderConfig);
		}
		reader.setUpdateLines(isUpdateLines());
		// Drops cached length, size and time so they are read from the new file.
		update();
	}

	public void setFile(File file) throws Exception {
		setFile(file, null, null, null);
	}
	
	public void updateFile(File file) throws Exception {
		if ( reader == null ) {
			setFile(file);
		} else {
			// Without a reader this is a full setFile, otherwise the reader updates in place. Both
			// paths end with update().
			reader.updateFile(file);
		}
		update();
	}
	
	public File getFile() {
		return reader.getFile();
	}
	
	protected FileDataReference createDataReference(int lineNumber, long pointer) throws Exception {
		FileDataReference ref = new FileDataReference();
		ref.setLineNumber(lineNumber);
		ref.setPointer(pointer);
		return ref;
	}
	
	protected FileDataReference createDataReference() throws Exception {
		return createDataReference((getDataViewMode()==2) ? -1 : reader.getCurrentLineNumber() , reader.getPointer());
	}
	
	public DataReference getRef() throws Exception {	
		return createDataReference();
	}
	
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		FileDataReference fileRefFrom = (FileDataReference)from;
		FileDataReference fileRefTo = (FileDataReference)to;
		// A null from means offset 0 and a null to means the current reader length.
		long pointerFrom = fileRefFrom==null ? 0 : fileRefFrom.getPointer();
		long pointerTo = fileRefTo==null ? reader.length() : fileRefTo.getPointer();	
		if ( pointerTo >= pointerFrom ) {
			// Example: from 100 and to 500 give 300, which is moved back to the start of its line,
			// say 280. The new reference has line -1, so goToByRef decides how to seek it.
			long pointerMiddle = pointerFrom + (pointerTo - pointerFrom)/2;
			pointerMiddle = reader.getBeginOfLine(pointerMiddle);
			// When snapping lands back on from, the given from object itself is returned rather
			// than a new reference.
			if ( pointerMiddle == pointerFrom && from != null ) {
				return from;
			}
			return createDataReference(-1, pointerMiddle);
		} else {
			// References given in reverse order are handled symmetrically, with to as the lower
			// bound.
			long pointerMiddle = pointerTo + (pointerFrom - pointerTo)/2;
			pointerMiddle = reader.getBeginOfLine(pointerMiddle);
			if ( pointerMiddle == pointerTo && to != null ) {
				return to;
			}
			return createDataReference(-1, pointerMiddle);
		}
	}
	
	public boolean isChanged() {
		return reader.isChanged();
	}
	
	public boolean checkEquals(File f) {
		if ( isDynamicFile() ) {
			return reader.checkEquals(f);
		}
		// Static files are identified by absolute path alone.
		return getFile().getAbsolutePath().equals(f.getAbsolutePath());
	}
	
	public boolean isError() {
		return reader.isError();
	}
	
	public Comparator getDataRefComparator() {
		return FileDataSourceComparator;
	}
	
	public File[] getDataAsFiles() {
		File f = getFile();
		if(f != null) {
			return new File[]{f};
		}
		// An empty array, not null, when no file is set.
		return new File[0];
	}
		
	public DataReferenceBuilder getDataReferenceBuilder() {
		FileDataReferenceBuilder result = new FileDataReferenceBuilder();
		// Both flags follow line counting, so references show line numbers only when they are
		// tracked.
		result.setVisible(isUpdateLines());
		result.setUpdateLines(isUpdateLines());
		return result;
	}
	
	public boolean isUpdateLines() {
		return updateLines;
	}
	
	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
		if ( reader != null ) {
			reader.setUpdateLines(updateLines);
		}
	}

	public JobStatus getJobStatus() {
		return null;
	}
	
	public void setTotalDataSource(int totalDataSource) {
		super.setTotalDataSource(totalDataSource);
		if ( reader != null ) {
			reader.setTotalReaders(totalDataSource);
		}
	}
	
	public DataSourceMetaData getMetaData() {
		// Start and end of -1 mean the whole file.
		return getMetaData(-1, -1);
	}
	
	public FileDataSourceMetaData getFileDataSourceMetaData() {
		return getMetaData(-1, -1);
	}
	
	/**
	 * Returns null when either reference is not a file reference. A null end means the file end.
	 */
	public DataSourceMetaData getMetaData(DataReference start, DataReference end, long size) {
		if ( (start != null && !(start instanceof FileDataReference)) ||
				(end!= null && !(end instanceof FileDataReference))) {
			return null;
		}
		
		long startPos = 0;
		if(start != null) {
			startPos = ((FileDataReference)start).getPointer();
		}
		
		long endPos = -1;
		if(end != null) {
			endPos = ((FileDataReference)end).getPointer();
		}
		// An end of -1 is resolved to the file length inside getMetaData(long, long).
		FileDataSourceMetaData metaData = getMetaData(startPos, endPos);
		if(metaData != null) {
			
			if(start != null) {
				metaData.setStartRefKey(start.getKey());
			}
			
           if(end != null) {
                metaData.setEndRefKey(end.getKey());
            }
			// The given size is stored as is and not checked against the file.
			metaData.setSize(size);
		}
		return metaData;
	}
	
	public FileDataSourceMetaData getMetaData( long start, long end ) {
        String fileName = reader.getFile().getName();
        // Blocks are requested before -1 bounds are normalised, so the reader receives the raw
        // values. Static files get no blocks.
        BlockInfo[] blocks = isDynamicFile() ? reader.getBlocks(start, end, metaDataBlockSize) : null;
        long len = 0;
        try {
        	if(start == -1) {
        		start = 0;
        	}
        	if(end == -1) {
        		// Example: start -1, end -1 and a 5000-byte file give len 5000.
        		end = getLength();
        	}
            len = end - start;
        } catch ( Exception e ) {
            log.error("cannot retreive file length from " + reader.getFile().getPath(), e );
        }
        
        long lastMod = reader.getFile().lastModified();
        FileDataSourceMetaData result = new FileDataSourceMetaData(fileName, blocks, len, lastMod);
        result.setFileType(getFileType());
        result.setSourceKey(getSourceKey());        
        // Copies the source date only when a header with a date was set.
        if ( header != null && header.getDataSourceDate() != null ) {
            result.setDateFromHeader(header.getDataSourceDate());
        }
        return result;
    }
	
	public boolean metaDataValid(DataSourceMetaData dsMeta) {
		// Static files accept any metadata. Dynamic ones rely on the metadata's own validity flag.
		return !isDynamicFile() || dsMeta.isValid();
	}
	
	public long getSize() {
		// Loaded once. A failure leaves -1, so the next call tries again.
		if ( size == -1 ) {
			try {
				size = reader.getSize();
			} catch (Exception e) {
			}
		}
		return size;
	}
	
	public long getLastModified() {
		if ( lastModified == -1 ) {
			try {
				lastModified = reader.getFile().lastModified();
			} catch (Exception e) {
			}
		}
		return lastModified;
	}
	
	public String getFileType() {
		String fileType = null;
		if(fileName != null) {
			// Suffix checks are case-sensitive, so "a.GZ" yields null.
			if(fileName.endsWith(GZIP_FILE_SUFFIX)) {
				fileType = GZIP;
			} else if (fileName.endsWith(ZIP_FILE_SUFFIX)) {
				fileType = ZIP;
			}
		}
		return fileType;
	}
	
	public boolean quickMetaDataMatches(DataSourceMetaData dsMeta) {
		// -1 disables the grace period, so both length and time have to match exactly.
		return fileAttributesEquals(dsMeta, -1);
	}
	
	/**
	 * Compares the length and last modification time of the file with the given metadata.
	 * 
	 * @param dsMeta
	 * @param timeFromLastModified if positive and the lengths match but the last modified times differ,
	 * 		  the attributes are still considered equal when the file was last modified more than
	 * 		  timeFromLastModified milliseconds ago
	 * @return true if the file attributes match the metadata
	 */
	public boolean fileAttributesEquals(DataSourceMetaData dsMeta, long timeFromLastModified) {
		if ( dsMeta == null 
				|| reader == null 
				|| reader.getFile() == null 
				|| (!(dsMeta instanceof FileDataSourceMetaData ) 
						&& !(dsMeta instanceof MultiDataSourceMetaData )) ) {
			return false;
		}
		// Single-file metadata has to carry this file's name. Multi-source metadata is searched by
		// this source's key, and a blank key never matches.
		if ( getName().equals(dsMeta.getDsName())) {
			if ( dsMeta instanceof FileDataSourceMetaData ) {
				FileDataSourceMetaData fileDsMeta = (FileDataSourceMetaData)dsMeta;
				return fileAttributesEquals0(fileDsMeta, timeFromLastModified);
			}
		} else if ( dsMeta instanceof MultiDataSourceMetaData ) {
			String sourceKey = getSourceKey();
			if ( sourceKey != null && sourceKey.length() > 0 ) {
				MultiDataSourceMetaData multiDsMeta = (MultiDataSourceMetaData)dsMeta;
				DataSourceMetaData dsmd = multiDsMeta.getDataSourceMetaData(sourceKey);
				if ( dsmd instanceof FileDataSourceMetaData ) {
					FileDataSourceMetaData fileDsMeta = (FileDataSourceMetaData)dsmd;
					return fileAttributesEquals0(fileDsMeta, timeFromLastModified);
				}
			}
		}
		return false;	
	}
	
	protected boolean fileAttributesEquals0(FileDataSourceMetaData fileDsMeta, long timeFromLastModified) {	
		// Example: both lengths are 2048 and the times differ, but with a 60000 ms grace and the
		// file last changed 120000 ms ago the result is still true.
		boolean result = this.getLength() == fileDsMeta.getLength();
		if ( result ) {
			long fileModified = reader.getFile().lastModified(); 
			result = fileModified == fileDsMeta.getLastModified();
			if ( !result && timeFromLastModified > 0 && System.currentTimeMillis() - fileModified > timeFromLastModified ) {
				result = true;
			}
		}
		return result;
	}
	
	public boolean anyMetaDataMatches(MultiDataSourceMetaData multiDsMeta) {
		DataSourceMetaData[] dsMetas = multiDsMeta.getAllMetaDatas();
		// Null or empty metadata never matches. Otherwise the first entry that matches ends the
		// search.
		if ( dsMetas != null && dsMetas.length > 0 ) {
			for(int i=0; i<dsMetas.length; i++){
				if ( metaDataMatches(dsMetas[i])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	public boolean metaDataMatches(DataSourceMetaData dsMeta) {
		if ( dsMeta instanceof MultiDataSourceMetaData ) {
			return anyMetaDataMatches((MultiDataSourceMetaData)dsMeta);
		} else if ( dsMeta == null || !(dsMeta instanceof FileDataSourceMetaData ) ) {
			return false;	
		} else {
			BlockInfo[] dsMetaBlockInfo = ((FileDataSourceMetaData)dsMeta).getBlocks();
			// A name match is enough when the file is static or the metadata carries no blocks.
			if ( !isDynamicFile() || dsMetaBlockInfo == null ) {
				if ( getName().equals(dsMeta.getDsName()) ) {
					return true;
				}
			}
			
			if ( dsMetaBlockInfo == null ) {
				return false;
			}
			
			// Once cached, a block count different from the cache means a different sampling, so
			// it fails without reading.
			if ( isCacheMetadata() && metadataCached &&
					(metadataCache == null || metadataCache.length != dsMetaBlockInfo.length) ) {
				return false;
			}
			
			FileDataSourceMetaData meta = (FileDataSourceMetaData)dsMeta;
			String metaFileType = meta.getFileType();
			String fileType = getFileType();
			// Bytes are inflated on read when the stored metadata has no file type but this file
			// has a compressed suffix.
			boolean deflate = metaFileType == null && fileType != null;
			BlockInfo[] blocks = meta.getBlocks();
			if ( blocks == null ) {
				return false;
			}
			for (int i=0; i<blocks.length; i++) {
				BlockInfo bi = blocks[i];
				if ( bi == null ) {
					return false;
				}
				byte[] metaDataBytes = bi.getBytes();
				long pos = bi.getPoint();
				byte[] currentBytes;
				try {
					// An empty stored block matches only an empty file, and a non-empty block
					// needs a non-empty file.
					if ( (metaDataBytes.length == 0 && reader.length()>0)
						|| (metaDataBytes.length > 0 && reader.length()<=0)){
						return false;
					}
					// file not yet ready
					if ( metaDataBytes.length == 0 && reader.length() == 0
							&& !meta.getFileName().equals(reader.getFile().getName()) ) {
						return false;
					}
					currentBytes = null;
					if ( isCacheMetadata() && metadataCached ) {
 						currentBytes = metadataCache[i].getBytes();
					} else {
						// The cache is refilled on each uncached pass, even when caching is off,
						// so it is ready if caching is switched on.
						if ( metadataCache == null || metadataCache.length != blocks.length ) {
							metadataCache = new BlockInfo[blocks.length];
						}
						currentBytes = reader.read(pos, metaDataBytes.length, deflate);
						metadataCache[i] = new BlockInfo(pos, currentBytes);
					}
					if (!Arrays.equals(metaDataBytes, currentBytes)) {
						return false;
					} 
				} catch (Exception e) {
					log.error("Failed to match file data source of " 
							+ (reader == null || reader.getFile() == null 
							   ? "N/A" : reader.getFile().getPath()), e);
					return false;
				}
			}
			// Set only after every block matched. A failed pass leaves it false, so the next call
			// reads from disk again.
			metadataCached = true;
			return true;
		}
	}
	
	public long getLength() {
		if ( !lengthIsUpdate ) {
			try {
				updateLength();
			} catch (Exception e) {
				// On failure the previous length, or -1, is returned and lengthIsUpdate stays
				// false.
				log.error("Failed to update length ", e);
			}
		}
		return length;
	}

    public boolean isForwardReadingOnly() {
        return forwardReadingOnly;
    }

    public void setForwardReadingOnly(boolean forwardReadingOnly) {
        this.forwardReadingOnly = forwardReadingOnly;
    }

    public LogDataSourceHeader getHeader() {
        return header;
    }

    public void setHeader(LogDataSourceHeader header) {
        this.header = header;
    }

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
		// Pushed to an existing reader. A new reader picks it up in createLinearFileReader.
		if ( reader != null ) {
			reader.setKeepCompareInfo(dynamicFile);
		}
	}

	public boolean isCacheMetadata() {
		return cacheMetadata;
	}

	public void setCacheMetadata(boolean cacheMetadata) {
		this.cacheMetadata = cacheMetadata;
		if ( !cacheMetadata ) {
			// Turning caching off drops cached blocks so stale bytes cannot be reused later.
			clearMetadataCache();
		}
	}
	
	public void clearMetadataCache() {
		metadataCache = null;
		metadataCached = false;
	}
	
	public boolean dsChanged() {
		if ( reader != null ) {
			// The reader's view takes precedence, and the base class answers only before a file is
			// set.
			return reader.isFileChanged();
		} else {
			return super.dsChanged();
		}
	}
	
	public long getReaderRunningTime() {
		// Only the dynamic byte reader reports running time. Any other reader, or a missing
		// performance unit, gives 0.
		if ( reader instanceof LinearFileDynamicByteReader ) {
			LinearFileDynamicByteReader r = (LinearFileDynamicByteReader) reader;
			PerformanceValidationUnit performance = r.getPerformanceValidationUnit();
			if ( performance != null ) {
				return performance.getRunningTime();
			}
		}
		return 0;
	}

	public Boolean getForceLineChars() {
		return forceLineChars;
	}

	public void setForceLineChars(Boolean forceLineChars) {
		// Applied only when a reader is next created. An existing reader keeps its setting.
		this.forceLineChars = forceLineChars;
	}
}
