/*
 * Expands the zip archives found by the parent multi-file source into the log entries inside them,
 * exposing each accepted entry as an InnerZipFile so that one data source can be built per entry.
 * getFileList0 takes the parent's archive list, trims it in admin view mode, decrypts
 * password-protected archives into cached files, then reads entry lists either through parallel
 * consumers that feed a shared ZipFilesContainer or one archive at a time, and sorts the result.
 * getFileListFromZip picks the secondary location by the archive's location index, filters its
 * entries and, for static archives, loads or saves a serialized entry list keyed by the log
 * browser id. Entry sizes add up into totalZipEntriesLength, which then replaces the parent's
 * length figures, and each archive's static or dynamic kind folds into allLocationsLogDynamicType,
 * which decides which wrapper createDataSourceWrapper builds.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.FileDateComparator;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.util.FileExtend;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.data.util.ZalmeRioZipEntry;
import zalmerio.eye.util.WinZipCryptUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ZipMultiFilesDataSource extends MultiFilesDataSource {

	private static final long serialVersionUID = 1523172830623481106L;

		public final static String ZIP_CONFIG_ELE = "ZipConfig"; 	
	public final static String ZIP_PWD_ATT = "zipPassword"; 	
	/**
	 * Records each name expression's position in the secondary list so that setConfiguration can
	 * put it back at the same index, keeping the null gaps between.
	 */
	public final static String CORRELATE_NAMEEXP_INDX = "correleateNexprIndx"; 	
	/**
	 * Written so that the reader can pad the secondary list with nulls before placing the indexed
	 * expressions.
	 */
	public final static String SECONDERY_LIST_SIZE = "seconderyListSize";
	public final static String LOG_BROWSER_ID_ATT = "logBrowserId";
	public final static String ALLOW_IDENTICAL_FILE_NAMES_ATT = "allowIdenticalFileNames";	

	/**
	 * Zero or less selects the one-archive-at-a-time path in getFileList0 instead of worker
	 * threads.
	 */
	public final int ZIP_FILE_LIST_READER_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.ZipMultiFilesDataSource.fileListReaderThreads", 5 );  
	/**
	 * Applied only in view mode 1; zero or less turns the cap off.
	 */
	public final int MAX_FILES_IN_ADMIN_MODE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.ZipMultiFilesDataSource.maxZipInAdminMode", 5 );
	/**
	 * Above this many resulting files the threaded path of getFileList0 requests a System.gc().
	 */
	public final int MIN_FILES_FOR_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dataSource.inputs.io.ZipMultiFilesDataSource.minFilesForGC", 10000 );
	/**
	 * When false, entries with the same name in different archives collapse to the one with the
	 * latest lastModified.
	 */
	public final boolean ZIP_ALLOW_IDENTICAL_FILE_NAMES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "dataSource.inputs.io.ZipMultiFilesDataSource.allowIdenticalFileNames", true );  
	/**
	 * When true, an archive that contributed no inner file to the result is listed itself.
	 */
	public final boolean ZIP_ADD_FILE_IF_NO_INNER_FILES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "dataSource.inputs.io.ZipMultiFilesDataSource.addRootFileIfNoInnerFiles", false );  
		
	protected final static int DYNAMIC_TYPE_NA = 0; //not initialized
	protected final static int ALL_STATIC_TYPE = 1;
	protected final static int ALL_DYNAMIC_TYPE = 2;
	/**
	 * Set once both static and dynamic archives have been reported;
	 * updateAllLocationsLogDynamicType never leaves it.
	 */
	protected final static int PARTIAL_DYNAMIC_TYPE = 3;

	/**
	 * Keyed by absolute archive path; holds the ZipFilesInfo read on the sequential path of
	 * getFileList0.
	 */
	protected HashMap	zipsList = new HashMap();
	/**
	 * Indexed by each archive's location class index; a slot is null for a location without a name
	 * expression.
	 */
	protected ArrayList seconderyLocationInfoList = new ArrayList();
	/**
	 * Set only while a threaded read runs, so that dispose can stop it.
	 */
	protected transient ThreadsUtilization threadsUtilization = null;	
	/**
	 * -1 means no entry has been counted since getFileList0 last reset it; otherwise it is the sum
	 * of accepted entry sizes.
	 */
	protected long totalZipEntriesLength = -1;	
	
	/**
	 * Empty means the archives are read as they are; setZipPassword maps null to empty.
	 */
	protected String zipPassword = "";
	protected String logBrowserId = null;
	protected int allLocationsLogDynamicType = DYNAMIC_TYPE_NA;	
	/**
	 * With an all-static type this lets needToPopulateFileList skip rebuilding the list.
	 */
	protected boolean fileListPopulated = false;
	protected boolean allowIdenticalFileNames = ZIP_ALLOW_IDENTICAL_FILE_NAMES;
	/**
	 * Created lazily by initCommon and handed to every ZipDataSourceWrapper.
	 */
	protected MultiFilesDataSourceCommon common = null;
	
	@Override
	protected String getInstanceKey() {		
		// Every instance of this class yields the same key, its class name.
		return getClass().getName();
	}

	/**
	 * Adds a ZipConfig child to the parent's element holding the password, one NameExpression
	 * element per non-null secondary location tagged with its list index, and the list size; for a
	 * list [null, A] it writes one element with index 1 and size 2.
	 */
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if ( logBrowserId != null )
			e.setAttribute( LOG_BROWSER_ID_ATT, logBrowserId );
		
		Element elem = doc.createElement(ZIP_CONFIG_ELE); 
		elem.setAttribute(ZIP_PWD_ATT, getZipPassword());
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;
		for ( int i = 0; i < seconderyLocationInfoList.size(); i++ ){
			locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get( i );
			if ( locationInfo != null ){
				nexpr = locationInfo.getNexpr();
				if ( nexpr != null ){
					Element nexprElem = nexpr.getConfiguration( doc );
					nexprElem.setAttribute( CORRELATE_NAMEEXP_INDX, String.valueOf( i ));
					elem.appendChild( nexprElem );
				}
			}
		}
		
		elem.setAttribute( SECONDERY_LIST_SIZE, Integer.toString( seconderyLocationInfoList.size() ));
		
		e.appendChild( elem );
		return e;
	}
	
	public void setConfiguration(Element e, LbmRequest lbmRequest) {
		
		Element elem = XMLUtil.getElementByTagName(e,ZIP_CONFIG_ELE);
		setZipPassword( elem.getAttribute(ZIP_PWD_ATT));
		logBrowserId = XMLUtil.getAttribute( e, LOG_BROWSER_ID_ATT, null);
				
		// Saved before it is forced to true below, so that the caller's value can be restored once
		// the parent has been configured.
		boolean overrideDoUpdateOnInit = isOverrideDoUpdateOnInit();
		
		List nodeList = XMLUtil.getChildsElementsByTagName(elem, "NameExpression");
		// With no NameExpression list the method returns here, before super.setConfiguration runs.
		if ( nodeList == null )
			return;

		String secondeyListSizeStr = elem.getAttribute(SECONDERY_LIST_SIZE);		
		// Pads the list with nulls so that indexed expressions can be set in place; for size 3 and
		// one expression with index 2 the list becomes [null, null, A].
		if ( secondeyListSizeStr != null && ( secondeyListSizeStr.length() > 0 ) ){
			int seconderyListSize = Integer.parseInt( secondeyListSizeStr );
			for (int j = 0; j < seconderyListSize; j++ )
				seconderyLocationInfoList.add( null );
		}		
		Element nexpElem = null;
		NameExpression seconderyNexpr = null;
		MultiFileLocationInfo locationInfo = null;
		String correlateIndxStr = "";
		int correlateIndx = -1;
		for (int i=0; i<nodeList.size(); i++){
			nexpElem = (Element)nodeList.get(i);
			
			seconderyNexpr = new NameExpression();
			seconderyNexpr.setConfiguration(nexpElem);
			this.setUseFileFilterConfiguration( USE_FILE_FILTER_CONFIGURATION_FLAG );
			
			correlateIndxStr = nexpElem.getAttribute(CORRELATE_NAMEEXP_INDX);
			
			// A non-numeric index falls back to -1, so that location is appended instead of
			// placed.
			if ( correlateIndxStr != null && correlateIndxStr.length() > 0 ){
				try {
					correlateIndx = Integer.parseInt( correlateIndxStr );
				} catch (NumberFormatException exc ){				
					correlateIndx = -1;
				}				
			}
			
			locationInfo = new MultiFileLocationInfo( seconderyNexpr );
			
			// Only indices below the padded size are set in place; any other index is appended.
			if (  correlateIndx != -1 && ( correlateIndx < seconderyLocationInfoList.size() ) )
				seconderyLocationInfoList.set( correlateIndx, locationInfo );
			else
				seconderyLocationInfoList.add( locationInfo );
			
			// The first expression read becomes the date comparator's name expression.
			if ( i == 0 )
				dateCompare.setNexp( seconderyNexpr );
		}
		
		if ( nodeList.size() > 0 ){
			// The override stays true while super.setConfiguration runs and is reset to the saved
			// value further down.
			this.setUseFileFilterConfiguration( USE_FILE_FILTER_CONFIGURATION_FLAG );
			this.setOverrideDoUpdateOnInit( true );
		}
		super.setConfiguration(e, lbmRequest);
		
		// The update waits until the secondary list is filled, since getFileListFromZip indexes
		// into it; it is skipped when the caller had already set the override, and a failure is
		// only logged.
		if ( seconderyLocationInfoList != null && seconderyLocationInfoList.size() > 0 ){
			try {
				if ( isDoUpdateOnInit() && !overrideDoUpdateOnInit )
					update();
			} catch (Exception e1) {
				log.error( "Failed to update Data Source", e1 );
			}
		
			this.setOverrideDoUpdateOnInit( overrideDoUpdateOnInit );
		}
	}

	/**
	 * Collects inner files from concurrent ZipFileListGetter consumers during one getFileList0
	 * call. When identical names are allowed every file goes straight into filesList; otherwise
	 * filesMap keeps one file per name and getFilesList moves the survivors into the list.
	 * filesSet remembers every file seen, for the archive fallback.
	 */
	class ZipFilesContainer{
		public ZipFilesContainer( File[] files ){
			this.files = files;
		}

		HashSet filesSet = new HashSet();
		HashMap filesMap = new HashMap();
		ArrayList filesList = new ArrayList();
		ArrayList filesNamesList = new ArrayList();
		File[] files;
		HashMap zipsList = new HashMap();

		protected ZipFilesInfo getZipFilesInfo( File file ){
			// Guarded by its own lock, separate from the container monitor that addAll uses.
			synchronized ( zipsList ) {
				return (ZipFilesInfo)zipsList.get( file.getAbsolutePath() );
			}			
		}

		protected void putZipFilesInfo( ZipFilesInfo zipFilesInfo, File file ){
			synchronized ( zipsList ) { 
				zipsList.put( file.getAbsolutePath(), zipFilesInfo );
			}
		}
		
		/**
		 * Synchronized because several consumers call it at once. Example with identical names
		 * disallowed: entry log/a.txt from archive X (lastModified 100) then from Y (200) leaves
		 * Y's file in filesMap; on equal times the first one stays, since the test is strict.
		 */
		protected synchronized void addAll( List list ){
			File f = null;
			for ( int i = 0 ; i < list.size(); i++ ){
				f = (File)list.get(i);
				if ( isAllowIdenticalFileNames() ){
					filesList.add(f);
					filesSet.add(f);
				} else {
					String path = f.getAbsolutePath();
					// Inner files are keyed by entry name, not by archive path, so equal entry
					// names in different archives compete.
					if ( f instanceof InnerZipFile ){
						InnerZipFile izf = (InnerZipFile)f;
						path = izf.getEntry().getName(); 
							
					}
					long lastModified = f.lastModified();
					File fileFromMap = (File)filesMap.get( path );
					if ( fileFromMap == null || fileFromMap.lastModified() < lastModified ){
						filesMap.put( path, f );
					}
					filesSet.add(f);
				}
			}
		}
		
		/**
		 * Appends without touching filesSet or filesMap.
		 */
		protected synchronized void addAllToList( List list ){
			for ( int i = 0 ; i < list.size(); i++ ){
				filesList.add( list.get(i));
			}
		}
		
		/**
		 * Read once all consumers have finished. The result is sorted with FileDateComparator,
		 * while the sequential path uses dateCompare.
		 */
		public File[] getFilesList(){
			if ( !isAllowIdenticalFileNames() )
				updateFilesList();
			
			// The entries of files here are the archives themselves, decrypted ones when a
			// password is set.
			for ( int k = 0; files != null && k < files.length; k++ ) 
				if ( ZIP_ADD_FILE_IF_NO_INNER_FILES && !filesSet.contains( files[k]) ){
					filesList.add( files[k]);
					filesSet.add(files[k]);
				}
			
			files = (File[])filesList.toArray( new File[filesList.size()]);
			Arrays.sort(files, new FileDateComparator() );
			return files;
		}
		
		protected void updateFilesList(){
			Iterator it = filesMap.values().iterator();
			File f;
			while ( it.hasNext()) {
				f = (File)it.next();
				filesList.add( f );
				filesSet.add( f );
			}
		}

	}

	/**
	 * Decrypted archives keyed by the encrypted archive's path; an entry is reused while the
	 * encrypted file's lastModified still matches the one copied onto the wrapper below.
	 */
	HashMap map = new HashMap();

	/**
	 * Builds the inner-file list from the parent's archive list: trim in admin mode, decrypt if
	 * needed, read each archive's entries in parallel or in order, add the archive fallback and
	 * sort.
	 */
	public File[] getFileList0() {

		File[] files = super.getFileList0();
		// view mode 1 is the admin view mode
		if ( getDataViewMode() == 1  && MAX_FILES_IN_ADMIN_MODE > 0 && files != null && files.length > MAX_FILES_IN_ADMIN_MODE )	{
			File[] tmp = new File[ MAX_FILES_IN_ADMIN_MODE ];
			System.arraycopy(files, 0, tmp, 0, MAX_FILES_IN_ADMIN_MODE);
			files = tmp;
		}

		ZipFilesContainer container = new ZipFilesContainer(files);

		initCommon();
		// Reset so that the entry sizes counted by this call's reads start from zero.
		totalZipEntriesLength = -1;

		if ( getZipPassword().length() != 0 ){
			ArrayList list = new ArrayList();

			for ( int i = 0; i < files.length; i++ )
				try {
					
					File tf = (File)map.get( files[i].getPath() );
					if ( tf != null && tf.lastModified() == files[i].lastModified() ){ 
						list.add( tf );
					}else {
						// decryptArchive yields the path of a decrypted copy, which is wrapped so
						// that a location index and modification time can be set on it.
						ZalmeRioFileWrapper f = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile( new File( WinZipCryptUtil.decryptArchive(files[i].getPath(), getZipPassword())));
						map.put( files[i].getPath(), f );
						f.setLastModified( files[i].lastModified());
						
						// The location index is copied so that getFileListFromZip picks the right
						// secondary location for the decrypted copy.
						if ( files[i] instanceof ZalmeRioFileWrapper )
							f.setLocationClsIndx( ((ZalmeRioFileWrapper)files[i]).getLocationClsIndx());
						
						list.add( f );
					}
				} catch (Exception e) {
					// An archive that fails to decrypt is logged and left out; the rest are still
					// processed.
					log.error( "Failed to decrypt zip " + files[i], e );
				}

			files = (File[])list.toArray( new File[list.size()]);
		}

		if ( ZIP_FILE_LIST_READER_THREADS > 0 ){
			File[] result = null;			
			try {
				// createThreadsUtilization also stores the instance in the field, so dispose can
				// stop it mid-run.
				threadsUtilization = createThreadsUtilization( files, container );
				threadsUtilization.run();				
				result = container.getFilesList();
				
				if ( result != null && result.length > MIN_FILES_FOR_GC )
					System.gc();
				fileListPopulated = true;
			} finally {
				if ( threadsUtilization != null )
					threadsUtilization.stop();
				threadsUtilization = null;
			}
			return result; 
		}

		zipsList = new HashMap();
		ArrayList list = new ArrayList();
		HashSet set = new HashSet();

		if ( files != null ){
			for ( int i = 0; i < files.length; i++ ){			
				ZipFilesInfo zipFilesInfo = (ZipFilesInfo)zipsList.get( files[i].getAbsolutePath() );
				if ( zipFilesInfo == null || zipFilesInfo.lastModified != files[i].lastModified() ){
					zipFilesInfo = new ZipFilesInfo( getFileListFromZip( files[i]), files[i] );					
					zipsList.put( files[i].getAbsolutePath(), zipFilesInfo );
				}
				for ( int j = 0; j < zipFilesInfo.files.length; j++ ) {
					list.add( zipFilesInfo.files[j] );
					set.add(zipFilesInfo.files[j]);
				}
			}
		}

		// Same archive fallback as ZipFilesContainer.getFilesList.
		for ( int k = 0; files != null && k < files.length; k++ )
			if ( ZIP_ADD_FILE_IF_NO_INNER_FILES && !set.contains( files[k]) ){
				list.add( files[k]);
				set.add(files[k]);
			}
		
		files = (File[])list.toArray( new File[list.size()]);


		// dateCompare carries the name expressions set in setConfiguration and
		// updateSeconderyLocationsInfoList.
		Arrays.sort( files, dateCompare );
		fileListPopulated = true;
		return files;
	}

	/**
	 * Double-checked lazy creation; common takes a snapshot of the settings at its first call, and
	 * only setUpdateLines updates it later.
	 */
	protected void initCommon() {
		if ( common == null )
			synchronized (this) {
				if ( common == null ){
					common = new MultiFilesDataSourceCommon();
					common.setLogBrowserId( getLogBrowserId() );
					common.setTotalDataSource( totalDataSource );
					common.setUpdateLines( isUpdateLines());
					common.setFileType( getFileType());
					common.setEncoding( getEncoding() );					
					common.setDataSourceFactory( dataSourceFactory != null ? dataSourceFactory : defaultDataSourceFactory );
				}
			}
	}

	protected boolean needToPopulateFileList(){
		// The list is rebuilt unless every archive reported static and a list was already built;
		// unknown, dynamic and partial types all force a rebuild.
		int dynamicType = getAllLocationsLogDynamicType();
		if ( dynamicType == ALL_STATIC_TYPE && fileListPopulated )
			return false;

		return true;
	}

	/**
	 * Queues one ZipFileListGetter per archive under a single queue id and asks for the smaller of
	 * the configured thread count and the archive count; for 3 archives and 5 configured threads,
	 * 3 are requested.
	 */
	protected ThreadsUtilization createThreadsUtilization( File[] files, ZipFilesContainer container ){
		int numThreads = ZIP_FILE_LIST_READER_THREADS;
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		File f;
		String queueId = "default";	
		int numberOfFiles = 0;

		for ( int i = 0; i < files.length; i++ ){
			f = files[i]; 

			numberOfFiles++;
			ZipFileListGetter zipFileListGetter = new ZipFileListGetter( f, container ); 
			q.push(zipFileListGetter, queueId);
		}

		numThreads = Math.min(numThreads, numberOfFiles);

		ThreadsResourceRequest request = new ThreadsResourceRequest(ZIP_FILE_LIST_GETTER_TYPE, numThreads );
		request.setAllocateAllResources(true);
		threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}

	String ZIP_FILE_LIST_GETTER_TYPE = "ZipFileListGetterType";
	/**
	 * Per-archive worker: reuses the container's cached entry list while the archive's
	 * lastModified is unchanged, otherwise reads the archive, then hands the inner files to addAll
	 * and drops its references.
	 */
	class ZipFileListGetter implements ResourceConsumer{
		File file;
		ZipFilesContainer container;
		public ZipFileListGetter( File file, ZipFilesContainer container ){
			this.file = file;
			this.container = container;
		}

		public void dispose() {
			file = null;
			container = null;
		}
		
		public void run(ResourceConsumptionInfo info) throws Exception {
			ZipFilesInfo zipFilesInfo = container.getZipFilesInfo( file );
			if ( zipFilesInfo == null || zipFilesInfo.lastModified != file.lastModified() ){
				zipFilesInfo = new ZipFilesInfo( getFileListFromZip( file), file );					
				container.putZipFilesInfo( zipFilesInfo, file );
			}
			ArrayList list = new ArrayList();
			for ( int j = 0; j < zipFilesInfo.files.length; j++ ) {
				list.add( zipFilesInfo.files[j] );
			}
			
			container.addAll( list ); 
			file = null;
			container = null;
		}

		public void stop() {
		}

	}

	/**
	 * Lists the accepted entries of one archive as InnerZipFiles. A location without a filter
	 * gives an empty array. Static archives with a log browser id outside admin view first try a
	 * serialized entry list named after the archive plus ".ser"; when found, offline files are
	 * built from it without opening the archive. Otherwise the archive is opened and filtered, and
	 * a newly created serialized list is saved if it gained entries.
	 */
	protected File[] getFileListFromZip( File f ) {
		int indx = -1;
		int logDynamicType = DYNAMIC_TYPE_NA;
		
		if ( f == null )
			return new File[0];
		
		if ( f instanceof ZalmeRioFileWrapper ){
			ZalmeRioFileWrapper zalmeRioFile = (ZalmeRioFileWrapper)f;			
			indx = zalmeRioFile.getLocationClsIndx();
			logDynamicType = zalmeRioFile.getLogDynamicType();
		}					
			
		// An archive not reporting a type counts as dynamic.
		boolean isDynamic = ( ( logDynamicType == DYNAMIC_TYPE_NA  ) || ( logDynamicType == ALL_DYNAMIC_TYPE ));
		
		// indx stays -1 when f is not an ZalmeRioFileWrapper, and get(-1) on the list then throws
		// IndexOutOfBoundsException, so callers must pass wrapped files carrying a location index.
		MultiFileLocationInfo locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get( indx );

		if ( locationInfo != null && locationInfo.getLogfilt() != null ){
			LogFileFilter seconderyLogFilter = locationInfo.getLogfilt();
			ArrayList filesList = new ArrayList();			
			ZipFile zipFile = null;
			long totalEntriesSize = 0;
			ZalmeRioZipEntries zalmerioZipEntries = null;
			boolean zalmerioZipEntriesCreated = false;

			if ( !isDynamic && getLogBrowserId() != null && getLogBrowserId().length() > 0 && getDataViewMode() != 1 ){
				// Each archive reports its kind here, folding into allLocationsLogDynamicType.
				updateAllLocationsLogDynamicType( false );
				String serializedFileName = f.getName() + ".ser";
				zalmerioZipEntries = ZalmeRioZipEntries.loadSerializedZalmeRioZipEntries( getLogBrowserId(), serializedFileName );
				if ( zalmerioZipEntries == null ){
					zalmerioZipEntries = new ZalmeRioZipEntries(f.getName());
					zalmerioZipEntries.setZipFilePath( f.getAbsolutePath() );
					zalmerioZipEntriesCreated = true;
				}else{
					ZalmeRioZipEntry[] entries = zalmerioZipEntries.getEntriesArray();
					// A loaded list without entries falls through to reading the archive itself.
					if ( entries != null ){
						for ( int i = 0; i <  entries.length; i++ ){
							ZipEntry entry = entries[i].createZipEntry();
							InnerZipFile innerZipFile = new InnerZipFile( f.getAbsolutePath(), entry );
							innerZipFile.setExtLastModified( entries[i].getTime());
							// The position in the serialized list is later passed to
							// ZipDataSourceWrapper.setPosition.
							innerZipFile.setPositionInSerialized( i );
							innerZipFile.setLogDynamicType( logDynamicType );
							long entrySize = entry.getSize();
							innerZipFile.setSize( entrySize );
							innerZipFile.setOffline( true, false );
							filesList.add( innerZipFile );							
							totalEntriesSize += entrySize;							
						}
						updateTotalZipEntriesLength( totalEntriesSize );
						return ((File[]) filesList.toArray( new File[filesList.size()] ));
					}
						
				}
			}else{
				updateAllLocationsLogDynamicType( true );
			}

			try {
				zipFile = new ZipFile(f, ZipFile.OPEN_READ);
				ZipEntry entry = null;
				ZalmeRioZipEntry zalmerioZipEntry = null; 
				for ( Enumeration e = zipFile.entries(); e.hasMoreElements(); )
					if ( seconderyLogFilter.accept( (entry = (ZipEntry)e.nextElement())) ){
						long entrySize = entry.getSize();
						totalEntriesSize += entrySize;
						InnerZipFile innerZipFile = new InnerZipFile( f.getAbsolutePath(), entry );
						innerZipFile.setLogDynamicType( logDynamicType );
						filesList.add( innerZipFile );
						if ( zalmerioZipEntries != null ){
							zalmerioZipEntry = ZalmeRioZipEntry.createFromZipEntry(entry);
							zalmerioZipEntries.addZalmeRioZipEntry( zalmerioZipEntry );
						}												
					}
				updateTotalZipEntriesLength( totalEntriesSize );

				// Only a freshly created list is saved, so a loaded one is not rewritten.
				if ( zalmerioZipEntriesCreated && ( zalmerioZipEntries.getEntriesCount() > 0 ) )
					zalmerioZipEntries.save( getLogBrowserId() );				

			} catch ( Throwable e ){
				log.error( "Failed to getFileListFromZip from file " + f, e);
				return new File[0];
			} finally {
				if (zipFile != null) {
					try { 
						zipFile.close(); 
					} catch (Exception e){ 
					}
				}
			}

			return ((File[]) filesList.toArray( new File[filesList.size()] ));
		}
		return new File[0];		
	}

	/**
	 * Gathers the absolute file of each managed data source in manager order, dropping equal
	 * duplicates.
	 */
	public File[] getDataAsFiles() {
		ArrayList list = new ArrayList();
		for ( int i = 0; i < manager.getDataSourceCount(); i++ ){
			File f = ((FileDataSource)manager.getDataSourceAt(i)).getFile().getAbsoluteFile();
			if ( !list.contains( f ))
				list.add(f);			
		}
		return (File[])list.toArray( new File[list.size()]);
	}


	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String password) {
		if ( password == null )
			password = "";
		this.zipPassword = password;
	}

	/**
	 * Snapshot of one archive's inner files with the archive's lastModified at read time, which
	 * the caches compare against.
	 */
	static class ZipFilesInfo{
		File[] files;
		public ZipFilesInfo( File[] files, File zipFile ){
			this.files = files;
			lastModified = zipFile.lastModified();
		}
		long lastModified;		
	}


	public ArrayList getSeconderyLocationInfoList() {
		return seconderyLocationInfoList;
	}

	public void setSeconderyLocationInfoList(
			ArrayList seconderyLocationInfoList) {
		this.seconderyLocationInfoList = seconderyLocationInfoList;
	}

	public String getLogBrowserId() {
		return logBrowserId;
	}

	public void setLogBrowserId(String logBrowserId) {
		this.logBrowserId = logBrowserId;
	}

	/**
	 * Appends, and does not replace, one location per name expression; a null expression keeps its
	 * slot as null so list indices line up with location class indices. The first expression also
	 * becomes the comparator's secondary expression.
	 */
	public void updateSeconderyLocationsInfoList(
			ArrayList seconderyNameExprList) {
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		
		for ( int i = 0; i < seconderyNameExprList.size(); i++ ){
			NameExpression expr = (NameExpression)seconderyNameExprList.get(i);
			if ( expr == null )
				seconderyLocationInfoList.add( null );
			else{
				File dir = new File( expr.getRootPath());
				
				if ( useFileFilterConfiguration )
					logFilter = new LogFileFilter( expr, fileFilterConfiguration );
				else
					logFilter = new LogFileFilter( expr );
				
				if ( i == 0 )
					dateCompare.setSecondaryNexp( expr );
				
				dateCompare.addSecondaryNexp( expr );

				locationInfo = new MultiFileLocationInfo( dir, expr, logFilter );
				seconderyLocationInfoList.add( locationInfo );
			}
		}
	}

	/**
	 * The source-wide dynamic check, narrowed by the file's own reported type.
	 */
	protected boolean isDynamic(File f) {
		boolean isDynamic = isDynamicFile();
		if ( isDynamic && f instanceof FileExtend ){
			FileExtend fExtend = (FileExtend)f;
			int type = fExtend.getLogDynamicType();
			isDynamic = type == DYNAMIC_TYPE_NA || type == ALL_DYNAMIC_TYPE;
		}
		
		return isDynamic;
	}


	protected boolean isStatic(){
		int currType = getAllLocationsLogDynamicType();
		return currType == ALL_STATIC_TYPE;
	}

	/**
	 * A failure to stop the workers is swallowed; the finally clears the field either way.
	 */
	public void dispose(){
		super.dispose();
		if ( threadsUtilization != null ){
			try {
				threadsUtilization.stop();
			} catch (Exception e) {
				return;
			} finally {
				threadsUtilization = null;
			}
		}
	}

	/**
	 * Dynamic files, and any file in admin view, get a real data source now. Other files get a
	 * ZipDataSourceWrapper sharing common and carrying the entry's serialized position, size and
	 * archive path; its data source is set to null here.
	 */
	protected DataSourceWrapper createDataSourceWrapper( File f ) throws Exception {
		FileDataSource fds = null;
		DataSourceWrapper wrapper = null;		
		boolean isDynamic = isDynamicFile();
		
		if ( isDynamic && f instanceof FileExtend ){
			FileExtend fExtend = (FileExtend)f;
			int type = fExtend.getLogDynamicType();
			isDynamic = type == DYNAMIC_TYPE_NA || type == ALL_DYNAMIC_TYPE;			
		}
		
		if ( isDynamic || getDataViewMode() == 1 ){
			fds = createDataSource( f );
			wrapper = new DataSourceWrapper();
		}else{		
			ZipDataSourceWrapper zipWrapper = new ZipDataSourceWrapper( common ); 
			zipWrapper.setDataViewMode( getDataViewMode() );
			zipWrapper.setTotalDataSource( totalDataSource );
			
			if ( f instanceof InnerZipFile ){
				InnerZipFile innerZipFile = (InnerZipFile)f;
				zipWrapper.setPosition( innerZipFile.getPositionInSerialized() );
				zipWrapper.setSize( innerZipFile.getSize());
				zipWrapper.setZipFilePath( innerZipFile.getParentFile().getAbsolutePath() );
			}
			
			wrapper = zipWrapper;
		}
		
		wrapper.setDataSource( fds, f.getName() );
		return wrapper;
	}

	/**
	 * Synchronized because worker consumers call it concurrently. Example: -1, then 300 gives 300,
	 * then 200 gives 500.
	 */
	protected synchronized void updateTotalZipEntriesLength(long entrySize) {
		if ( totalZipEntriesLength == -1 )
			totalZipEntriesLength = entrySize;
		else
			totalZipEntriesLength += entrySize;
	}

	protected void updateLength() {
		if ( totalZipEntriesLength != -1 )
			length = totalZipEntriesLength;
		else
			super.updateLength();
	}

	/**
	 * Fills a missing length from the entry total without calling updateLength.
	 */
	public long getSize() {
		if ( length == -1 && totalZipEntriesLength != -1 )
			length = totalZipEntriesLength;
		
		return length;
	}

	protected long getLengthFromWrappers(DataSourceWrapper [] dsw){
		if ( totalZipEntriesLength != -1 )
			return totalZipEntriesLength;
		else
			return super.getLengthFromWrappers(dsw);
	}

	public int getAllLocationsLogDynamicType() {
		synchronized (this) {
			return allLocationsLogDynamicType;	
		}		
	}

	/**
	 * The first report sets ALL_DYNAMIC or ALL_STATIC; a later report that disagrees moves the
	 * type to PARTIAL, and agreeing reports change nothing. Example: static then dynamic gives
	 * PARTIAL.
	 */
	public void updateAllLocationsLogDynamicType( boolean dynamic ) {
		synchronized (this) {
			int currType = getAllLocationsLogDynamicType(); 
			if ( currType == DYNAMIC_TYPE_NA )
				setAllLocationsLogDynamicType( dynamic ? ALL_DYNAMIC_TYPE : ALL_STATIC_TYPE );
			else if ( currType == ALL_STATIC_TYPE ){
				if ( dynamic )
					allLocationsLogDynamicType = PARTIAL_DYNAMIC_TYPE; 
			}else if ( currType == ALL_DYNAMIC_TYPE ){
				if ( !dynamic )
					allLocationsLogDynamicType = PARTIAL_DYNAMIC_TYPE;				
			}
		}		
	}

	public void setAllLocationsLogDynamicType( int allLocationsLogDynamicType ) {
		synchronized (this) {
			this.allLocationsLogDynamicType = allLocationsLogDynamicType;
		}
	}

	public void setUpdateLines( boolean updateLines ) {
		// When static the flag is also pushed to common, so initCommon must have run first.
		if ( isStatic()){
			this.updateLines = updateLines;
			common.setUpdateLines( updateLines );
		}
		else
			super.setUpdateLines( updateLines );
	}


	public boolean isDynamicFile(){
		boolean result = super.isDynamicFile();
		return result && !isStatic();
	}

	/**
	 * Sums the sizes of the wrappers before the current one and adds the position within the
	 * current one, capped at its size. With sizes 100, 200, 300, current index 2 and position 50
	 * this gives 350; a position of 400 is capped to 300, giving 600. When static, the prefix sum
	 * is cached per position.
	 */
	protected long calculateTotalPosition( LogDataSourceResult result ) {
		if ( result == null )
			return 0;

		int pos = manager.getCurrentPosition();
		long sumLength = 0;
		DataSourceWrapper dsw = null;
		int lastPos = getLastPosOfSumLength();
		long lastSumLength = getSumLengthAtPosition();
		
		if ( isStatic() && lastPos == pos && lastSumLength != -1 ){
			sumLength = lastSumLength;
		}else{		
			for ( int i = 0; i < pos; i++ ){
				dsw = manager.getDataSourceWrapperAt(i); 
				if ( dsw != null )
					sumLength += dsw.getSize();			
			}
			
			if ( isStatic() ){
				setLastPosOfSumLength( pos );
				setSumLengthAtPosition(sumLength);
			}
		}

		dsw = manager.getDataSourceWrapperAt(pos); 

		long currentSourcePos = result.getPosition();		
		long len = 0;		
		if ( pos >= 0 && dsw != null && currentSourcePos > ( len = dsw.getSize() ) )
			currentSourcePos = len;

			sumLength += currentSourcePos;
		return sumLength;		
	}

	public boolean isAllowIdenticalFileNames() {
		return allowIdenticalFileNames;
	}

	public void setAllowIdenticalFileNames(boolean allowIdenticalFileNames) {
		this.allowIdenticalFileNames = allowIdenticalFileNames;
	}

	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		// Caching is reported unsupported whenever zipPassword is non-null, without consulting the
		// parent.
		if ( zipPassword != null ){
			logInfo.setSupported( false );
			return;
		}			
		super.getLogInfoCache(logInfo, buffer);
	}

	
	protected void updateLogDataSourceInfoCache( LogManagerInfoCache logInfo, LogFilesSourceInfoCache dsInfo ) {
		super.updateLogDataSourceInfoCache( logInfo, dsInfo );
		dsInfo.setSeconderyLocationInfoList( seconderyLocationInfoList );
	}

	protected void updateLogDataSourceInfoKey( StringBuffer buffer ) {
		super.updateLogDataSourceInfoKey( buffer );
		// Sources that differ only in log browser id get distinct cache keys; null is written as
		// empty.
		buffer.append( "zlbm:" ).append(logBrowserId == null ? "" : logBrowserId ).append( ";" );
	}

	public void cloneFromDSInfoCache(MultiFilesDataSource result, 
			LogManagerInfoCache infoCache, LogFilesSourceInfoCache dsInfo) {
		super.cloneFromDSInfoCache(result, infoCache, dsInfo);
		
		// The same list object from the cache entry is assigned to the result.
		if ( dsInfo.getSeconderyLocationInfoList() != null ){
			((ZipMultiFilesDataSource)result).seconderyLocationInfoList = dsInfo.getSeconderyLocationInfoList();
		}
			
	}

		
}
