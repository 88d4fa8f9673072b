/*
 * Static helpers that reach through a LogBrowsingManager's linear data builder to its
 * XMLElementDataSource and the LogDataSource inside it, to read and change where and how log files
 * are found. Most methods first check whether that inner source is a MultiFilesDataSource and fall
 * back to an empty, null, default or no-op result when it is not. Filter getters go one level
 * deeper into the source's FileFilterConfiguration. readLines and getFirstElementRecord move the
 * shared read position to the start and then put it back through a saved DataReference.
 * Record-builder methods take another path, through getDefaultLinearDataBuilder, to the
 * XMLRecordBuilder and its pattern parser, while the update methods build NameExpression objects
 * and hand them to LogAdminHelper.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.virtual.VirtualColumnsBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.xml.ElementPatternsParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
*
* Provides utility functions for XML log administration.
*/
public class XMLLogAdminHelper 
{
	/**
	 * Shared by readLines, getFirstElementRecord and getElementPatternsParser to report read and
	 * clone failures.
	 */
	private static Logger log = Logger.getLogger(XMLLogAdminHelper.class);

	/**
	 * Returns the multi files source locations list
	 */
	public static final ArrayList getLogLocations(LogBrowsingManager manager)
	{
		// The manager's data source must be an XMLElementDataSource, as in most methods here; any
		// other type makes this cast throw ClassCastException.
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// A non-multi-file source yields a fresh empty list rather than null, so callers can
			// iterate the result without a null check.
			return new ArrayList();
		}
		else
		{
			return (((MultiFilesDataSource)lgds).getLocationsInfoList());
		}
	}
	/**
	 * Sets the log directory 
	 */
	public static final void setLogDirectory(LogBrowsingManager manager, String directory)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// For any other source the directory is dropped without notice; the caller gets no
			// sign that nothing was stored.
			return;
		}
		else
		{
			((MultiFilesDataSource)lgds).setDirectory(directory);
		}
	}
	/**
	 * Gets the log directory 
	 */
	public static final String getLogDirectory(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return("");
		}
		else
		{
			ArrayList locationList = ((MultiFilesDataSource)lgds).getLocationsInfoList();
			
			if(locationList == null || locationList.size() == 0)
			{
				return("");
			}
			
			// Only the first location's name expression is read, so directories of later locations
			// are not reported; getLogDirectoryList reads every name expression's directory
			// instead.
			NameExpression nexpr = ((MultiFileLocationInfo) locationList.get(0)).getNexpr();
			
			if(nexpr == null)
			{
				return "";
			}
			
		    return nexpr.getDirectory();
		}
	}
	/**
	 * Returns name expression list
	 */
	public static final ArrayList getLogNexprList(LogBrowsingManager manager)
	{
		ArrayList nexprList = new ArrayList();
		
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// A new empty list is returned here, so the result is never null.
			return new ArrayList();
		}
		
		ArrayList locationList = ((MultiFilesDataSource)lgds).getLocationsInfoList();
		
		if(locationList == null || locationList.size() == 0)
		{
			return nexprList;
		}
		
		// Entries keep the order of the location list, and a location whose name expression is
		// null adds a null entry; three locations give three entries at indexes 0 to 2.
		for(int i = 0; ((locationList != null) && (i < locationList.size())); i++)
		{
			nexprList.add(i, ((MultiFileLocationInfo)locationList.get(i)).getNexpr());
		}
		
		return nexprList;
	}
	 /* Returns true if files are dynamic
	  */
	public static boolean isDynamicFiles(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// With no multi-file source this reports true, while isUseNativeFileSystem reports
			// false in the same case.
			return true;
		}
		else
		{
			return ((MultiFilesDataSource)lgds).isDynamicFile();
		}
	}

	/**
	 * Returns the current authentication account
	 */
	public static AuthenticationAccount getAuthenticationAccount(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if((lgds == null) || (!(lgds instanceof MultiFilesDataSource)))
		{
			return null;
		}
		else
		{
			return ((MultiFilesDataSource)lgds).getAuthAcc();
		}
	}
	/**
	 * Sets authentication account
	 */
	public static void setAuthenticationAccount(LogBrowsingManager manager, AuthenticationAccount authAcc)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if((lgds == null) || (!(lgds instanceof MultiFilesDataSource)))
		{
			return;
		}
		else
		{
			((MultiFilesDataSource)lgds).setAuthAcc(authAcc);
		}
	}
	 /* Returns true if files are sorted by last update
	  */
	public static boolean isSortByLastUpdate(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// Defaults to true when there is no multi-file source, like isDynamicFiles.
			return true;
		}
		else
		{
			return ((MultiFilesDataSource)lgds).isSortByLastUpdate();
		}
	}

	/**
	 * Returns File Behavior
	 */
	public static int fileBehavior(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		// A missing source or one that is not a MultiFilesDataSource gives 0.
		if(lgds != null && lgds instanceof MultiFilesDataSource)
		{
			return ((MultiFilesDataSource)lgds).getFileBehavior();
		}
		else
		{	
			return 0;
		}
	}
	/**
	 * Returns true if native file system is used
	 */
	public static boolean isUseNativeFileSystem(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// False is the default when the source cannot report the setting.
			return false;
		}
		else
		{
			return ((MultiFilesDataSource)lgds).isUseNativeFileSystem();
		}
	}

	/**
	 * Returns file size operation
	 */
	public static String getFileSizeOp(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return "";
		}
		else
		{
			// Stays empty when the source has no filter configuration or the configuration has no
			// number filter.
			String fileSizeOp = "";
			
			if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
			{
				NumberFilter numberFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getNumberFilter();
				
				if(numberFilter != null)
				{
					// The operation string of the number filter, which goes with the value
					// returned by getFileSize.
					fileSizeOp = numberFilter.getOperation();
				}
			}
			
			return fileSizeOp;
		}
	}
	
