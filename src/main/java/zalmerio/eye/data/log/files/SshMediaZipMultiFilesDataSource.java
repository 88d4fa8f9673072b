/*
 * Lists archive files over ssh and expands each one into the inner entries accepted by a secondary
 * name expression. The expression is chosen by the archive's location class index in
 * seconderyLocationInfoList. Inner listings are cached per archive path and rescanned only when
 * the archive's modification time changes. Inner gzip entries get their uncompressed length from
 * the ssh file handler. The secondary expressions are saved in a ZipConfig element with their list
 * positions and restored by setConfiguration before it calls the parent's configuration. The
 * parent's file listing and date comparator drive the final sorted result.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.log.external.MediaInnerTarFile;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class SshMediaZipMultiFilesDataSource extends SshMediaMultiFilesDataSource 
{
	//whether to add the root file itself when it has no accepted inner files
	public final boolean ZIP_ADD_FILE_IF_NO_INNER_FILES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.ZipMultiFilesDataSource.addRootFileIfNoInnerFiles", false);
	
	static final long serialVersionUID = 1781602977700051082L;
	
	public static final String ZIP_CONFIG_ELE = "ZipConfig";
	public static final String CORRELATE_NAMEEXP_INDX = "correleateNexprIndx";
	public static final String SECONDERY_LIST_SIZE = "seconderyListSize";
	
	/**
	 * Maps an archive's path to its last scanned inner entries; entries are added or replaced,
	 * never removed in this class.
	 */
	protected HashMap zipsList = new HashMap();
	/**
	 * Position i holds the location info for files whose location class index is i; null slots
	 * keep later positions aligned.
	 */
	protected ArrayList seconderyLocationInfoList = new ArrayList();
	
	protected String getInstanceKey()
	{
		return getClass().getName();
	}
	
	public Element getConfiguration(Document doc) 
	{
		Element e = super.getConfiguration(doc);
		
		
		Element elem = doc.createElement(ZIP_CONFIG_ELE);
		
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;
		
		for (int i =0 ; i < seconderyLocationInfoList.size();i++)
		{
			locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get(i);
			if (locationInfo != null)
			{	
				nexpr = locationInfo.getNexpr();
			
	
				if (nexpr != null)
				{
					Element nexprElem = nexpr.getConfiguration(doc);
					// Records the list position so null gaps come back in place: for [A, null, B]
					// the attributes are 0 and 2 and the saved size is 3.
					nexprElem.setAttribute(CORRELATE_NAMEEXP_INDX,String.valueOf(i));
					elem.appendChild(nexprElem);
				}
			}
		
		}
		
		elem.setAttribute(SECONDERY_LIST_SIZE,Integer.toString(seconderyLocationInfoList.size()));
		e.appendChild(elem);
		return e;
	}
	
	public void setConfiguration(Element e,LbmRequest lbmRequest) 
	{
		Element elem = XMLUtil.getElementByTagName(e,ZIP_CONFIG_ELE);
		
		// Saved so it can be restored after the parent's configuration runs, since the flag is
		// forced to true for that call when expressions exist.
		boolean overrideDoUpdateOnInit = isOverrideDoUpdateOnInit();
		
		List nodeList = XMLUtil.getChildsElementsByTagName(elem,"NameExpression");
		
		// Returning here skips the parent's setConfiguration as well.
		if (nodeList == null)
		{
			return;
		}
		
		//this initial capacity is needed when size of list was saved in config
		String secondeyListSizeStr = elem.getAttribute(SECONDERY_LIST_SIZE);
		if (secondeyListSizeStr != null && secondeyListSizeStr.length() > 0)
		{
			// Unlike the index attribute below, a malformed size is not caught and throws
			// NumberFormatException.
			int seconderyListSize = Integer.parseInt(secondeyListSizeStr);
			// Padding with nulls lets the indexed set below place each expression at its saved
			// position.
			for (int j = 0 ; j < seconderyListSize; j++)
			{
				seconderyLocationInfoList.add(null);
			}
		}
		
		Element nexpElem = null;
		NameExpression seconderyNexpr = null;
		MultiFileLocationInfo locationInfo = null;
		
		String correlateIndxStr = "";
		int correlateIndx = -1;
		
		for (int i =0; i < nodeList.size();i++)
		{
			nexpElem = (Element)nodeList.get(i);
			seconderyNexpr = new NameExpression();
			seconderyNexpr.setConfiguration(nexpElem);
			
			correlateIndxStr = nexpElem.getAttribute(CORRELATE_NAMEEXP_INDX);
			if (correlateIndxStr != null && correlateIndxStr.length() > 0)
			{
				try
				{	
					correlateIndx = Integer.parseInt(correlateIndxStr);
				}
				catch (NumberFormatException exc)
				{
					correlateIndx = -1;
				}
			}
			
			locationInfo = new MultiFileLocationInfo(seconderyNexpr);
			
			// With a padded size of 3, index 2 fills slot 2, while index 5 or -1 appends to the
			// end.
			if (correlateIndx != -1 && correlateIndx < seconderyLocationInfoList.size())
			{
				seconderyLocationInfoList.set(correlateIndx,locationInfo); 
			}
			else
			{
				seconderyLocationInfoList.add(locationInfo);
			}
			
		}
		
		// With at least one secondary expression, the file filter configuration is used and
		// updating on init is overridden to true while the parent configures.
		if (nodeList.size() > 0)
		{	
			//filter flag is checked for zip files by default
			setUseFileFilterConfiguration(USE_FILE_FILTER_CONFIGURATION_FLAG);
			setOverrideDoUpdateOnInit(true);
		}
		
		super.setConfiguration(e,lbmRequest);
		
		// Restores the update-on-init flag saved before the parent's configuration ran.
		if (seconderyLocationInfoList != null && seconderyLocationInfoList.size() > 0)
		{
			setOverrideDoUpdateOnInit(overrideDoUpdateOnInit);
		}
	}
	
	protected void updateFromSshUtil()
	{
		super.updateFromSshUtil();
	}
	
	/**
	 * method to get the list of files from the ssh session
	 * @return - list of files
	 */
	public File[] getFileList0()
	{
		if (log.isDebugEnabled())
		{
			log.debug("start getFileList0");
		}
		
		// The name pattern is turned off for the ls call so archives are listed without it, and
		// the flag is restored right after the call.
		boolean tmpNamePatternInLsCommand = useNamePatternInLsCommand;
		useNamePatternInLsCommand = false;
		
		File[] files = super.getFileList0();
		
		useNamePatternInLsCommand = tmpNamePatternInLsCommand;
		
		ArrayList list = new ArrayList();
		MediaFile tmp = null;
		
		HashSet tmpInnerPaths = new HashSet();
		
		if (files != null)
		{
			for (int i =0; i < files.length;i++)
			{
				ZipFilesInfo zipFilesInfo = (ZipFilesInfo)zipsList.get(files[i].getPath());
				//rescan the archive when it is new or was modified
				if (zipFilesInfo == null || zipFilesInfo.lastModified != files[i].lastModified())
				{
					// Copies the location class index, which getFileListFromZip uses to pick the
					// secondary expression.
					tmp = new MediaFile(files[i].getPath());
					tmp.setLocationClsIndx(((MediaFile)files[i]).getLocationClsIndx());
					
					// The archive's modification time is stored with its inner listing, and the
					// check above compares against it to decide on a rescan.
					zipFilesInfo = new ZipFilesInfo(getFileListFromZip(tmp),tmp);
					zipsList.put(files[i].getPath(),zipFilesInfo);
				}
				
				
				if (zipFilesInfo.files.length > 0)
				{
					for (int j=0; j < zipFilesInfo.files.length; j++ )
					{
						list.add(zipFilesInfo.files[j]);
						
						// Inner paths look like archive + "?" + entry, so the text before "?"
						// gives the archive path: "/logs/a.tar?x.log" yields "/logs/a.tar".
						String tmpInnerPath = zipFilesInfo.files[j].getPath();
						int index = tmpInnerPath.indexOf("?");
						if (index > -1)
						{
							tmpInnerPath = tmpInnerPath.substring(0,index);
						}
						tmpInnerPaths.add(tmpInnerPath);
					}
				}
				else
				{
					// An archive with no accepted inner entries is listed itself only when the ssh
					// util does not treat its path as a tar, using the listed file's size and
					// time.
					if (!(media.getSshUtil().isTar(tmp.getPath())))
					{
						tmp.setIsDirectory(false);
						tmp.setLength(files[i].length());
						tmp.setLastModified(files[i].lastModified());
						
						list.add(tmp);
					}
				}
			}
		}
		
		File[] _files = (File[])list.toArray(new File[list.size()]);
		
		ArrayList allFiles = new ArrayList();
		allFiles.addAll(Arrays.asList(_files));
		
		if (files != null)
		{
			for (int k =0; k < files.length;k++)
			{
				//root files are included only if there are no inner files for them
				if (ZIP_ADD_FILE_IF_NO_INNER_FILES)
				{
					//skip files already added and files whose inner entries were added
					if (!allFiles.contains(files[k]) && !tmpInnerPaths.contains(files[k].getPath()))
					{
						// Only reached with the add-root-file flag set; File.equals compares
						// pathnames, so a root already listed by path is not added twice.
						allFiles.add(files[k]);
					}
				}
			}
		}
		
		files = (File[])allFiles.toArray(new File[allFiles.size()]);
		
		if (files.length > 1)
		{
			// Sorted with the inherited date comparator, which updateSeconderyLocationsInfoList
			// feeds with the secondary expressions.
			Arrays.sort(files, dateCompare);
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("finish getFileList0, size=" + files.length);
		}
		
		return files;
	}
	
	
	protected File[] getFileListFromZip(MediaFile f)
	{
		if (log.isDebugEnabled())
		{
			log.debug("start getFileListFromZip of file " + f.getPath());
		}
		
		if (f != null && f.getLocationClsIndx() != -1)
		{
			int indx = f.getLocationClsIndx();
			// The location class index must be below the list size, or get throws
			// IndexOutOfBoundsException.
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo)seconderyLocationInfoList.get(indx);
			
			if (locationInfo != null && locationInfo.getLogfilt() != null)
			{
				LogFileFilter seconderyLogFilter = locationInfo.getLogfilt();
				
				File[] list = null;
				MediaFile tmp = null;
				
				XFileInfo[] info = null;
				
				XFileInfo currFile = null;
				
				ArrayList fileList = new ArrayList();
				boolean foundGzip = false;
				
				info = media.getFileList(f.getPath());
				
				if (info != null)
				{
					for (int i=0; i<info.length; i++) 
					{  
						currFile = info[i];
						
						if (log.isDebugEnabled())
						{
							log.debug("Checking entry " + currFile.getDirectory() + currFile.getName());
						}
						
						// The "?" separator is the one getFileList0 splits on to recover the
						// archive path.
						tmp = new MediaInnerTarFile(currFile.getDirectory() + "?" + currFile.getName());
						tmp.setIsDirectory(false);
						
						// Set when any listed entry, accepted or not, is an inner gzip that is not
						// a tar.
						if (media.getSshUtil().isInnerGzip(currFile.getName()) &&
							!(media.getSshUtil().isTar(currFile.getName())))
						{
							foundGzip = true;
						}
						
						tmp.setLength(currFile.getSize());
						tmp.setLastModified(currFile.getLastupdate());	
							
						if (seconderyLogFilter.accept(tmp))
						{
							if (log.isDebugEnabled())
							{
								log.debug("Adding entry " + currFile.getDirectory() + currFile.getName());
							}
							
							fileList.add(tmp);
								
						}
						else
						{
							if (log.isDebugEnabled())
							{
								log.debug("Entry " + tmp.getPath() + " was not accepted by the log filter");
							}
						}
					}
				}
				
				// The handler is queried for lengths only when a gzip entry was seen and something
				// was accepted.
				if (foundGzip  && fileList.size() > 0)
				{
					//gzip entries need their uncompressed length
					updateGzipLength(fileList);
				}
				
				list = (File[])fileList.toArray(new File[fileList.size()]);
				
				if (list.length >1)
				{
					Arrays.sort(list, dateCompare);
				}
				
				if (log.isDebugEnabled())
				{
					log.debug("finish getFileListFromZip of file " + f.getPath() + ", size=" + list.length);
				}
				
				return list;
				
			}
			else
			{
				return new File[0];
			}
			
		}
		else
		{
			return new File[0];
		}
	}
	
	private void updateGzipLength(ArrayList fileList)
	{
		if (log.isDebugEnabled())
		{
			log.debug("start updateGzipLength");
		}
		
		ArrayList gzipFileList = new ArrayList();
		MediaInnerTarFile tmp = null;
		long uncompressedLength = 0;
		int index = 0;
		
		ListIterator iterator = fileList.listIterator();
		while (iterator.hasNext())
		{
			tmp = (MediaInnerTarFile)iterator.next();
			
			if (media.getSshUtil().isInnerGzip(tmp.getName()))
			{
				gzipFileList.add(fileList.get(index));
			}
			
			index++;
		}
		
		// One handler call per accepted gzip entry; each call replaces the length taken from the
		// archive listing.
		for (int i = 0; i < gzipFileList.size() ; i++)
		{
			tmp = (MediaInnerTarFile)gzipFileList.get(i);
			uncompressedLength = getInnerGzipLength(tmp);
			tmp.setLength(uncompressedLength);
		}
	
		if (log.isDebugEnabled())
		{
			log.debug("finish updateGzipLength");
		}
	}
	
	//the uncompressed length is computed by the ssh file handler
	private long getInnerGzipLength(MediaInnerTarFile file)
	{
		return handler.getInnerGzipLength(file);
	}
	
	/**
	 * A snapshot of one archive's accepted inner entries plus the archive's modification time when
	 * it was scanned.
	 */
	class ZipFilesInfo
	{
		File[] files;
		
		long lastModified;
		
		public ZipFilesInfo(File[] files, File zipFile)  
		{
			this.files = files;
			lastModified = zipFile.lastModified();
		}
	}

	public ArrayList getSeconderyLocationInfoList() 
	{
		return seconderyLocationInfoList;
	}

	public void setSeconderyLocationInfoList(ArrayList seconderyLocationInfoList) 
	{
		this.seconderyLocationInfoList = seconderyLocationInfoList;
	}

	/**
	 * Appends to the current list without clearing it; null expressions add null slots so
	 * positions still match location class indices.
	 */
	public void updateSeconderyLocationsInfoList(ArrayList seconderyNameExprList)
	{
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		
		for (int i = 0; i < seconderyNameExprList.size(); i++)
		{
			NameExpression expr= (NameExpression)seconderyNameExprList.get(i);
			
			if (expr == null)
			{
				seconderyLocationInfoList.add(null);
			}
			else
			{	
				File dir = new File(expr.getRootPath());
				// The filter includes the file filter configuration only when that flag is set,
				// which setConfiguration forces when it reads secondary expressions.
				if (useFileFilterConfiguration)
				{
					logFilter = new LogFileFilter(expr,fileFilterConfiguration);
				}
				else
				{
					logFilter = new LogFileFilter(expr);
				}
				
				// The first expression becomes the comparator's main secondary expression, and
				// every non-null expression is also added to its list.
				if (i == 0)
				{
					dateCompare.setSecondaryNexp(expr);
				}
				dateCompare.addSecondaryNexp(expr);
				
				locationInfo = new MultiFileLocationInfo(dir,expr,logFilter);
				seconderyLocationInfoList.add(locationInfo);
			}
		}
	}
	
	//update cache info with serialized properties for future clones
	protected void updateLogDataSourceInfoCache(LogManagerInfoCache logInfo, 
			LogFilesSourceInfoCache dsInfo)
	{
		super.updateLogDataSourceInfoCache(logInfo,dsInfo);
		// Stores the secondary list in the cache so later clones can take it from there.
		dsInfo.setSeconderyLocationInfoList(seconderyLocationInfoList);
	}
	
	//clones the data source from the cached data source info
	public void cloneFromDSInfoCache(MultiFilesDataSource result, LogManagerInfoCache infoCache,
			LogFilesSourceInfoCache dsInfo)
	{
		super.cloneFromDSInfoCache(result, infoCache,dsInfo);
		
		// Copies the cached secondary list to the clone when one is present.
		if (dsInfo.getSeconderyLocationInfoList() != null)
		{
			((SshMediaZipMultiFilesDataSource)result).seconderyLocationInfoList = dsInfo.getSeconderyLocationInfoList();
		}
	}
}
