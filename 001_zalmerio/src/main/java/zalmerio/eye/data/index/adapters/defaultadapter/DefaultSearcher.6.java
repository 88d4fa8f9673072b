package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Searcher for the default index adapter. Answers whether a log is indexed, and finds the data
 * references that bound a time range, using the Lucene index and the "indexMaxRef" properties file
 * kept beside it.
 */
public class DefaultSearcher extends SearchAdapter
{

	/**
	 * File name and reference key parsed from a stored "uid" string. The version argument is not
	 * kept.
	 */
	static class UID 
	{	
		
		UID(String fileName,String refKey,int version)
		{
			this.fileName = fileName;
			this.refKey	  = refKey;
		}
		
		String fileName;
		String refKey;
	}
	
	protected VersionFileNamesMapper fileNamesMapper;

    protected LinearMultiDataSourceManager lmdsm;
	
	protected IndexSearcherWrapper searcher = null;
	
	protected static final Logger log = Logger.getLogger( DefaultSearcher.class );
	
	/**
	 * The type is resolved in this order: the object's own type, then the module member's log
	 * type, then a log browser manager that is opened only to read its type and is always
	 * disposed. A failed lookup is logged and the next source is tried. Merge and proxy logs are
	 * checked by their own rules. Every other type, or no type at all, goes to the helper.
	 */
	@Override
	public boolean isIndexed( IndexedObject o ) 
	{
		String type = o.getType();
		if(type == null)
		{
			try
			{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(o.getId());
				if(member != null)
				{
					type = member.getLogType();
				}
			}
			catch(Exception e)
			{
				log.error("Failed to get module member " + o.getId(),e);
			}
			if(type == null)
			{
				LinearBrowsingManager lbm = null;
				try
				{
					lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId(),true,false);
					if(lbm != null)
					{
						type = lbm.getType();
					}
				}
				catch(Exception e)
				{
					log.error("Failed to get log browsing manager " + o.getId(),e);
				}
				finally
				{
					if(lbm != null)
					{
						lbm.dispose();
					}
				}
			}
		}
		if(type != null && type.equals("MergeLog"))
		{
			return isMergeIndexed(o);
		}
		if(type != null && type.equals("PROXY_LOG_TYPE"))
		{
			return isProxyIndexed(o);
		}
		return DefaultIndexingHelper.isIndexed(o);
	}
	
	/**
	 * A merged log counts as indexed as soon as any one of its member logs is. Each member goes
	 * back through isIndexed, so nested merge and proxy members are resolved the same way. Any
	 * exception gives false.
	 */
	protected boolean isMergeIndexed(IndexedObject o)
	{
		try
		{
			MergedLogBrowserManager lbm = (MergedLogBrowserManager)SiteManagment.getInstance().getLogBrowserManager(o.getId(),true);
	        String[] lbmsIds = lbm.getMergeBrowserInfo().getLogBrowsingIds();
	        for(int i=0; i<lbmsIds.length; i++)
	        {
	        	boolean result = isIndexed(new IndexedObject(lbmsIds[i]));
	        	if(result)
	        	{
	        		return result;
	        	}
	        }
			return false;
		}
		catch(Exception e)
		{
			log.error("Failed to get merge log " + o.getId(),e);
			return false;
		}
	}
	
	/**
	 * A disabled proxy builder gives false without contacting the remote side. Otherwise the
	 * remote searcher answers for the remote log.
	 */
	protected boolean isProxyIndexed(IndexedObject o)
	{
		try
		{
			ProxyLogBrowser lbm = (ProxyLogBrowser)SiteManagment.getInstance().getLogBrowserManager(o.getId(),true);
			ProxyDataBuilder builder = (ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
			if(!builder.isEnabled())
			{
				return false;
			}
			ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(builder.getComMgr(),builder.getRemoteLogId());
			return searcher.isIndexed(new IndexedObject(lbm.getLogBrowsingManager()));
		}
		catch(Exception e)
		{
			log.error("Failed to get proxy log " + o.getId(),e);
			return false;
		}
	}
    
	/**
	 * Returns null when the index has no "indexMaxRef" file or it cannot be read. Callers treat
	 * null as "no date support", -1 or no reference.
	 */
	protected Properties getIndexProprties(String lbmId)
	{
		Properties prop = new Properties();	
		FileInputStream in = null;
		try
		{
			File indexMaxRefFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId),"indexMaxRef");
			if(!indexMaxRefFile.exists())
			{
				return null;
			}
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
		}
		catch(Exception e)
		{
			log.error( "failed to read index max ref file",e);
			return null;	
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e){}
			}
		}
		return prop;
	}

	@Override
	public boolean dateSearchSupported(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		if(prop == null)
		{
			return false;
		}
		String dateSearchSupported = prop.getProperty("dateSearchSupport");
		return dateSearchSupported != null && dateSearchSupported.equals("true");
	}
	
	@Override
	public long getEndTime(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		// -1 means unknown: the file is missing, or the key is missing or not a number.
		long result = -1;
		if(prop == null)
		{
			return result;
		}
		String endTime = prop.getProperty("maxDate");
		if(endTime != null)
		{
			try
			{
				result = Long.parseLong(endTime);
			}
			catch(Exception e)
			{
			}
		}
		return result;
		
	}
	
	public long getFirstDateSupportedDocument(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		long result = -1;
		if(prop == null)
		{
			return result;
		}
		String time = prop.getProperty("firstDateSupportedDocument");
		if(time != null)
		{
			try
			{
				result = Long.parseLong(time);
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}
	
	@Override
	public DataReference[] getMaxDataRefFromFile(String lbmId)
	{
		return getMaxDataRefFromFile(lbmId,null);
	}
	
	/**
	 * The stored max ref file name may be rewritten twice. First, for SSH, dynamic or
	 * meta-data-checked sources, it is replaced by the real file name found through the source's
	 * .meta file. Second, it is mapped to the last indexing version, but only when no mapper was
	 * fetched in the first step.
	 */
	public DataReference[] getMaxDataRefFromFile(String lbmId,LinearDataSource lds)
	{
		try
		{
			Properties prop = getIndexProprties(lbmId);
			if(prop == null)
			{
				return null;
			}
			
			String maxRefFileName = prop.getProperty("maxRefFile");
			if(maxRefFileName == null || maxRefFileName.length() == 0)
			{
				return null;
			}
			VersionFileNamesMapper fileNamesMapper = null;
			if (lds instanceof MultiFilesDataSource)
			{
				MultiFilesDataSource mfds = ((MultiFilesDataSource) lds);
				if ((mfds instanceof SshMediaMultiFilesDataSource) ||
					mfds.isDynamicFile() || 
					mfds.isForceMetaDataCheck()) {
					if (fileNamesMapper == null) {
						fileNamesMapper = getFileNamesMapper();
					}
					if (fileNamesMapper != null) {
						// resolve the actual file name through the stored meta data
						File directory = fileNamesMapper.getMetaDataDir();
						// The escaped name is tried first and the raw name second.
						File file = new File(directory, ZalmerioUtil
								.replaceSpecialCharecters(maxRefFileName)
								+ ".meta");
						boolean exists = file.exists();
						if (!exists) {
							file = new File(directory, maxRefFileName + ".meta");
							exists = file.exists();						
						}
						if(exists) {						
							FileDataSourceMetaData meta = (FileDataSourceMetaData) 
								MetaDataReader.readMetaData(file);
							if (meta == null) {
								return null;
							}
							DataSource ds = getDataSource(meta);
							if (ds == null) {
								return null;
							}
							if(ds instanceof FileDataSource) {
								maxRefFileName = ((FileDataSource)ds).getFile().getName();
							}
						}
					}
				} 
			}
			
			String maxRefKey = prop.getProperty("maxRefKey");
			if(maxRefKey == null || maxRefKey.length() == 0)
			{
				return null;
			}
	
			String maxRefLength = prop.getProperty("maxRefLength");
			if(maxRefLength == null || maxRefLength.length() == 0)
			{
				return null;
			}
			
			String maxRefFileNameVersionStr = prop.getProperty("indexingVersion");
			if(maxRefFileNameVersionStr != null && maxRefFileNameVersionStr.length() > 0)
			{
				int maxRefFileNameVersion = Integer.parseInt(maxRefFileNameVersionStr);
				if (fileNamesMapper == null) {
					fileNamesMapper = getFileNamesMapper();
					if (fileNamesMapper != null) {
						maxRefFileName = fileNamesMapper.getFileNameInLastIndexingVersion(maxRefFileName,maxRefFileNameVersion);
					}
				}
			}
			
			DataReference maxRef = null;
			// The key must contain the reference type name after its first character, since a
			// match at index 0 is not accepted. Keys of any other form are read as file
			// references.
			if(maxRefKey != null && maxRefKey.indexOf("WinEventDataReference") > 0)
			{
				maxRef = WinEventDataReference.createWinEventDataReference(maxRefKey,-1);	
			}
			else if(maxRefKey != null && maxRefKey.indexOf("OnlineDBDataReference") > 0)
			{
				maxRef = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);	
			}
			else
			{
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefKey,maxRefFileName,-1);	
			}
			DataReference maxEndRef = maxRef;
			if(maxRef == null || maxEndRef == null)
			{
				return null;
			}
			// Both entries are the same reference. Index 1 is read as the end reference by
			// getMinMaxRefsByLbmAndTime.
			DataReference[] result = new DataReference[]{maxRef,maxEndRef};
			return result;
		}
		catch(Exception e)
		{
			log.error("Failed to read index max ref file",e);
			return null;
		}
	}
	
	@Override
	public DataReference[] getMinMaxRefsByTime(String lbmId,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		// The manager is created here only to reach its data source, and it is disposed after the
		// lookup.
		LinearBrowsingManager lbm = createLbm(null,lbmId);
		if(lbm == null)
		{
			return null;
		}
		DataReference[] result = getMinMaxRefsByTime(lbm,minDate,maxDate,forward);
		if(lbm != null)
		{
			lbm.dispose();
		}
		return result;
	}

	public DataReference[] getMinMaxRefsByTime(LinearBrowsingManager lbm,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		if(lbm == null)
		{
			return null;
		}
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		return getMinMaxRefsByTime(lbm.getId(),lds,minDate,maxDate,forward);
	}
	
	/**
	 * Only multi-file sources, XML elements wrapping a multi-file source, Windows event sources
	 * and online DB sources are looked up. Every other source returns null. Multi-file sources
	 * also set lmdsm as a side effect.
	 */
	@Override
	public DataReference[] getMinMaxRefsByTime(String logId,LinearDataSource lds,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		if(lds == null)
		{
			return null;
		}
		if(lds instanceof MultiLogBrowsingDataSource)
		{
			return null;
		}
        if(lds instanceof MultiFilesDataSource)
		{
            MultiFilesDataSource ds = (MultiFilesDataSource)lds;
            lmdsm = ds.getDataSourceManager();
            return getMinMaxRefsByLbmAndTime(logId,ds.isDynamicFile(),minDate, maxDate, forward);
		}
		if(lds instanceof XMLElementDataSource)
		{
			XMLElementDataSource xmlDs = (XMLElementDataSource)lds;
			LogDataSource logDs = xmlDs.getDataSource(); 
			if(logDs instanceof MultiFilesDataSource)
			{
                MultiFilesDataSource ds = (MultiFilesDataSource)logDs;
      	        lmdsm = ds.getDataSourceManager();
                return getMinMaxRefsByLbmAndTime(logId,ds.isDynamicFile(),minDate, maxDate, forward);
			}
			return null;
		}
		if(lds instanceof ProxyLinearDataSource)
		{
			return null;
		}
		if(lds instanceof WinEventDataSource)
		{
			return getMinMaxRefsByLbmAndTime(logId,false,minDate, maxDate, forward);
		}
		if(lds instanceof OnlineDBDataSource)
		{
			return getMinMaxRefsByLbmAndTime(logId,false,minDate, maxDate, forward);
		}
		return null;
	}
	
	/**
	 * Returns {minRef, maxRef}, and either entry may be null. If minDate is later than the index's
	 * recorded end time, the scan is skipped and {stored max ref, null} is returned. For example,
	 * an end time of 100 and a minDate of 150 give that shortcut.
	 */
	protected DataReference[] getMinMaxRefsByLbmAndTime(String logId,boolean isDynamicFiles,Date minDate,Date maxDate,boolean forward) throws Exception
	{
		long endTime = getEndTime(logId);
		if(minDate != null && minDate.getTime() > endTime && endTime != -1)
		{
			DataReference[] maxRefs = getMaxDataRefFromFile(logId);
			if(maxRefs == null)
			{
				return null;
			}
			return new DataReference[]{maxRefs[1],null};
		}
		IndexReader indexReader = null;
		String uid = null;
		long startTime = -1;
		long length = -1;
		List list = new ArrayList();
		String minUid = null;
		String maxUid = null;
		

		String directory = DefaultIndexingHelper.getIndexDirectory(logId);
		VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
			
		SearcherWrapper searcherWrapper = null;
		Directory indexDir = null; 
		// Only a reader opened here is closed in the finally block. A reader borrowed from the
		// shared searcher is left open, and its wrapper is released instead.
		boolean closeReader = false;
		try
		{
			searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(logId);
			IndexSearcherWrapper searcher = null;
			if(searcherWrapper != null)
			{
				searcher = (IndexSearcherWrapper)searcherWrapper.getSearcher();
				if(searcher!=null)
				{
					indexReader = searcher.getIndexReader();	
				}
			}
			if(indexReader == null)
			{
				indexDir = DefaultIndexingHelper.open(new File(directory),DefaultIndexingHelper.getLockFactory()); 
				boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly",false);
				indexReader = DefaultIndexingHelper.openIndexReader(logId,indexDir,openReaderInReadOnly);
				closeReader = true;
			}
			int maxDoc = indexReader.maxDoc();
			HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"length","uid", "startTimeLong"});
			Document doc = null;
			IndexableField field = null;
			// A null liveDocs means the index has no deletions, so every document is read.
			Bits liveDocs=MultiFields.getLiveDocs(indexReader);
			for (int i = 0; i < maxDoc; i++)
	        {
				if(liveDocs!=null && !liveDocs.get(i))
				{
					continue;
				}
				// Only the three stored fields in the selector are loaded.
				doc = indexReader.document(i,selector);
				// These values are not reset for each document. A document that lacks a field
				// keeps the previous document's value.
				field = doc.getField("length");
				if(field != null)
				{
					length = Long.parseLong(field.stringValue());
				}
				field = doc.getField("startTimeLong");
				if(field != null)
				{
					startTime =  Long.parseLong(field.stringValue());
				}
				field = doc.getField("uid");
	            if(field != null)
				{
					uid = field.stringValue();
				}
	            list.add(new UidWrapper(length,startTime,uid));
	        }
			// Sorts by start time in ascending order. The sort is stable, so entries with equal
			// times stay in document order.
			Collections.sort(list,new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2) {
					UidWrapper w1 = (UidWrapper)o1;
					UidWrapper w2 = (UidWrapper)o2;
					if(w1.startTime == w2.startTime)
					{
						return 0;
					}
					else
					{
						if(w1.startTime > w2.startTime)
						{
							return 1;
						}
						else
						{
							return -1;
						}
					}
				}

			});
		}
		catch(Exception e)
		{
			log.error("Failed to read min and max dates from index reader",e);
		}
		finally
		{
			if(searcherWrapper != null)
			{
				SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
			}
			if (closeReader) {
				if(indexReader != null) {
					try
					{
						indexReader.close();
					}
					catch(IOException e)
					{
						log.error("Failed to close index reader",e);
					}
				}
			}
		}
		long minTime = (minDate != null) ? minDate.getTime() : -1;
		long maxTime = (maxDate != null) ? maxDate.getTime() : -1;
		boolean minUidFound = minDate == null;
		boolean maxUidFound = maxDate == null;
		UidWrapper w = null;
		// minUid ends as the last entry starting at or before minTime, or as the first entry if
		// none does. maxUid is the first entry starting after maxTime. For example, with starts
		// 10, 20 and 30, a min of 25 picks 20, and a max of 15 picks 20. A null date counts as
		// found at once, and the loop stops once both are found.
		for(int i=0; i<list.size(); i++)
		{
			w = (UidWrapper)list.get(i);
			if(minDate != null)
			{
				if(w.startTime <= minTime || minUid == null)	
				{
					minUid = w.uid;
				}
				else if(minUid != null && w.startTime > minTime)
				{
					minUidFound = true;
				}
			}			
			if(maxDate != null)
			{
				if(maxUid == null && w.startTime > maxTime)	
				{
					maxUid = w.uid;
					maxUidFound = true;
				}
			}
			if(minUidFound && maxUidFound)
			{
				break;
			}
		}
		MultiFilesDataReference minRef = null;
		UID minRefUid = (minUid != null) ? getUidFromString(minUid) : null;
		if(minRefUid != null)
		{
			// For dynamic files the indexed name is resolved to the current file through its .meta
			// file. If no meta file or file source is found, the reference is built with a null
			// file name.
			if (isDynamicFiles) {
				String minRefFileName = minRefUid.fileName;
				String actualMinRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(minRefFileName) + ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, minRefFileName + ".meta");
					exists = file.exists();
				}
				if(exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
					if(meta != null) {
						DataSource ds = getDataSource(meta);
						if(ds != null && ds instanceof FileDataSource) {
							actualMinRefFileName = ((FileDataSource)ds).getFile().getName();
						}
					}
				}
				minRefFileName = actualMinRefFileName;
				minRef = MultiFilesDataReference.createFileDataReference(minRefUid.refKey,actualMinRefFileName,-1);
			} else {
				minRef = MultiFilesDataReference.createFileDataReference(minRefUid.refKey,minRefUid.fileName,-1);
			}
		}
		MultiFilesDataReference maxRef = null;
		UID maxRefUid = (maxUid != null) ? getUidFromString(maxUid) : null;
		if(maxRefUid != null)
		{
			if (isDynamicFiles) {
				String maxRefFileName = maxRefUid.fileName;
				String actualMaxRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(maxRefFileName) + ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, maxRefFileName + ".meta");
					exists = file.exists();
				}
				if(exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData)MetaDataReader.readMetaData(file);
					if(meta != null) {
						DataSource ds = getDataSource(meta);
						if(ds != null && ds instanceof FileDataSource) {
							actualMaxRefFileName = ((FileDataSource)ds).getFile().getName();
						}
					}
				}
				maxRefFileName = actualMaxRefFileName;
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefUid.refKey,actualMaxRefFileName,-1);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefUid.refKey,maxRefUid.fileName,-1);
			}
		}
		MultiFilesDataReference[] result = new MultiFilesDataReference[]{minRef,maxRef};
		return result;
	}

	
	/**
	 * Holds one index document's start time and uid for sorting. The length argument is not kept.
	 */
	static class UidWrapper
	{
		public UidWrapper(long length,long startTime,String uid)
		{
			this.startTime = startTime;
			this.uid = uid;
		}
		long startTime;
		String uid;
	}
	
}