/**
	 * Returns file size (number) 
	 */
	public static String getFileSize(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return "";
		}
		else
		{
			String fileSize = "";
			
			if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
			{
				NumberFilter numberFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getNumberFilter();
				
				if(numberFilter != null)
				{
					// The same number filter's value in string form; it pairs with getFileSizeOp.
					fileSize = numberFilter.getStringValue();
				}
			}
			
			return fileSize;
		}
	}

/**
	 * Returns files limit string
	 */
	public static String getFilesLimit(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return "";
		}
		else
		{
			String filesLimitStr = "";
			
			if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
			{
				int filesLimit = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getFilesLimit();	
				
				// -1 means no limit and becomes an empty string; a limit of 20 becomes "20".
				if(filesLimit != -1)
				{
					filesLimitStr = Integer.toString(filesLimit);
				}
			}
			
			return filesLimitStr;
		}
	}
	
/**
	 * Returns exclude last string
	 */
	public static String getExcludeLast(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return "";
		}
		else
		{
			String excludeLastStr = "";
			
			if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
			{
				int excludeLast = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getExcludeLast();	
				
				// As with the files limit, -1 becomes an empty string and 2 becomes "2".
				if(excludeLast != -1)
				{
					excludeLastStr = Integer.toString(excludeLast);
				}
			}
			
			return excludeLastStr;
		}
	}
	
	/**
	 * Returns date filter or null
	 */
	public static DateFilter getDateFilter(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			// Null here and when the configuration has no date filter, so callers must check for
			// null before use.
			return null;
		}
		else
		{
			DateFilter dateFilter = null;
			
			if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
			{
				dateFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getDateFilter();
			}
			
			return dateFilter;
		}
	}

