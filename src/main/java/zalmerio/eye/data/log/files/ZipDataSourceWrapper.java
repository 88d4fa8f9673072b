/*
 * Provides a lazily built data source for one entry inside a zip archive, identified by a key of
 * the form "archive?entry". getDataSource first returns any cached source, then tries an entry
 * index saved per log browser id, and finally opens the archive and scans its entries by name.
 * Whatever it builds is cached until dispose. Settings such as encoding, factory, view mode and
 * line reader config live in a shared MultiFilesDataSourceCommon, with fixed defaults when none is
 * given.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.data.util.ZalmeRioZipEntry;

public class ZipDataSourceWrapper extends DataSourceWrapper{

	/**
	 * Index of the entry in the saved entry list; -1 means unknown, so lookup goes by name.
	 */
	protected int position = -1;
	/**
	 * Set from outside and reported as the metadata length; nothing here computes it.
	 */
	protected long size;
	/**
	 * Directory holding the archive, joined with the archive name taken from the key.
	 */
	protected String zipFilePath;
	protected MultiFilesDataSourceCommon common;
	
	public ZipDataSourceWrapper(){
		
	}
	
	public ZipDataSourceWrapper(MultiFilesDataSourceCommon common){
		this();
		this.common=common;
	}
	
	/**
	 * The given source is dropped and only the key is passed on, so getDataSource builds the
	 * source itself on first use.
	 */
	public void setDataSource(DataSource ds,String key){
		super.setDataSource(null, key);
	}
	
	public DataSource getDataSource() {
		
		ZalmeRioZipEntries zalmerioZipEntries  = null;
		
		DataSource ds = super.getDataSource();
		if (ds != null) return ds;
		
		String fileName = getZipFileName();
		if (fileName == null) return null;
		String zipEntryName = getZipEntryName();
		
		// The saved index is named after the archive plus ".ser" and loaded for the current log
		// browser id; with no id this step is skipped.
		if (getLogBrowserId()!=null && getLogBrowserId().length() > 0){
			
			String serializedFileName = fileName +".ser";
			zalmerioZipEntries =  ZalmeRioZipEntries.loadSerializedZalmeRioZipEntries(getLogBrowserId(), serializedFileName);
			if (zalmerioZipEntries!=null){
			  ZalmeRioZipEntry zalmerioZipEntry = null;  	
			  int pos = getPosition(); 
			  // Position is tried first, and the entry name only when the position is -1 or finds
			  // nothing.
			  if (pos != -1){
				zalmerioZipEntry = zalmerioZipEntries.getEntry(pos);
			  }
			  if (zalmerioZipEntry == null){
				zalmerioZipEntry = zalmerioZipEntries.getEntry(zipEntryName);
			  }
			  if (zalmerioZipEntry!=null){
			    ZipEntry entry = zalmerioZipEntry.createZipEntry();
				InnerZipFile innerZipFile = new InnerZipFile(zalmerioZipEntries.getZipFilePath(),entry);
				try {
					ds = createDataSource(innerZipFile);
				} catch (Exception e) {
					log.error("Failed to create data source from zip entry "+innerZipFile.getName(),e);
				}
			  }
			}
		}
		// Reached when there is no id, no saved index or no matching entry, or when creation
		// threw.
		if (ds == null){
		  ds = createDataSource();
		}
		this.ds = ds;
		return ds;
	}
	
	/**
	 * The factory's product is cast to FileDataSource, so the factory must create that type. The
	 * source is marked not dynamic because an archive entry is read as fixed content.
	 */
	protected FileDataSource createDataSource(File f) throws Exception{
		
		DataSourceFactory dataSourceFactory = getDataSourceFactory();
		if (dataSourceFactory == null){
			dataSourceFactory = MultiFilesDataSource.defaultDataSourceFactory;
		}
		FileDataSource fds = (FileDataSource)dataSourceFactory.createDataSource();
		fds.setUpdateLines(isUpdateLines());
		fds.setTotalDataSource(getTotalDataSource());
		fds.setDataViewMode(getDataViewMode());		
		
		fds.setDynamicFile(false);
		fds.setFile(f, getEncoding(), getFileType(), getLineReaderConfig());
				
		return fds;
	}
	
	
	
	
	protected FileDataSource createDataSource(){
		// With a null zipFilePath, File(String, String) resolves the archive name on its own.
		File f = new File(zipFilePath,getZipFileName());
		ZipFile zipFile = null;
		try{
			String entryName = getZipEntryName();
			zipFile = new ZipFile(f,ZipFile.OPEN_READ);
			ZipEntry entry = null;
			// The first entry whose name equals the key's entry part wins; if none matches, the
			// result is null.
			for (Enumeration e = zipFile.entries(); e.hasMoreElements();){
               entry =  (ZipEntry)e.nextElement();
               if (entry != null && entry.getName().equals(entryName)){
            	   InnerZipFile innerZipFile = new InnerZipFile(f.getAbsolutePath(),entry);
            	   return createDataSource(innerZipFile);
               }
			}
			
			return null;
		}catch(Throwable e){
			log.error("Failed to getFileListFromZip from file "+f,e);
			return null;
		}finally{
			if (zipFile!=null){
				try{
					zipFile.close();
				}catch(Exception ex){
				
				}
			}
		}
		
	}
	
	
	/**
	 * Returns the text before the first "?", so "logs.zip?app/run.log" gives "logs.zip". A key
	 * without "?" gives null for both parts, and getDataSource then returns null.
	 */
	protected String getZipFileName(){
		if (key != null){
			int index = key.indexOf("?");
			if (index != -1){
				return key.substring(0,index);
			}
		}
		return null;
	}
	
	/**
	 * Returns the text after the first "?", so the entry name may itself contain "?"; the example
	 * above gives "app/run.log".
	 */
	protected String getZipEntryName(){
		if (key != null){
			int index = key.indexOf("?");
			if (index != -1){
				return key.substring(index+1);
			}
		}
		return null;
	}
	
	
	/**
	 * Clearing ds makes the next getDataSource rebuild the source.
	 */
	public void dispose(){
		super.dispose();
		ds = null;
	}
	
	public DataReferenceBuilder getDataReferenceBuilder(){
		FileDataReferenceBuilder result = new FileDataReferenceBuilder();
		result.setVisible(isUpdateLines());
		result.setUpdateLines(isUpdateLines());
		
		return result;
	}
	
	
	public String getLogBrowserId() {
		return common != null ? common.getLogBrowserId() : null;
	}

	public void setLogBrowserId(String logBrowserId) {
		if (common!=null)
		 common.setLogBrowserId(logBrowserId);
	}


	public int getPosition() {
		return position;
	}


	public void setPosition(int position) {
		this.position = position;
	}
	
	
	public int getTotalDataSource() {
		return common != null ? common.getTotalDataSource() : 1;
	}
	public void setTotalDataSource(int totalDataSource) {
		if (common!=null)
		 common.setTotalDataSource(totalDataSource);
	}
	public int getDataViewMode() {
		return common != null ? common.getDataViewMode() : 0;
	}
	/**
	 * Also pushes the mode into an already built linear source, so the change takes effect without
	 * a rebuild.
	 */
	public void setDataViewMode(int dataViewMode) {
		if (common!=null)
			common.setDataViewMode(dataViewMode);
		
		if (ds instanceof LinearDataSource)
			((LinearDataSource)ds).setDataViewMode(dataViewMode);
	}
	public String getEncoding() {
		return common != null ? common.getEncoding() : null;
	}
	public void setEncoding(String encoding) {
		if (common!=null)
		 common.setEncoding(encoding);
	}
	public LinearLineReaderConfig getLineReaderConfig() {
		return common != null ? common.getLineReaderConfig() : null;
	}
	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		if (common!=null)
		 common.setLineReaderConfig(lineReaderConfig);
	}

	
	/**
	 * Falls back to the default factory of MultiFilesDataSource, so the result is never null
	 * unless that default is.
	 */
	public DataSourceFactory getDataSourceFactory() {
		DataSourceFactory factory = null;
		if (common!= null){
			factory = common.getDataSourceFactory();
		}
		if (factory == null){
			factory = MultiFilesDataSource.defaultDataSourceFactory;
		}
		return factory;
	}
	
	
	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		if (common!=null)
		 common.setDataSourceFactory(dataSourceFactory);
	}


	public boolean isUpdateLines() {
		return common != null ? common.isUpdateLines() : false;
	}

	public String getFileType(){
		return common != null ? common.getFileType() : null;
	}
	

	
	public String getID() {
		return key;
	}


	
	/**
	 * Reports the whole archive file rather than the entry, when both its directory and its name
	 * are known.
	 */
	public File[] getDataAsFiles() {
		String zipFileName = getZipFileName();
		if (zipFileName != null && zipFilePath !=null)
		   return new File[]{new File(zipFilePath,zipFileName)};
		return super.getDataAsFiles();
	}
	

	
    /**
     * File metadata matches only when its stored name equals this key.
     */
    public boolean metaDataMatches(DataSourceMetaData dsMeta){
    	if (dsMeta instanceof FileDataSourceMetaData){
    		FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData)dsMeta;
    		String dsName = fdsMeta.getDsName();
    		return dsName != null && dsName.equals(getKey());
    	}
    	return super.metaDataMatches(dsMeta);
    }
    
  
	public DataSourceMetaData getMetaData() {
		FileDataSourceMetaData meta = new FileDataSourceMetaData();
		meta.setDsName(getKey());
		meta.setLength(getSize());
		return meta;
	}
	
    
 
	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}


	public String getZipFilePath() {
		return zipFilePath;
	}


	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

	
	
	protected static final Logger log = Logger.getLogger(ZipDataSourceWrapper.class);

	private static final long serialVersionUID = -1172347104715242467L;
	
	
	

}