/**
	 * Returns exclude patterns
	 */
	public static String getExcludePatterns(LogBrowsingManager manager)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		// Unlike the other filter getters, this falls back to null rather than an empty string.
		if(lgds != null && lgds instanceof MultiFilesDataSource && ((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null)
		{
			FileFilterConfiguration fileFilterConfiguration = ((MultiFilesDataSource)lgds).getFileFilterConfiguration();
			
			if(fileFilterConfiguration != null)
			{
				return fileFilterConfiguration.getFilesToExclude();
			}
		}
		
		return null;
	}
	
/**
	 * Sets the log directory List
	 */
	public static final void setLogDirectoryList(LogBrowsingManager manager, ArrayList directoryList)
	{
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		// A null inner source also returns here, because instanceof is false for null.
		if(ds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return;
		}

		ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
		
		// Directories are paired with name expressions by index, so nothing changes unless the
		// counts match; two expressions and three directories leave both expressions as they were.
		if(nexprList == null || directoryList == null || directoryList.size() != nexprList.size())
		{
			return;
		}
		
		for(int i = 0; i < nexprList.size(); i++)
		{
			((NameExpression)nexprList.get(i)).setDirectory((String)directoryList.get(i));
		}
	}
	 /**
	  * Returns log directories List
	  */
	public static final ArrayList getLogDirectoryList(LogBrowsingManager manager)
	{
		ArrayList logDirectoryList = new ArrayList();
		
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(ds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return logDirectoryList;
		}

		ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
		
		// Directories come out in name-expression order, the same index order that
		// setLogDirectoryList expects.
		for(int i = 0; i < nexprList.size(); i++)
		{
			logDirectoryList.add(i, ((NameExpression)nexprList.get(i)).getDirectory());
		}

		return logDirectoryList;
	}
	/**
	 * Returns list of the log files pattern
	 */
	public static final List getLogFilesPattern(LogBrowsingManager manager)
	{
		List patternsList = new ArrayList();

		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(ds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return new ArrayList();
		}

		ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
		
		// Patterns from all expressions are merged in order of first appearance, and repeats are
		// skipped; expressions with ["a","b"] and ["b","c"] give ["a","b","c"].
		for(int i = 0; ((nexprList != null) && (i < nexprList.size())); i++)
		{
			NameExpression nexp = (NameExpression)nexprList.get(i);
			
			// Null expressions and expressions with a null or empty zalmerio pattern list add
			// nothing.
			if((nexp == null) || (nexp.getZalmerioPatternList() == null) || (nexp.getZalmerioPatternList().size() <= 0))
			{
				continue;
			}
			
			List list = nexp.getZalmerioPatternList();
			
			for(int j = 0; ((list != null) && (j < list.size())); j++)
			{
				String pattern = (String)list.get(j);
				
				if(!patternsList.contains(pattern))
				{
					patternsList.add(pattern);
				}
			}
		}

		return patternsList;
	}

	/**
	 * Returns the zip password
	 */
	 public static final String getZipPassword(LogBrowsingManager manager)
	 {
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		// Only a ZipMultiFilesDataSource has a password; every other source gives an empty string.
		if(ds == null || !(lgds instanceof ZipMultiFilesDataSource))
		{
			return "";
		}
		
		return ((ZipMultiFilesDataSource)lgds).getZipPassword();
	}
	/**
	 * Returns loaded records as string
	 */
	 public static final String[] readLines(LogBrowsingManager manager, int number)
	 {
	 	// Collects up to number records, read from the start of the source.
	 	ArrayList list = new ArrayList();

	 	try
	 	{
			LogDataSource ds = ((XMLElementDataSource)manager.getLinearDataBuilder().getDataSource()).getDataSource();

			// The current position is saved first so that this scan does not change what the
			// browser is showing.
			DataReference ref = ds.getRef();

			ds.goStart();

			// A number of zero or less skips the loop and gives an empty array.
			for(int i = 0; i < number; i++)
			{
		 		DataSourceResult result = ds.next();

		 		// A null result means the source has run out, so fewer than number strings can
		 		// come back.
		 		if(result == null)
		 		{
		 			break;
		 		}

		 		if(result.getValue() instanceof Element)
		 		{
		 			// Element records are serialized as XML and other values through toString; an
		 			// element that serializes to null is left out.
		 			String xml = XMLUtil.getXml((Element)result.getValue(), true);

		 			if(xml != null)
		 			{
		 				list.add(xml);
		 			}
		 		}
		 		else
		 		{
		 			list.add(result.getValue().toString());
		 		}
			}

			// Reached only when the loop finishes; if a read throws, the position is not restored
			// and stays where the scan stopped.
			if(ref != null)
			{
				ds.goToByRef(ref);
			}
	 	}
	 	catch(Throwable t)
	 	{
	 		// Any Throwable is logged, and the records collected before it are still returned.
	 		log.error(t);
	 	}

	 	// The list holds only strings, so it converts to String[] without a cast error.
	 	return (String[])list.toArray(new String[list.size()]);
	 }
	/**
	 * Returns the tag name
	 */
	 public static final String getTagName(LogBrowsingManager manager)
	 {
		XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		
		// A null XML source gives an empty tag name.
		if(ds != null)
		{
			return ds.getElementTagName();	
		}
		else
		{
			return "";
		}				
	}
	
	/**
	 * Returns first element record
	 */
	 public static final String getFirstElementRecord(LogBrowsingManager manager)
	 {
		
	 	XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
	 				
	 	try
	 	{
	 		// The same save, rewind and restore pattern as readLines, but for a single record.
	 		DataReference ref = ds.getRef();
	 		
	 		ds.goStart();
	 		
	 		DataSourceResult result = ds.next();
	 		
	 		// The saved position is restored whether or not a record is returned.
	 		if (result != null)
	 		{
	 			// The position is restored before the record is converted, so each return below
	 			// leaves the source where it was found.
	 			if(ref != null)
	 			{
	 				ds.goToByRef(ref);
	 			}
	 			
	 			if(result.getValue() instanceof Element)
		 		{
		 			String xml = XMLUtil.getXml((Element)result.getValue(), true);
		 			
		 			if(xml != null)
		 			{
		 				return(xml);	 				
		 			}
		 			else
		 			{
		 				// An element that fails to serialize yields an empty string rather than
		 				// null.
		 				return("");
		 			}
		 		}
	 			else
	 			{
	 				return result.getValue().toString();
	 			}
	 		}
	 		else
	 		{
	 			// With no records the saved position is still restored before falling through to
	 			// the empty-string return.
	 			if(ref != null)
	 			{
	 				ds.goToByRef(ref);
	 			}
	 			}
	 	}
	 	catch(Exception e)
	 	{
	 		e.printStackTrace();
	 		log.error("Failed to read First element record", e);
	 	}
	 	
	 	// Reached when the source is empty or an exception was logged; callers cannot tell these
	 	// two cases apart.
	 	return "";
	}
	/**
	 * Returns true if data files exists
	 */
	public static final boolean isFilesExists(LogBrowsingManager manager) 
	{
	    XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		// True when the data source reports at least one file; getDataAsFiles must return an
		// array, since a null result would throw here.
		File[] files = ds.getDataAsFiles();	
		return files.length > 0;
	}
	/**
	 * Returns ElementPatternsParser
	 */
	public static final ElementPatternsParser getElementPatternsParser(LogBrowsingManager manager, boolean toCopy)
	{
		// The default builder must be a DefaultLinearDataBuilder whose record builder is an
		// XMLRecordBuilder; otherwise a cast throws.
		XMLRecordBuilder builder = 
			(XMLRecordBuilder)((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder())
						 .getLinearRecordsBuilder().getLinearRecordBuilder();

		// With toCopy set, the caller gets a clone it can edit without changing the live parser;
		// if cloning is not supported, null is returned and the error is logged.
		if(toCopy)
		{
			try
			{
				return (ElementPatternsParser)builder.getElementPatternsParser().clone();
			}
			catch (CloneNotSupportedException e)
			{
				log.error("Failed to clone ElementPatternsParser", e); 
				return null;
			}
		}
		else
		{
			// Without toCopy this is the parser the record builder itself uses, so changes to it
			// take effect at once.
			return builder.getElementPatternsParser();
		}
	}
	/**
	 * Returns XMLRecordBuilder or null
	 */
	 public static XMLRecordBuilder getXMLRecordBuilder(LogBrowsingManager manager)
	 {
		// Gives null only when the record builder is null, because a cast of null succeeds.
		return (XMLRecordBuilder)((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder())
		.getLinearRecordsBuilder().getLinearRecordBuilder();
	 }
	/**
	 *  Returns virtual column builder or null
	 */
	public static VirtualColumnsBuilder getVirtualColumnsBuilder(final LogBrowsingManager manager)
	{
		XMLRecordBuilder recBuilder = getXMLRecordBuilder(manager);
		
		if(recBuilder == null)
		{
			return null;
		}
		
		// The record builder's own transformer is used first; the parser's transformer is used
		// only when the builder has none.
		DataPatternTransformer tran = recBuilder.getTransformer();
				
		if(tran == null)
		{
			ElementPatternsParser parser = getElementPatternsParser(manager, false);
			
			if(parser == null)
			{
				return null;
			}
			
			tran = parser.getTransformer();	
		}
			
		if(tran == null)
		{
			return null;
		}
		
		// A fresh builder is made on each call and filled from the transformer, using the
		// manager's record mask.
		VirtualColumnsBuilder builder = new VirtualColumnsBuilder();
		
		builder.buildFromTransformer(tran, manager.getRecordMask());
		
		return builder;
	}
	
	/**
	 * Returns header builder
	 */
	public static FileDSHeaderBuilder getHeaderBuilder(LogBrowsingManager manager)
	{
	    XMLElementDataSource ds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource lgds = ds.getDataSource();
		
		if(lgds == null || !(lgds instanceof MultiFilesDataSource))
		{
			return null;
		}
		
		return ((MultiFilesDataSource)lgds).getHeaderBuilder();
	}
	/**
	 * Updates the log directory and the pattern of the current log 
	 */
	public static final void updateLogDirectoryAndPattern(LogBrowsingManager manager, String directory, 
	String pattern, String zalmerioPattern)
	{
		XMLElementDataSource xmlds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource ds = xmlds.getDataSource();
		
		// Any other source makes the update a no-op.
		if(ds == null || !(ds instanceof MultiFilesDataSource))
		{
			return;
		}
		
		ArrayList namePatternList = new ArrayList();
		namePatternList.add(pattern);
		
		ArrayList zalmerioNamePatternList = new ArrayList();
		zalmerioNamePatternList.add(zalmerioPattern);
		
		// Unlike the multi-pattern method below, no dynamic type is set on this expression.
		NameExpression nexpr = new NameExpression(directory, namePatternList, zalmerioNamePatternList);
		
		// A new NameExpression is built from one directory, one name pattern and one zalmerio
		// pattern, each list holding a single entry, and is passed to addNewLogNexpr.
		LogAdminHelper.addNewLogNexpr((MultiFilesDataSource)ds, nexpr);
	}
	/**
     * Updates/Adds multiple patterns name expression to manager
     */
	public static final void
	updateLogDirectoryAndPatterns(LogBrowsingManager manager, String directory,
		List patterns, List zalmerioPatterns , int[] dynamicTypes)
	{
		XMLElementDataSource xmlds = (XMLElementDataSource)manager.getLinearDataBuilder().getDataSource();
		LogDataSource ds = xmlds.getDataSource();
		
		// Nothing is changed unless patterns is non-empty and zalmerioPatterns and dynamicTypes both
		// have exactly one entry per pattern, since all three are read by the same index.
		if((ds == null) || (!(ds instanceof MultiFilesDataSource)) 
				|| (patterns == null) || (patterns.size() <= 0)
				|| (zalmerioPatterns == null) || (zalmerioPatterns.size() != patterns.size())
				|| (dynamicTypes == null) || (dynamicTypes.length != patterns.size()))
		{
			return;
		}
		
		for(int i = 0; i < patterns.size(); i++)
		{
			String pattern = (String)patterns.get(i);
			String zalmerioPattern = (String)zalmerioPatterns.get(i);
			
			ArrayList namePatternList = new ArrayList();
			ArrayList zalmerioNamePatternList = new ArrayList();
			// Each pattern entry may hold several name patterns, which become one NameExpression.
			String[] patternArr  = ZalmerioUtil.split(pattern,"*;*");
			// Both strings are split on "*;*" and paired by index, so the zalmerio pattern must
			// yield at least as many parts as the name pattern or the index into zalmerioPatternArr
			// runs past its end.
			String[] zalmerioPatternArr  = ZalmerioUtil.split(zalmerioPattern,"*;*");
			
			for(int j = 0; j < patternArr.length; j++)
			{
				namePatternList.add(patternArr[j]);
				zalmerioNamePatternList.add(zalmerioPatternArr[j]);
			}
			
			// Every expression built in this loop shares the same directory.
			NameExpression nexpr = new NameExpression(directory, namePatternList, zalmerioNamePatternList);
			// The dynamic type is taken from the same index as the pattern it belongs to.
			nexpr.setLogDynamicType(dynamicTypes[i]);
			
			// The first expression goes to addNewLogNexpr and each later one to addLogNexpr, both
			// given the manager, whereas updateLogDirectoryAndPattern passes the source instead.
			if(i ==0)
			{
				LogAdminHelper.addNewLogNexpr(manager, nexpr);
			}
			else
			{
				LogAdminHelper.addLogNexpr(manager, nexpr);
			}
		}
	}

}
