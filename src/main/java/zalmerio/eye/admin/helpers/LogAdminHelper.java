/*
 * Static helpers that read and change how a log browsing manager gets and parses its data. Most
 * methods take the manager's linear data builder data source and unwrap a MultiLogDataSource to
 * its online part. They then act only when that part is a MultiFilesDataSource (or a
 * ZipMultiFilesDataSource); otherwise they return an empty string, an empty list, null or a fixed
 * default. Other groups work on the record builder and its pattern parsers, on saved log XML
 * elements, on index status and reindexing, and on log types and application metadata. readLines,
 * getFirstFile and getLogStartTime move a shared data source or builder and restore its position
 * from a saved reference afterwards. No state is kept apart from the two static fields.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.DataUpgradeModel;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.builders.virtual.VirtualColumnsBuilder;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.linear.MultiLinearRecordBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.NoDateDataTransformer;
import zalmerio.eye.data.util.transformers.StoreDataTransformer;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.startup.LogsDataGenerator;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.manager.administration.Logtypes.LogTypesHelper;

/**
 * Helper class for Log administration operations.
 */
public class LogAdminHelper {
	
	/**
	 * Read once, when the class loads, from the "logs.logName.maxNameLength" property, with 200 as
	 * the default; generateLogId cuts cleaned names to this length. The field is not final, so a
	 * new value set at runtime applies to later calls.
	 */
	public static int maxNameLength = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logs.logName.maxNameLength", 200);
	
	/**
	 * Shared logger; several helpers below catch failures, log them here and fall back to an empty
	 * or null result instead of throwing.
	 */
	static Logger log = Logger.getLogger(LogAdminHelper.class);

	/**
	 * Get log locations.
	 */
	public final static ArrayList getLogLocations(LogBrowsingManager manager) {
		// Only the manager's current data source is taken; the overload below decides whether it
		// has any locations.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		
		return getLogLocations(ds);
	}
	
	/**
	 * Get log locations.
	 */
	public final static ArrayList getLogLocations(DataSource ds) {
		// A MultiLogDataSource has an online and a store part; only the online part can hold file
		// locations, so it replaces the outer source before the type test. The same unwrapping
		// step opens most methods in this class.
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// Return stored arrayList of MultiFileLocationInfo instances
			return ((MultiFilesDataSource) ds).getLocationsInfoList();
		} else {
			// Any source that is not a files source, including a null online part, gets a new
			// empty list, so callers can iterate without a null check.
			return new ArrayList();
		}
	}
	
	/**
	 * Get lineReader configuration for log.
	 */
	public final static LinearLineReaderConfig getLineReaderConfig(LogBrowsingManager manager) {
		// Same unwrapping as getLogLocations; the reader configuration exists only on a files
		// source, so null is the answer for every other source.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource) ds).getLineReaderConfig();
		} else {
			return null;
		}
	}
	
	/**
	 * Get the name expressions of the log locations.
	 */
	public final static ArrayList getLogNerxprList(LogBrowsingManager manager) {
		// The result is built even when the source is not a files source, so callers get an empty
		// list instead of null.
		ArrayList nexprList = new ArrayList();
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			ArrayList locationInfo= ((MultiFilesDataSource) ds).getLocationsInfoList();
			// A null location list is tolerated by the loop condition. add(i, ...) appends here
			// because items are added in order, so result index i matches location index i.
			for (int i = 0; locationInfo != null && i < locationInfo.size(); i++) {
				nexprList.add(i, ((MultiFileLocationInfo)locationInfo.get(i)).getNexpr());
			}
			return nexprList;
		} else {
			return nexprList;
		}
	}
	
	/**
	 * Set log locations.
	 */
	public final static void setLogLocations(LogBrowsingManager manager, String directory) {
		// Has no effect when the online source is not a files source; nothing reports that the
		// directory was not applied.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			((MultiFilesDataSource) ds).setDirectory(directory);
		}
	}
	
	/**
	 * Update name expression directory.
	 */
	public final static void updateLogDirectory(LogBrowsingManager manager, String directory) {
		// A null name keeps each name expression's existing file name patterns and changes only
		// their directories.
		updateLogDirectory(manager, directory, null);
	}
	
	/**
	 * Get name expression directory of the first location.
	 */
	public final static String getLogDirectory(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		// Only the first location is consulted. An empty string stands for each missing level: no
		// files source, no locations, or a first location without a name expression.
		if (ds != null && ds instanceof MultiFilesDataSource) {
			ArrayList locationList = ((MultiFilesDataSource) ds).getLocationsInfoList();
			if (locationList != null && locationList.size() != 0) {
				MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationList.get(0);
				NameExpression nexpr =  locationInfo.getNexpr();
				if (nexpr == null) {
					return "";
				}
				return nexpr.getDirectory();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Set name expression directory.
	 */
	public final static void setLogDirectory(LogBrowsingManager manager, String directory) {
		// Identical in effect to setLogLocations: the directory goes to the files data source as a
		// whole, not to single name expressions.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			((MultiFilesDataSource) ds).setDirectory(directory);
		}
	}
	
	/**
	 * Set name expression directory.
	 */
	public final static void setLogDirectoryList(LogBrowsingManager manager, ArrayList directoryList) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// Get stored arrayList of NameExpression instances
			ArrayList nexprList = ((MultiFilesDataSource) ds).getNameExpressionList();
			// Directories are matched to name expressions by position, so the update runs only
			// when both lists exist and have the same size; on any mismatch nothing changes. For
			// example, two expressions and ["/a", "/b"] give the first "/a" and the second "/b".
			if (nexprList != null && directoryList != null && directoryList.size()== nexprList.size()) {
				for (int i = 0; i < nexprList.size();i++) {
					((NameExpression)nexprList.get(i)).setDirectory((String)directoryList.get(i));
				}
			}
		}
	}
	
	/**
	 * Get name expression directories.
	 */
	public final static ArrayList getLogDirectoryList(LogBrowsingManager manager) {
		// The returned list holds one directory per name expression, in the data source's order.
		ArrayList logDirectoryList = new ArrayList();
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// Get stored arrayList of NameExpression instances
			ArrayList nexprList = ((MultiFilesDataSource) ds).getNameExpressionList();
			for (int i= 0; i < nexprList.size(); i++) {
				NameExpression nexpr = (NameExpression)nexprList.get(i);
				String dir = nexpr.getDirectory();
				logDirectoryList.add(i, dir);
			}
		} 
		return logDirectoryList;
	}
	
	/**
	 * Update name expression directory.
	 */
	public final static void updateLogDirectory(LogBrowsingManager manager, String directory, String name) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// Set directory and name to stored arrayList of NameExpression instances
			ArrayList nexprList = ((MultiFilesDataSource) ds).getNameExpressionList(); 
			// Every name expression gets the same directory. When a name is given, each one also
			// gets a new one-element pattern list holding that name, replacing all of its earlier
			// patterns.
			for (int i = 0; nexprList != null && i < nexprList.size();i++) {
				NameExpression nexp = (NameExpression)nexprList.get(i);
				nexp.setDirectory(directory);
				if (name != null) {
					List list = new LinkedList();
					list.add(name);
					nexp.setPatternList(list);
				}
				// The changed expressions are set back into the list and the list is passed to
				// setNameExpressionList, so the data source receives its name expressions through
				// its setter.
				nexprList.set(i, nexp);
			}
			((MultiFilesDataSource) ds).setNameExpressionList(nexprList);
		}
	}
	
	/**
	 * Update name expression directory.
	 */
	public final static void updateLogDirectoryAndPattern(LogBrowsingManager manager, String directory, String pattern, String zalmerioPattern) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// One name expression with a single file pattern and its matching zalmerio pattern is
			// built; addNewLogNexpr then replaces all existing expressions with it, so earlier
			// locations are dropped.
			ArrayList namePatternList = new ArrayList();
			namePatternList.add(pattern);
			ArrayList zalmerioNamePatternList = new ArrayList();
			zalmerioNamePatternList.add(zalmerioPattern);
			NameExpression nexpr = new NameExpression(directory, namePatternList, zalmerioNamePatternList);
			
			addNewLogNexpr(manager, nexpr);
		}
	}
	
	/**
	 * Update log patterns and directory
	 */
	public final static void updateLogDirectoryAndPatterns(LogBrowsingManager manager, String directory, List patterns, List zalmerioPatterns, int[] dynamicTypes) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// Does nothing unless patterns, zalmerioPatterns and dynamicTypes are non-empty and the
			// same length, because they are read by the same index.
			if (patterns == null || patterns.size() == 0 || zalmerioPatterns == null || zalmerioPatterns.size() != patterns.size() || dynamicTypes == null || dynamicTypes.length != patterns.size()) {
				return;
			}
			// Entry i of the three inputs describes one location: file patterns, zalmerio patterns
			// and dynamic type. For example, patterns ["a.log*;*b.log", "c.log"] with dynamicTypes
			// [0, 1] give two expressions, the first with file patterns a.log and b.log and type
			// 0, the second with c.log and type 1.
			for (int i = 0; i < patterns.size(); i++) {
				String pattern = (String)patterns.get(i);
				String zalmerioPattern = (String)zalmerioPatterns.get(i);
				ArrayList namePatternList = new ArrayList();
				ArrayList zalmerioNamePatternList = new ArrayList();
				// Each pattern entry can hold several file name patterns separated by "*;*"; the
				// zalmerio pattern of the same index must split into at least as many parts or this
				// loop throws.
				String [] patternArr = ZalmerioUtil.split(pattern, "*;*");
				String [] zalmerioPatternArr = ZalmerioUtil.split(zalmerioPattern, "*;*");
				for (int j = 0; j < patternArr.length; j++) {
					namePatternList.add(patternArr[j]);
					zalmerioNamePatternList.add(zalmerioPatternArr[j]);
				}
				NameExpression nexpr = new NameExpression(directory, namePatternList, zalmerioNamePatternList);
				// The same dynamic type is stored both as the working type and as the one to
				// display.
				nexpr.setLogDynamicType(dynamicTypes[i]);
				nexpr.setLogDynamicTypeToDisplay(dynamicTypes[i]);
				// The first expression replaces the whole list and the rest are appended, so
				// afterwards the source holds exactly patterns.size() expressions in input order.
				if (i==0) {
					addNewLogNexpr(manager, nexpr);
				} else {
					addLogNexpr(manager, nexpr);
				}
				
			}
		}
	}
	
	/**
	 * Set the force newline flag of the files data source
	 */
	public final static void addForceNewLine(LogBrowsingManager manager, Boolean forceNewLine) {
		// The flag is passed on as given; sources other than files sources ignore the call.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			MultiFilesDataSource mfds = (MultiFilesDataSource)ds;
			mfds.setForceLineChars(forceNewLine);
		
		}
	}


	/**
	 * Replace the NameExpressions of the files data source with the given one
	 */
	public final static void addNewLogNexpr(LogBrowsingManager manager, NameExpression nexpr) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			// A new one-element list is built, so every earlier name expression is discarded
			// rather than edited.
			ArrayList nexprList = new ArrayList();
			nexprList.add(nexpr);
			MultiFilesDataSource mfds = (MultiFilesDataSource)ds;
			mfds.setNameExpressionList(nexprList);
		
		} 
	}
	
	/**
	 * Add a new NameExpression to the files data source
	 */
	public final static void addLogNexpr(LogBrowsingManager manager, NameExpression nexpr) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			MultiFilesDataSource mfds = (MultiFilesDataSource)ds;
			// Appends to the source's current list, starting one when the source has none, and
			// passes the result back through the setter.
			ArrayList nexprList = mfds.getNameExpressionList();
			if (nexprList == null) {
				nexprList = new ArrayList();
			}
			nexprList.add(nexpr);
			mfds.setNameExpressionList(nexprList);
	
		}
	}
	
	/**
	 * Replace the NameExpressions of the files data source with the given one
	 */
	public final static void addNewLogNexpr(MultiFilesDataSource ds, NameExpression nexpr) {
		// Overload for callers that already hold the files data source; it does no unwrapping and
		// no type check, so ds must not be null.
		ArrayList nexprList = new ArrayList();
		nexprList.add(nexpr);
		ds.setNameExpressionList(nexprList);
	}
	
	/**
	 * get all zalmerio patterns of a log.
	 */
	public final static List getLogFilesPattern(LogBrowsingManager manager) {
		// Collects each distinct zalmerio pattern in first-seen order across all name expressions.
		// For example, expressions with [A, B] and [B, C] give [A, B, C]. The contains check is
		// linear, which is enough for the few patterns a log holds.
		List patternsList = new ArrayList();
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		
		if (ds != null && ds instanceof MultiFilesDataSource) {
			ArrayList nexprList = ((MultiFilesDataSource) ds).getNameExpressionList(); 
			for (int i= 0; nexprList != null && i < nexprList.size(); i++) {
				NameExpression nexp = (NameExpression)nexprList.get(i);
				if (nexp != null && nexp.getZalmerioPatternList() != null && nexp.getZalmerioPatternList().size() > 0) {
					List list = nexp.getZalmerioPatternList();
					for (int j= 0; list != null && j < list.size(); j++) {
						String pattern = (String)list.get(j);
						if (!patternsList.contains(pattern)) {
							patternsList.add(pattern);
						}
					}
				}
			}
			return patternsList;
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 * Get zip files password
	 */
	public final static String getZipPassword(LogBrowsingManager manager) {
		// Only a zip files source carries a password; every other source, and a missing online
		// part, gives an empty string, not null.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof ZipMultiFilesDataSource) {
			return ((ZipMultiFilesDataSource)ds).getZipPassword();
		} else {
			return "";
		}
	}

	/**
	 * Read several lines from log (from start)
	 */
	public final static String[] readLines(LogBrowsingManager manager, int number) {
		// Defaults to reading forward from the start.
		return readLines(manager, number, true);
	}

	/**
	 * Read several lines from log
	 */
	public final static String[] readLines(LogBrowsingManager manager, int number, boolean forward) {
		// forceOnline true means the configuration properties never redirect the read to locally
		// stored data for remote or plain sources.
		return readLines(manager, number, forward, true);
	}
	
	/**
	 * Read several lines from log.
	 */
	public final static String[] readLines(LogBrowsingManager manager, int number, boolean forward, boolean forceOnline) {
		// Collects up to about number lines from the start or the end of the log. A source is
		// chosen first, then records are walked and split into lines. Any Throwable, including a
		// failed cast of the data source, is logged and the lines gathered so far are returned.
		ArrayList list = new ArrayList();
		try {
			LinearDataSource ds = (LinearDataSource) manager.getLinearDataBuilder().getDataSource();

			// For a combined source, imported logs read from the store part when it exists; all
			// others read the online part.
			if (ds instanceof MultiLogDataSource multi) {
				if (manager.isImported() && multi.getStoreDataSource() != null) {
					ds = multi.getStoreDataSource();
				} else {
					ds = multi.getOnlineDataSource();
				}
			} else if (manager.isImported() ) {
				// An imported log that is not a combined source is read from a store data source,
				// built from the load-online request for this log id, but only when the log info
				// reports stored bytes; otherwise the original source is kept.
				LogInfo logInfo=LogsManager.getInstance().getLogInfo(manager.getId());
				if(logInfo!=null && logInfo.getSizeInStore() > 0l) {
					LbmRequest lbmRequest=LogsManager.getInstance().getLoadOnlineLbmRequest();
					lbmRequest.setLbmId(manager.getId());
					ds=StoreDataSource.createStoreDataSource(lbmRequest);
					ds.update();
				}
			} else if (ds instanceof ListenerDataSource) {
		 		// A listener source is always replaced by a store data source for this log,
		 		// without checking the stored size first.
		 		LbmRequest lbmRequest=LogsManager.getInstance().getLoadOnlineLbmRequest();
		 		lbmRequest.setLbmId(manager.getId());
		 		ds=StoreDataSource.createStoreDataSource(lbmRequest);
		 		ds.update();
		 	} else if(ds instanceof RemoteLogDataSource) {
		 		// A remote log is redirected to stored data only when forceOnline is false, the
		 		// "log.readLines.edit.remoteLog.useLocal" property is true, and the log has stored
		 		// bytes.
		 		boolean useLocalForRemoteLog = !forceOnline && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("log.readLines.edit.remoteLog.useLocal", false);
		 		if(useLocalForRemoteLog) {
		 			LogInfo logInfo=LogsManager.getInstance().getLogInfo(manager.getId());
		 			if(logInfo!=null && logInfo.getSizeInStore() > 0l) {
		 				LbmRequest lbmRequest=LogsManager.getInstance().getLoadOnlineLbmRequest();
		 				lbmRequest.setLbmId(manager.getId());
		 				ds=StoreDataSource.createStoreDataSource(lbmRequest);
		 				ds.update();
		 			}
		 		}
			} else {
			 	// The same local-data choice for every other source type, governed by the
			 	// "log.readLines.edit.useLocal" property.
			 	boolean useLocalForLog = !forceOnline && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("log.readLines.edit.useLocal", false);
			 	if(useLocalForLog) {
			 		LogInfo logInfo=LogsManager.getInstance().getLogInfo(manager.getId());
			 		if(logInfo!=null && logInfo.getSizeInStore() > 0l) {
			 			LbmRequest lbmRequest=LogsManager.getInstance().getLoadOnlineLbmRequest();
			 			lbmRequest.setLbmId(manager.getId());
			 			ds=StoreDataSource.createStoreDataSource(lbmRequest);
			 			ds.update();
			 		}
			 	}
			}
		
			String [] strs;
			// A source that cannot be read yields an empty array and its position is never
			// touched.
			if (ds.canRead()) {
				// The current reference is saved before moving, so the source can be put back
				// where it was after the read.
				DataReference ref = ds.getRef();
				
				// A remote source first gets the chance to return the lines itself. A non-empty
				// answer is returned at once, before the source has been moved. An exception or an
				// empty answer is ignored and the generic record walk below runs instead.
				if(ds instanceof RemoteLogDataSource) {
					try {
						if(ref == null) {
							ds.update();
						}
						RemoteLogDataSource remoteDs = (RemoteLogDataSource) ds;
						List lines = remoteDs.readLines(number, forward);
						if(lines != null && lines.size() > 0) {
							return (String[])lines.toArray(new String[lines.size()]);
						}
					} catch(Exception ex) {
					}
				}
				// A remote source with no reference is updated once more before it is positioned.
				if(ref == null && ds instanceof RemoteLogDataSource) {
					ds.update();
				}
				
				// Forward reads call next from the start; backward reads call prev from the end,
				// so backward lines arrive last record first.
				if (forward) {
					ds.goStart();
				} else {
					ds.goEnd();
				}
				DataSourceResult result;
				Object value;
				// Stops early when the source returns no more results, so fewer lines than
				// requested can come back.
				for (int i = 0; i < number; i++) {
					result = null;
					result = forward ? ds.next() : ds.prev();
					if (result == null) {
						break;
					}
					value = result.getValue();
					if (value instanceof String) {
						String str = (String) value;
						// One record may hold several lines, and runs of CR and LF characters are
						// split as one break, so blank lines vanish. With number 3, a first record
						// of two lines raises i to 2 after the loop step; a following record of
						// three lines is still read, giving five lines, so the result can exceed
						// number.
						strs = str.split("[\\r\\n]+");
						// every extra line counts towards the requested number
						for (int j = 0; j < strs.length; j++) {
							list.add(strs[j]);
							if(j>0)
								i++;
						}//end for 
					} else if((value instanceof Object[]) && result.getID() != null && result.getID().equals("OnlineDBDataSource")) {
						Object [] dataArr = (Object [])value;
						String joined = getStringFromFieldsValue(dataArr, "*;*", true, false);
						if( joined != null ){
							list.add(joined);
						}
					}
				}//end for
				// The position is restored only when there was a reference before the read;
				// otherwise the source stays where the walk ended.
				if(ref != null) {
					ds.goToByRef(ref);
				}//end if
			}//end if canRead
			
		} catch (Throwable t) {
			log.error("Failed to read lines", t);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}//end method
	
	protected static String getStringFromFieldsValue(Object[] fieldsValue, String sep, boolean addWriterPacketDelimiter, boolean forceWriterLineFeed){
		
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<fieldsValue.length; i++){
			sb.append(fieldsValue[i] !=null ? fieldsValue[i]: "NULL");
			if(  i<(fieldsValue.length-1) && sep !=null ) sb.append(sep);
		}
		
		String str= sb.toString();
		int len= str.length();
		// The last character is taken before wrapping, so a trailing newline stays outside the
		// closing marker. The forced line feed checks the joined text, not the wrapped one.
		char lastChar = str.charAt(len-1);
		if(addWriterPacketDelimiter) {
			if(lastChar == '\n') {
				str = "@XPLG@" + str.substring(0, len-1) + "@XPLG@" + lastChar;
			} else {
				str = "@XPLG@" + str + "@XPLG@";
			}
		}
		if( forceWriterLineFeed && lastChar != '\n')
			str= str + "\n";
		
		return str;
	}
	
	/**
	 * returns the first file of the LogBrowsingManager's files data source, or null if there is none
	 */
	public final static File getFirstFile(LogBrowsingManager manager) {
		// Null is the result when the online source is not a readable files source or when the
		// current source after goStart is not a file source. Errors are logged and also give null.
		File firstFile = null;
		try {
			MultiFilesDataSource ds = null;
			DataSource lds = manager.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
			if (ds != null && ds.canRead()) {
				DataReference ref = ds.getRef();
				// Moving to the start makes the source manager's current source the first file;
				// the saved reference is then used to return to the earlier position.
				ds.goStart();
				DataSource currentDs = ds.getDataSourceManager().getCurrentDataSource();
				if (currentDs instanceof FileDataSource) {
					firstFile = ((FileDataSource)currentDs).getFile();
				}
				if (ref != null) {
					ds.goToByRef(ref);
				}
			}
		} catch (Throwable t) {
			log.error(t);
		}
		return firstFile;
	}
	
	/**
	 * returns true if the log has existing files or stored data
	 */
	public final static boolean isFilesExists(LogBrowsingManager manager) {  
		// An imported log with stored bytes is judged by a store data source instead of its files.
		// Failing to update that store source is logged and reported as false.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if(manager.isImported() ) {
			 LogInfo logInfo=LogsManager.getInstance().getLogInfo(manager.getId());
			 if(logInfo!=null && logInfo.getSizeInStore() > 0l) {
				 LbmRequest lbmRequest=LogsManager.getInstance().getLoadOnlineLbmRequest();
				 lbmRequest.setLbmId(manager.getId());
				 ds=StoreDataSource.createStoreDataSource(lbmRequest);
				 try {
					 ds.update();
				 } catch(Exception e) {
					 log.error("Failed to create store data source for log " + manager.getName() + " (" + manager.getId() + ")", e);
					 return false;
				 }
			 }
		}
		// Files sources answer by being non-empty and store sources by a positive size; every
		// other source counts as having no data.
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return !((MultiFilesDataSource)ds).isEmpty();
		} else if (ds instanceof StoreDataSource) {
			return ((StoreDataSource)ds).getSize() > 0L;
		} else {
			return false;
		}
	}
	
	public static LogRecordBuilder getLogRecordBuilder(LogBrowsingManager manager) {
		// Assumes the default linear data builder is a DefaultLinearDataBuilder; the cast throws
		// otherwise.
		LinearRecordBuilder result = ((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
		if (result instanceof LogRecordBuilder) {
			return (LogRecordBuilder)result;
		} else if (result instanceof MultiLinearRecordBuilder multiLinearRecordBuilder && multiLinearRecordBuilder.isUseStoreRecordBuilder()) {
			LinearRecordBuilder storeRecordBuilder = multiLinearRecordBuilder.getStoreRecordBuilder();
			if (storeRecordBuilder instanceof LogRecordBuilder) {
				return (LogRecordBuilder)storeRecordBuilder;
			}
		}
		return null;
	}
	
	public static LinearRecordsBuilder getLinearRecordsBuilder(LogBrowsingManager manager) {
		// Same cast precondition as getLogRecordBuilder; the records builder is returned without a
		// type check.
		return ((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder();
	}
	
	public static String getZalmerioPattern(LogBrowsingManager manager) {
		LinearDataBuilder defaultLinearDataBuilder = manager.getDefaultLinearDataBuilder();
		// "{string}" is the fallback pattern when the default builder is not the usual data
		// builder type.
		if(! (defaultLinearDataBuilder instanceof DefaultLinearDataBuilder))
			return "{string}"; 
		LinearRecordBuilder result = ((DefaultLinearDataBuilder)defaultLinearDataBuilder).getLinearRecordsBuilder().getLinearRecordBuilder();
		// For a multi builder the online record builder decides the pattern, unlike
		// getLogRecordBuilder, which prefers the store one.
		if (result instanceof MultiLinearRecordBuilder multiLinearRecordBuilder) {
			result = multiLinearRecordBuilder.getOnlineRecordBuilder();
		}
		if (result instanceof LogRecordBuilder) {
			return getLogRecordBuilderPattern((LogRecordBuilder)result);
		}
		else if(result instanceof OnlineDBRecordBuilder) {
				// Database patterns mark field breaks with "(-DELIM-)". A trailing one is cut, the
				// rest become "*;*", and the whole is wrapped in the packet markers. For example,
				// "{a}(-DELIM-){b}(-DELIM-)" becomes "@XPLG@{a}*;*{b}@XPLG@". A database builder
				// with no pattern, and any other builder type, gives an empty string.
				String zalmerioPattern = ((OnlineDBRecordBuilder)result).getZalmerioPattern();
				if(zalmerioPattern != null) {
					if(zalmerioPattern.endsWith("(-DELIM-)")) {
						zalmerioPattern = zalmerioPattern.substring(0, zalmerioPattern.length() - "(-DELIM-)".length());
					}
					zalmerioPattern = ZalmerioUtil.replaceAll(zalmerioPattern, "(-DELIM-)", "*;*");
					zalmerioPattern = "@XPLG@" + zalmerioPattern + "@XPLG@";
					return zalmerioPattern;
				}
				//end if
		}//end else if
		return "";
	}//end method
	
	/**
	 * Returns null for a missing builder or parser set and an empty string when there are no
	 * parsers. Otherwise each parser's zalmerio pattern is joined with newlines, with none after
	 * the last, so patterns P1 and P2 give "P1\nP2".
	 */
	public static String getLogRecordBuilderPattern(LogRecordBuilder builder) {
		if (builder == null) {
			return null;
		}
		MultiPatternsParser parsers = builder.getPatternsParser();
		if (parsers == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		String pattern;
		int count = parsers.getPatternsParsersCount();
		for (int i = 0; i < count; i++) {
			pattern = parsers.getPatternsParserAt(i).getZalmerioPattern();
			result.append(pattern);
			if (i < count - 1) {
				result.append("\n");
			}
		}
		return result.toString();
	}
	
	public static boolean hasPartialPattern(LogBrowsingManager lbm) {
		// Only the record builder found by getLogRecordBuilder is examined; without one the answer
		// is false.
		LogRecordBuilder logRecordBuilder = getLogRecordBuilder(lbm);
		if (logRecordBuilder != null) {
			MultiPatternsParser parsers = logRecordBuilder.getPatternsParser();
			if (parsers == null) {
				return false;
			}
			PatternsParser parser;
			SubPatternParser subParser;
			int count = parsers.getPatternsParsersCount();
			// Returns true at the first sub-pattern, in any parser, that uses a partial pattern;
			// null parsers and null sub-parsers are skipped.
			for (int i = 0; i < count; i++) {
				parser = parsers.getPatternsParserAt(i);
				if (parser != null) {
					int subPatternsCount = parser.getSubPatternsCount();
					for (int j = 0; j < subPatternsCount; j++) {
						subParser = parser.getSubPatternAt(j);
						if (subParser != null && subParser.isUsedPartialPattern()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}//end method
	
	
	
	/**
	 * Null unless the online source is a files source; a files source may still return null when
	 * no header builder is set.
	 */
	public static FileDSHeaderBuilder getHeaderBuilder(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).getHeaderBuilder();
		}
		return null;
		
	}
	
	/**
	 * Non-file sources are reported as dynamic by default.
	 */
	public static boolean isDynamicFiles(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).isDynamicFile();
		}
		return true;
		
	}
	
	/**
	 * 0 is the behavior reported for non-file sources; convertToFileBehavior also maps -1 to 0.
	 */
	public static int fileBehavior(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).getFileBehavior();
		}
		return 0;
		
	}
	
	/**
	 * Non-file sources report true, so isSortByLastUpdateChanged sees no change between two
	 * non-file versions.
	 */
	public static boolean isSortByLastUpdate(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).isSortByLastUpdate();
		}
		return true;
		
	}
	
	/**
	 * Unlike most helpers here, it also tolerates a manager without a linear data builder and
	 * answers false.
	 */
	public static boolean isUseNativeFileSystem(LogBrowsingManager manager) {
		if (manager.getLinearDataBuilder() != null) {
			DataSource ds = manager.getLinearDataBuilder().getDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource) ds).getOnlineDataSource();
			}
			if (ds != null && ds instanceof MultiFilesDataSource) {
				return ((MultiFilesDataSource)ds).isUseNativeFileSystem();
			}
		}
		return false;
		
	}
	
	/**
	 * Non-file sources never use a source pattern.
	 */
	public static boolean isUsingSourcePattern(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).isUsingSourcePattern();
		}
		return false;
		
	}
	
	/**
	 * Null for non-file sources; a files source's own value is returned as is.
	 */
	public static String getSourcePattern(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource) {
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		}
		if (ds != null && ds instanceof MultiFilesDataSource) {
			return ((MultiFilesDataSource)ds).getSourcePattern();
		}
		return null;
		
	}

	/**
	 * The size filter's operation, or an empty string when the source is not a files source, has
	 * no filter configuration or no number filter.
	 */
	public static String getFileSizeOp(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			String fileSizeOp = "";
			if( ds.getFileFilterConfiguration() != null ) {
				NumberFilter numberFilter = ds.getFileFilterConfiguration().getNumberFilter();
				if( numberFilter != null ){
					fileSizeOp = numberFilter.getOperation();
				}
			}
			return fileSizeOp;
		}
		return "";
	}
	
	/**
	 * The size filter's value in string form, with the same empty-string fallbacks as
	 * getFileSizeOp.
	 */
	public static String getFileSize(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			String fileSize = "";
			if( ds.getFileFilterConfiguration() != null ) {
				NumberFilter numberFilter = ds.getFileFilterConfiguration().getNumberFilter();
				if( numberFilter != null ){
					fileSize = numberFilter.getStringValue();
				}
			}
			return fileSize;
		}
		return "";
	}
	
	/**
	 * Null covers both a non-file source and a files source without a filter configuration or date
	 * filter.
	 */
	public static DateFilter getDateFilter(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			DateFilter dateFilter = null;
			if( ds.getFileFilterConfiguration() != null ) {
				dateFilter = ds.getFileFilterConfiguration().getDateFilter();
			}
			return dateFilter;
		}
		return null;
	}
	
	/**
	 * Tolerates a manager without a linear data builder and returns the unwrapped online source of
	 * any type, or null.
	 */
	public static DataSource getOnlineDataSource(LogBrowsingManager manager) {
		LinearDataBuilder linearDataBuilder = manager.getLinearDataBuilder();
		DataSource lds = linearDataBuilder == null ? null : linearDataBuilder.getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		return lds;
	}
	
	/**
	 * Unlike getOnlineDataSource, this requires a linear data builder and returns null when the
	 * online source is not linear.
	 */
	public static LinearDataSource getOnlineLinearDataSource(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		if (lds instanceof LinearDataSource) {
			return (LinearDataSource)lds;
		} else {
			return null;
		}
	}

	public static String getFilesLimit(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			String filesLimitStr = "";
			if( ds.getFileFilterConfiguration() != null ) {
				// -1 marks no limit and is shown as an empty string; a limit of 5 becomes "5".
				int filesLimit = ds.getFileFilterConfiguration().getFilesLimit();
				if (filesLimit != -1) {
					filesLimitStr = Integer.toString(filesLimit);
				}
			}
			return filesLimitStr;
		}
		return "";
	}
	
	public static String getExcludeLast(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			String excludeLastStr = "";
			if( ds.getFileFilterConfiguration() != null ) {
				// Uses the same -1 convention as getFilesLimit: -1 becomes an empty string, any
				// other count its decimal text.
				int excludeLast = ds.getFileFilterConfiguration().getExcludeLast();
				if (excludeLast != -1) {
					excludeLastStr = Integer.toString(excludeLast);
				}
			}
			return excludeLastStr;
		}
		return "";
	}
	
	/**
	 * Returns the exclusion patterns exactly as the filter configuration holds them, or null
	 * without a files source or configuration.
	 */
	public static String getExcludePatterns(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			FileFilterConfiguration fileFilterConfiguration = ds.getFileFilterConfiguration();
			if( fileFilterConfiguration != null ) {
				return fileFilterConfiguration.getFilesToExclude();
			}
		}
		return null;
	}
	
	/**
	 * Gives callers the filter configuration object itself; the getters above each read one value
	 * from it.
	 */
	public static FileFilterConfiguration getFileFilterConfiguration(LogBrowsingManager manager) {
		DataSource lds = manager.getLinearDataBuilder().getDataSource();
		if (lds instanceof MultiLogDataSource) {
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		MultiFilesDataSource ds = null;
		ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
		if(ds != null) {
			return ds.getFileFilterConfiguration();
		}
		return null;
	}
	
	public static MergeIndexing getMergeIndexing(LogBrowsingManager manager) {
		// Null when the manager has no log record builder, as decided by getLogRecordBuilder.
		LogRecordBuilder builder = getLogRecordBuilder(manager);
		return builder == null ? null : builder.getMergeIndexing();
	}
	
	  public static void setMergeIndexing(LogBrowsingManager manager, MergeIndexing mergeIndexing) {
			// Requires getLogRecordBuilder to find a builder for this manager; there is no null
			// check before the setter.
			LogRecordBuilder builder = getLogRecordBuilder(manager);
			builder.setMergeColumns(mergeIndexing);
	  }

	  public final static boolean isIgnoreUnparsedRecords(LogBrowsingManager manager) {
		// False when the manager has no default builder or it is not the usual data builder type.
		LinearDataBuilder dataBuilder = manager.getDefaultLinearDataBuilder();
		if(dataBuilder != null && dataBuilder instanceof DefaultLinearDataBuilder) {
			 return (((DefaultLinearDataBuilder)dataBuilder).getLinearRecordsBuilder()).isIgnoreUnParsedRecords();
		}
		return false;
	  }
	  
	  public final static void setIgnoreUnparsedRecords(LogBrowsingManager manager, boolean ignoreUnparsedRecords) {
		// Has no effect for other builder types, so the flag read back by isIgnoreUnparsedRecords
		// then stays false.
		LinearDataBuilder dataBuilder = manager.getDefaultLinearDataBuilder();
		if(dataBuilder != null && dataBuilder instanceof DefaultLinearDataBuilder) {
			(((DefaultLinearDataBuilder)dataBuilder).getLinearRecordsBuilder()).setIgnoreUnParsedRecords(ignoreUnparsedRecords);
		}
	  }
	  //end method
	  
	  public final static boolean isUpdateLinesNumber(LinearBrowsingManager manager) {
		// Accepts the wider linear browsing manager type; non-file sources report true.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource) ds).getOnlineDataSource();
			}
			if (ds != null && ds instanceof MultiFilesDataSource) {
				return ((MultiFilesDataSource)ds).isUpdateLines();
			}
		return true;
	  }
	  
	  
		/**
		 * A data source factory for the online data source.
		 */
		public final static DataSourceFactory dataSourceFactory(LogBrowsingManager manager) {
			// Null unless the online source is a files source.
			DataSource lds = manager.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			MultiFilesDataSource ds = null;
			ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
			if(ds != null) {
				return ds.getDataSourceFactory();
			}
			return null;
		}
		
		
		/**
		 * Get the status of the log index.
		 */
		public final static IndexStatus getIndexStatus(LogBrowsingManager manager) {
			// Asks the default index adapter of the search engine, identifying the log by wrapping
			// the manager itself.
			IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			return adapter.getIndexStatus(new IndexedObject(manager));
		}
		
		/**
		 * Return true if visualBuilders are equals.
		 */
		public final static boolean isEqualsVirtualColumnsBuilder(VirtualColumnsBuilder builder1, VirtualColumnsBuilder builder2) {
			// Two null builders count as equal. A null first builder never equals a non-null
			// second; otherwise the first builder's equals decides.
			return builder1 == null ? (builder2 == null) : builder1.equals(builder2);
		}
		/**
		 * Return true if both patterns contain the same sequence of field types.
		 */
		public final static boolean comparePattern(String pattern1, String pattern2) {
			// Finds each brace group with no inner "{" and keeps its text up to the first comma or
			// the closing brace, trimmed; the lists are then compared by position. For example,
			// "{date,yyyy} - {string}" and "{date, dd/MM}{string}" both give [date, string] and
			// compare equal.
			Pattern p = Pattern.compile("\\{[^\\{]*\\}");
			Matcher m1 = p.matcher(pattern1);
			Matcher m2 = p.matcher(pattern2);
			List pats1 = new ArrayList();
			List pats2 = new ArrayList();
			String g;
			int cindex;
			int bindex;
			while (m1.find()) {
				g = m1.group();
				cindex = g.indexOf(",");
				bindex = g.indexOf("}");
				if (cindex != -1) {
					g = g.substring(1, cindex).trim();
				} else {
					g = g.substring(1, bindex).trim();
				}
				pats1.add(g);
			}
			
			while (m2.find()) {
				g = m2.group();
				cindex = g.indexOf(",");
				bindex = g.indexOf("}");
				if (cindex != -1) {
					g = g.substring(1, cindex).trim();
				} else {
					g = g.substring(1, bindex).trim();
				}
				pats2.add(g);
			}
			if (pats1.size() != pats2.size()) {
				return false;
			}
			for (int i = 0; i < pats1.size(); i++) {
				if (!((String)pats1.get(i)).equals((String)pats2.get(i))) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Update mask elements names with oldMask data
		 */
		public final static void updateMaskNames(RecordMask oldRecMask, RecordMask recMask) {
			// Names are copied by position only when both masks have the same column count;
			// otherwise neither mask is changed.
			MaskColumn [] oldCols = oldRecMask.getMaskColumns();
			MaskColumn [] cols = recMask.getMaskColumns();
			
			if (oldCols.length != cols.length) {
				return;
			}
			
			for (int i = 0; i < cols.length; i++) {
				cols[i].setName(oldCols[i].getName());
			}
			
		}
		
		/**
		 * Update mask elements names and settings with oldMask data
		 */
		public final static void updateMaskData(RecordMask oldRecMask, RecordMask recMask) {
			// Like updateMaskNames, but also carries over the index, statistics and average
			// context statistics flags of each column.
			MaskColumn [] oldCols = oldRecMask.getMaskColumns();
			MaskColumn [] cols = recMask.getMaskColumns();
			
			if (oldCols.length != cols.length) {
				return;
			}
			
			for (int i = 0; i < cols.length; i++) {
				cols[i].setName(oldCols[i].getName());
				cols[i].setUseIndex(oldCols[i].isUseIndex());
				cols[i].setUseInStatistics(oldCols[i].isUseInStatistics());
				cols[i].setComputeAvgContextStatistics(oldCols[i].isComputeAvgContextStatistics());
			}
		}
		
		/**
		 * Get existing virtual fields.
		 */
		public static VirtualColumnsBuilder getVirtualColumnsBuilder(LogBrowsingManager manager) {
			// Null when there is no log record builder or it has no transformer; otherwise a new
			// builder is filled from the transformer and the manager's record mask.
			LogRecordBuilder recordBuilder = getLogRecordBuilder(manager);
			if (recordBuilder == null) {
				return null;
			}
			DataPatternTransformer tran = recordBuilder.getTransformer();
			if (tran == null) {
				return null;
			}
			VirtualColumnsBuilder builder = new VirtualColumnsBuilder();
			builder.buildFromTransformer(tran, manager.getRecordMask());
			return builder;
		}
		
		/**
		 * Return true if masks are equals.
		 */
		public final static boolean compareMasks(MaskColumn [] oldCols, MaskColumn [] cols) {
			// Masks match when they have the same length and each column has the same type string
			// at the same position; names are ignored.
			if (oldCols.length != cols.length) {
				return false;
			}
			for (int i = 0; i < cols.length; i++) {
				if (!cols[i].getType().equals(oldCols[i].getType())) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Return true if masks are equals by comparing the type of columns and count of indexing data columns.
		 */
		public final static boolean compareMasksByMergeIndexing(LogBrowsingManager oldlbm, LogBrowsingManager lbm) {
			// A null manager makes them unequal. When neither has merge indexing the masks are
			// equal without comparing columns; when only one has it they differ.
			if (oldlbm == null || lbm == null) {
				return false;
			}
			MergeIndexing oldIndexing = getMergeIndexing(oldlbm);
			MergeIndexing indexing = getMergeIndexing(lbm);
			if (oldIndexing == null && indexing == null) {
				return true;
			} else if (oldIndexing == null || indexing == null) {
				return false;
			}
			// Different numbers of merge indexing descriptors count as a change before any column
			// is looked at.
			if (oldIndexing.getDescriptorCount() != indexing.getDescriptorCount()) {
				return false;
			}
			// Column types are compared by position; masks with different column counts are not
			// equal.
			MaskColumn [] oldCols = oldlbm.getRecordMask().getMaskColumns();
			MaskColumn [] cols = lbm.getRecordMask().getMaskColumns();
			if (oldCols.length != cols.length) {
				return false;
			}
			for (int i = 0; i < cols.length; i++) {
				if (!cols[i].getType().equals(oldCols[i].getType())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Silently ignored unless the online source is a files source.
		 */
		public static void setAuthenticationAccount(LogBrowsingManager manager, AuthenticationAccount authAcc) {
			DataSource lds = manager.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			MultiFilesDataSource ds = null;
			ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
			if(ds != null) {
				ds.setAuthAcc(authAcc);
			}
		}
		
		public static AuthenticationAccount getAuthenticationAccount(LogBrowsingManager manager) {
			// Null both for non-file sources and for a files source without an account.
			DataSource ds = manager.getLinearDataBuilder().getDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource)ds).getOnlineDataSource();
			}
			if (ds != null && ds instanceof MultiFilesDataSource) {
				return ((MultiFilesDataSource)ds).getAuthAcc();
			} else {
				return null;
			}
		}

		public static void setDsUpdateLines(LogBrowsingManager manager, boolean updateLines) {
			// Silently ignored unless the online source is a files source; isUpdateLinesNumber
			// reads the value back.
			DataSource lds = manager.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			MultiFilesDataSource ds = null;
			ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
			if(ds != null) {
				ds.setUpdateLines(updateLines);
			}
		}
		
		
		/**
		 * Sets the log types of a builder from type ids, such as "system#apache,audit": the ids
		 * as given (trimmed, empty ones dropped) become the source types ids, and the source types
		 * are the plain ids plus the tags of each "system#" group. With merge set they are added to
		 * the builder's current types, else they replace them.
		 */
		public static void updateLogBuilderWithLogTypes(SimpleLogBrowserBuilder builder, String[] logTypesIds, boolean merge) {
			if (builder == null || logTypesIds == null) {
				return;
			}
			// Blank and null ids are dropped first. If none are left the builder is not touched,
			// even with merge false, so an all-blank array never clears existing types.
			String ids = joinLogTypesIds(logTypesIds);
			if (ids.length() == 0) {
				return;
			}
			String types = getLogTypesFromLogTypesIds(logTypesIds);
			if (merge) {
				builder.mergeLogTypes(ids, types);
			} else {
				builder.setSourceTypesIds(ids);
				builder.setSourceTypes(types);
			}
		}

		/**
		 * As updateLogBuilderWithLogTypes for a builder, on the creator info of a log that is yet to
		 * be built; its types are replaced.
		 */
		public static void updateLogBuilderWithLogTypes(SimpleLogBuilderCreatorInfo info, String[] logTypesIds) {
			// For example, ["system#k", " b "] sets ids "system#k,b" and types made of the tags of
			// k followed by "b".
			if (info == null || logTypesIds == null) {
				return;
			}
			String ids = joinLogTypesIds(logTypesIds);
			if (ids.length() == 0) {
				return;
			}
			info.setSourceTypesIds(ids);
			info.setSourceTypes(getLogTypesFromLogTypesIds(logTypesIds));
		}

		/**
		 * Trims each id and joins the non-blank ones with commas, so [" a", null, "", "b "] gives
		 * "a,b".
		 */
		private static String joinLogTypesIds(String[] logTypesIds) {
			StringBuilder ids = new StringBuilder();
			for (String id : logTypesIds) {
				if (id == null || id.trim().length() == 0) {
					continue;
				}
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(id.trim());
			}
			return ids.toString();
		}

		/**
		 * The type names of type ids: a "system#key" id gives the tags of that log type, any other
		 * id is a type itself; each name once, in order.
		 */
		private static String getLogTypesFromLogTypesIds(String[] logTypesIds) {
			// The linked set keeps the first occurrence of each name in input order and drops
			// repeats. Tags "a, b" for a system id followed by a plain id "b" give "a,b".
			LinkedHashSet<String> types = new LinkedHashSet<String>();
			LogTypesHelper logTypesHelper = null;
			for (String id : logTypesIds) {
				if (id == null || id.trim().length() == 0) {
					continue;
				}
				id = id.trim();
				// Only a "#" after the first character marks a prefixed id, so "#x" is kept as a
				// plain type. An id whose prefix is not "system", ignoring case, adds nothing.
				int index = id.indexOf("#");
				if (index > 0) {
					if (id.substring(0, index).equalsIgnoreCase("system")) {
						// The log types helper is created only when a system id appears, and then
						// reused for every later one.
						if (logTypesHelper == null) {
							logTypesHelper = new LogTypesHelper();
						}
						String tags = logTypesHelper.getLogtypeTags(id.substring(index + 1));
						if (tags != null) {
							for (String tag : tags.split(",")) {
								if (tag.trim().length() > 0) {
									types.add(tag.trim());
								}
							}
						}
					}
				} else {
					types.add(id);
				}
			}
			StringBuilder result = new StringBuilder();
			for (String type : types) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(type);
			}
			return result.toString();
		}

		/**
		 * Synchronizes the application metadata of the given log with the given application ids
		 * @param logId - id of the log
		 * @param ids - application ids the log should belong to
		 */ 
		public static void updateLogApplicationsMetas(String logId, HashSet ids) {
			
			// A null or empty log id does nothing; ids itself must not be null, since it is read
			// below.
			if(logId == null || logId.length() == 0 )
				return;
			
			
			SiteManagment mgmt = SiteManagment.getInstance();
			zalmerio.eye.Module pmod = null;
			try {
				// A failed parent lookup is printed and handled as having no parent module, so no
				// metadata is protected as inherited.
				pmod = mgmt.getParentModule(logId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String modId = pmod == null ? null : pmod.getId(); 
			
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
					
			// The metadata currently on the log and on its parent module; the parent's entries are
			// treated as inherited and are neither removed from nor added to the log.
			HashSet oldSet = logId != null ? metaDataMgr.getMetaDatasByXplgObject("Log", logId,true) : null;
			HashSet parentSet = modId != null ? metaDataMgr.getMetaDatasByXplgObject("Module", modId, true) : null;
			
			if(oldSet != null) {
				Iterator iter = oldSet.iterator();
				while(iter.hasNext()) {
					MetaData meta = (MetaData) iter.next();
					String oldId = meta.getId();
					// A current entry is removed when its id is not wanted, unless the parent
					// module holds that same metadata object, compared by MetaData equality.
					if(!ids.contains(oldId) && (parentSet == null || !parentSet.contains(meta)) )
						metaDataMgr.removeXplgObjectMetaData("Log", logId, oldId, true);
				}
			}
	
			Iterator it = ids.iterator();
			while(it.hasNext()) {
				String appId = (String)it.next();
				// A wanted id that the parent module already carries, compared by id, is skipped;
				// every other wanted id is added to the log.
				if(parentSet != null && containsMetaDataId(parentSet, appId))
					continue;
				metaDataMgr.addXplgObjMetaData("Log", logId, appId, true);
			}
		}
		
		/**
		 * Matches by metadata id rather than object equality; null entries and a null id never
		 * match.
		 */
		private static boolean containsMetaDataId(HashSet metas, String id) {
			Iterator iter = metas.iterator();
			while (iter.hasNext()) {
				MetaData meta = (MetaData) iter.next();
				if (meta != null && id != null && id.equals(meta.getId())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * 
		 * @param statusToDisplay
		 * @return int
		 */
		public static int convertToFileBehavior(int statusToDisplay) {
			// -1 from the display becomes behavior 0; every other value passes through unchanged.
			if (statusToDisplay == -1) {
				return 0;
			}
			return statusToDisplay;
		}

		/**
		 * Rebuilds the files source's header handling from a header pattern. An empty pattern
		 * turns header use off, "[FILE_TIME_HEADER]" in any case takes the date from the file
		 * time, and any other text is parsed into a record builder on the first file. Parse or
		 * build errors are logged and rethrown as ZalmerioBuilderException.
		 */
		public static void updateLogDataSourceHeaderBuilder(LogBrowsingManager manager, String headerPattern, int headerCheckNumOfRecords) throws ZalmerioBuilderException {
			FileDataSource fds =null;
			DataSource lds = manager.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			MultiFilesDataSource ds = null;
			ds = lds instanceof MultiFilesDataSource ? (MultiFilesDataSource)lds : null;
			if (ds != null) {
				LinearMultiDataSourceManager mgr = ds.getDataSourceManager();
				if (mgr != null) {
					if (mgr.getDataSourceCount() > 0) {
						// The first source held by the files source manager must be a file source;
						// the cast throws otherwise.
						fds = (FileDataSource)mgr.getDataSourceAt(0);
					}
				}
				SimpleLogBrowserBuilder lbmBuilder = new SimpleLogBrowserBuilder();
				FileDSHeaderBuilder fdsHeaderBuilder = new FileDSHeaderBuilder();
				boolean useHeaderPattern = false;
				try {
					if (headerPattern == null || headerPattern.length() == 0) {
						fdsHeaderBuilder.setBuilder(null);
						fdsHeaderBuilder.setUseFileTime(false);
					} else {
						if (headerPattern.equalsIgnoreCase("[FILE_TIME_HEADER]")) {
							useHeaderPattern = true;
							fdsHeaderBuilder.setUseFileTime(true);
						} else {
							// A real header pattern needs a first file to read from; without one
							// the method returns and nothing changes.
							if (fds == null) {
								return;
							}
							useHeaderPattern = true;
							DefaultZalmerioParser parser = new DefaultZalmerioParser(headerPattern);
							parser.parse();
							ZalmerioConverter head = parser.getHead();
							// An unparsable pattern throws here; the catch below logs it and wraps
							// it again with the same message.
							if(head == null)
								throw new ZalmerioBuilderException("Invalid header pattern - " + headerPattern);
							
							LogRecordBuilder builder = new LogRecordBuilder();
							builder.setDataSource(fds);
							
							builder.setPatternParser(lbmBuilder.buildPatternsParser(new zalmerio.eye.admin.converters.ZalmerioConverter[] {head}));
							fdsHeaderBuilder.setBuilder(builder);
							// The header parser is tried on at most headerCheckNumOfRecords
							// records of the file.
							fdsHeaderBuilder.setNumberOfRecordsToCheck(headerCheckNumOfRecords);
						}
					}
					// Assumes the manager's record builder is a LogRecordBuilder. Its date-less
					// transformers are switched so dates come from the header when one is used,
					// and from the default source otherwise.
					LogRecordBuilder builder = (LogRecordBuilder)((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
					MultiPatternsParser parsers = builder.getPatternsParser();
					updateTransformers(parsers, useHeaderPattern);
				} catch (Exception e) {
					log.error("Failed to createLogDataSourceHeader", e);
					throw new ZalmerioBuilderException(e.getMessage(), e);
				}
				// The new header builder is set only after the transformers were updated, so any
				// failure above leaves the old header builder in place.
				if (ds != null) {
					ds.setHeaderBuilder(fdsHeaderBuilder);
				} 
			}
		}
		/**
		 * 
		 * @param parsers
		 * @param useHeader
		 */
		public static void updateTransformers(MultiPatternsParser parsers, boolean useHeader) {
			// A null parser set does nothing. Only top-level date-less transformers and those
			// directly inside a multi transformer are switched; deeper nesting is not visited.
			PatternsParser p = null;
			DataPatternTransformer t;
			if (parsers != null) {
				int count = parsers.getPatternsParsersCount();
				for (int i = 0; i < count; i++) {
					p = parsers.getPatternsParserAt(i);
					t = p.getTransformer();
					if (t instanceof NoDateDataTransformer) {
						if (useHeader) {
							((NoDateDataTransformer)t).setUseDateFromFileHeader();
						} else {
							((NoDateDataTransformer)t).setUseDefaultDateSource();
						}
					} else if (t instanceof MultiDataTransformer multiT) {
						DataPatternTransformer[] transformers = multiT.getTransformers();
						if (transformers != null) {
							for (int j = 0; j < transformers.length; j++) {
								if (transformers[j] instanceof NoDateDataTransformer) {
									if (useHeader) {
										((NoDateDataTransformer)transformers[j]).setUseDateFromFileHeader();
									} else {
										((NoDateDataTransformer)transformers[j]).setUseDefaultDateSource();
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * 
		 * @param fileBehavior
		 */
		public static void setFileBehaviorStatus(LogBrowsingManager manager, int fileBehavior) {
			// Ignored unless the online source is a files source; convertToFileBehavior maps the
			// display value -1 to 0 before a call.
			DataSource ds = manager.getLinearDataBuilder().getDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource) ds).getOnlineDataSource();
			}
			if (ds != null && ds instanceof MultiFilesDataSource) {
				((MultiFilesDataSource)ds).setFileBehavior(fileBehavior);
			} 
		}
		
		/**
		 * 
		 * @param index
		 * @return path of the first file of the data source at the given index, or an empty string
		 */
		public static String getFilePathByDataReferenceIndx(LogBrowsingManager manager, int index) {
			// Any exception, such as an index past the number of sources, and a source without
			// files both give an empty string rather than an error.
			String path = "";
			DataSource ds = manager.getLinearDataBuilder().getDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource) ds).getOnlineDataSource();
			}
			try {
				if (ds == null || !(ds instanceof MultiFilesDataSource)) {
					return path;
				}
				MultiFilesDataSource mds = (MultiFilesDataSource)ds;
				DataSourceWrapper dsw = mds.getDataSourceManager().getDataSourceWrapperAt(index);
				File[] files = dsw.getDataAsFiles();
				if (files != null && files.length > 0) {
					return files[0].getPath();
				}
			} catch (Exception e) {
				path = "";
			}
			return path;
		}//end method
		
		/**
		 * Get real start time of log and set it to LBM.
		 *
		 * @param manager the lbm
		 *
		 * @return the first date
		 */
		public static long checkForUpdateLogStartTime(LogBrowsingManager manager, boolean workOnCopy) {
			// Only computes a start time when none is stored, a value of 0 or less. The result, -1
			// included, is stored with the check time, so a failed lookup is retried on the next
			// call.
			if (manager == null) {
				return -1;
			}
			long startTime = manager.getFirstDate();
			if(startTime <= 0) {
				startTime = getLogStartTime(manager, workOnCopy);
				manager.setFirstDate(startTime);
				manager.setFirstDateChecked(System.currentTimeMillis());
			}
			return startTime;
		}
		
		/**
		 * Gets the log start time.
		 *
		 * @param manager the manager
		 *
		 * @return the log start time
		 */
		public static long getLogStartTime(LogBrowsingManager manager) {
			return getLogStartTime(manager, true);
		}
		
		/**
		 * Gets the log start time.
		 *
		 * @param manager the manager
		 *
		 * @return the log start time
		 */
		public static long getLogStartTime(LogBrowsingManager manager, boolean workOnCopy) {
			if (manager == null) {
				return -1;
			}
			// Assumes the manager has a default linear data builder; a missing linear source gives
			// -1.
			LinearDataSource lds = manager.getDefaultLinearDataBuilder().getLinearDataSource();
			if (lds == null) {
				return -1;
			}
			zalmerio.eye.data.Record rec;
			long date;
			RecordsMaskTableModel model; 
			List records = null;
			LogBrowsingManager tempLbm = null;
			DataReference ref = null;
			// Because && binds tighter than ||, the first test is a files source that is not an
			// interval source. Window event, proxy, combined and store sources are read as well.
			if ((lds instanceof MultiFilesDataSource) && (!(lds instanceof IntervalDataSource)) || lds instanceof WinEventDataSource || lds instanceof ProxyLinearDataSource || lds instanceof MultiLogDataSource || lds instanceof StoreDataSource) {
				tempLbm = null;
				try {
					// With workOnCopy a copied manager with its proxy turned off is read and
					// disposed in the finally block. Otherwise the manager itself is read and its
					// saved reference is restored there.
					if (workOnCopy) {
						tempLbm = (LogBrowsingManager)SiteManagment.getInstance().copyDataBrowsingManager(manager);
						if (tempLbm != null) {
							tempLbm.setUsingProxy(false);
						}
					} else {
						tempLbm = manager;
						ref = tempLbm.getDefaultLinearDataBuilder().getCurrentReference();	
					}
					if (tempLbm == null) {
						return -1;
					}
					rec = null;
					int dateIndex;
					
					// Only the first 100 entries are read; the date of the first non-null record,
					// at the mask's date column, is the start time.
					model = tempLbm.getFirstEntries(100);
					if (model == null) {
						return -1;
					}
					records = model.getRecords();
					
					Iterator iter = records.iterator();
					while (iter.hasNext()) {
						rec = (zalmerio.eye.data.Record)iter.next();
						if (rec != null) {
							dateIndex = tempLbm.getRecordMask().getDateColumnIndex(rec);
							date = rec.getDate(dateIndex);
							return date;
						}
					}
				} catch (Exception e) {
					log.error("Failed to getLogStartTime for log " + manager.getId(), e);
				} finally {
					if (tempLbm != null) {
						if (workOnCopy) {
							tempLbm.dispose();
						} else if (ref != null) {
							try {
								tempLbm.getDefaultLinearDataBuilder().goTo(ref);
							} catch (Exception e) {
								log.error("Failed to update reference in getLogStartTime for log " + manager.getId() + " and reference " + ref, e);
							}
						}
					}
				}
			} else {
				// Other sources are not read; their start time is taken as one week before now,
				// 604,800,000 ms back.
				return System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 7;//one week back
			}//end else if
			return -1;
		}//end method
		
		/**
		 * Gets the log pattern.
		 *
		 * @param elem the elem
		 *
		 * @return the log pattern
		 */
		public static String getLogPattern(Element elem) {
			// Only log and XML record builders carry patterns here; other builders, and a missing
			// RecordBuilder element, give null.
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {
				String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
				if (classKey.equals("zalmerio.eye.data.log.LogRecordBuilder") || classKey.equals("zalmerio.eye.data.xml.XMLRecordBuilder") ) {
					return getLogPatternFromParser(builderElem);
				}
			}
			return null;
		}
		
		/**
		 * Helper method to scrap the patterns.
		 *
		 * @param builderElem the builder elem
		 *
		 * @return the log pattern from parser
		 */
		public static String getLogPatternFromParser(Element builderElem) {
			// Each PatternsParser element's zalmerioPattern attribute is joined with newlines, a
			// missing attribute counting as empty. The result is null when it is empty or just
			// "{string}", so "{date}" and an empty second pattern give "{date}\n".
			if (builderElem != null) {
				Element multiPatternElem = XMLUtil.getElementByTagName(builderElem, "MultiPatternsParser");
				if (multiPatternElem == null) {
					return null;
				}
				List list = XMLUtil.getElementsByTagName(multiPatternElem, "PatternsParser");
				
				Element e;
				String zalmerioPattern;
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						buffer.append("\n");
					}
					e  = (Element)list.get(i);
					zalmerioPattern = XMLUtil.getAttribute(e, "zalmerioPattern", "");
					buffer.append(zalmerioPattern);
				}
				if (buffer.length() != 0 && !buffer.toString().equals("{string}")) {
					return buffer.toString();
				}
			}
			return null;
		}
		
		/**
		 * Gets the files list.
		 *
		 * @param elem the elem
		 *
		 * @return the files list
		 */
		public static File[] getFilesList(Element elem) {
			// Finds the file list a saved log would read without loading the manager. For an XML
			// element source the nested DataSource element is used, and only plain or zip files
			// sources produce a list.
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {
				String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
				if (classKey.equals("zalmerio.eye.data.log.LogRecordBuilder") || classKey.equals("zalmerio.eye.data.xml.XMLRecordBuilder") ) {
					Element dsElem = XMLUtil.getElementByTagName(builderElem, "DataSource");
					if (dsElem == null) {
						return null;
					}
					String ds = XMLUtil.getAttribute(dsElem, "classKey", null);
					if (ds == null) {
						return null;
					}
					if (ds.equals(MultiFilesDataSource.class.getName()) || ds.equals(ZipMultiFilesDataSource.class.getName()) || ds.equals( XMLElementDataSource.class.getName())) {
						if (ds.equals(XMLElementDataSource.class.getName())) {
							dsElem = XMLUtil.getElementByTagName(dsElem, "DataSource");
						} 
						if (dsElem == null) {
							return null;
						} 
						 ds = XMLUtil.getAttribute(dsElem, "classKey", null);
						 if (ds.equals(MultiFilesDataSource.class.getName()) || ds.equals(ZipMultiFilesDataSource.class.getName())) {
							// A new files source configured from the element lists the files; it
							// is told to update when configured and to ignore connection status.
							MultiFilesDataSource mfds = new MultiFilesDataSource();
							mfds.setOverrideDoUpdateOnInit(true);
							mfds.setIgnoreConnectionStatus(true);
							mfds.setConfiguration(dsElem);
							return mfds.getFileList();
						 }
					}
				}
			}
			return null;
		}
		
		/**
		 * Checks if is data source static.
		 *
		 * @param elem the elem
		 *
		 * @return true, if is data source static
		 */
		public static boolean isDataSourceStatic(Element elem) {
			// True only when the saved files source has no dynamic name expression. A missing
			// LogDynamicType counts as 0, and types 0 and 2 are dynamic, so one such expression
			// gives false. With no NameExpression elements the source counts as static.
			Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
			if (builderElem != null) {
				String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
				if (classKey.equals("zalmerio.eye.data.log.LogRecordBuilder") || classKey.equals("zalmerio.eye.data.xml.XMLRecordBuilder") ) {
					Element dsElem = XMLUtil.getElementByTagName(builderElem, "DataSource");
					if (dsElem == null) {
						return false;
					}
					String ds = XMLUtil.getAttribute(dsElem, "classKey", null);
					if (ds.equals(MultiFilesDataSource.class.getName()) || ds.equals(ZipMultiFilesDataSource.class.getName()) || ds.equals( XMLElementDataSource.class.getName())) {
						if (ds.equals(XMLElementDataSource.class.getName())) {
							dsElem = XMLUtil.getElementByTagName(builderElem, "DataSource");
						} 
						if (dsElem == null) {
							return false;
						}
						ds = XMLUtil.getAttribute(dsElem, "classKey", null);
						if (!ds.equals(MultiFilesDataSource.class.getName()) && !ds.equals(ZipMultiFilesDataSource.class.getName())) {
							return false;
						}
						List nodeList = XMLUtil.getElementsByTagName(dsElem, "NameExpression");
						
						Element nexpElem = null;
						boolean isDynamic = true;
						for (int i = 0; i < nodeList.size(); i++) {
							nexpElem = (Element)nodeList.get(i);
							
							int dynamicType;
					    	String dynamicTypeStr = nexpElem.getAttribute("LogDynamicType");
					    	if (dynamicTypeStr != null && dynamicTypeStr.length() > 0) {
					    		// A non-numeric LogDynamicType makes parseInt throw out of this
					    		// method.
					    		dynamicType = Integer.parseInt(dynamicTypeStr);
					    	} else {
					    		dynamicType = 0;
					    	}
					    	isDynamic = (dynamicType == 0) || (dynamicType == 2);
					    	if (isDynamic) {
					    		return false;
					    	}
						}
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Return multi patterns parser for given LogBrowsingManager.
		 */
		public static MultiPatternsParser getPatternsParser(LogBrowsingManager manager) {
			// Null when getLogRecordBuilder finds no log record builder.
			LogRecordBuilder builder = getLogRecordBuilder(manager);
			if (builder != null) {
				return builder.getPatternsParser();
			}
			return null;
		}
		
		public static Element getBrowserElem(String lbmId) {
			// The log's XML file path comes from site management by log id.
			String file = SiteManagment.getInstance().getLogBrowserManagerFile(lbmId);
			return getBrowserElem(new File(file));
		}
		
		/**
		 * Parses the file, runs the configured data upgrade model on the root when it reports an
		 * update is due, and returns the first DataBrowsingManager element. Parse and upgrade
		 * failures are logged and give null. The stream is closed in the finally block either way.
		 */
		public static Element getBrowserElem(File file) {
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(file);
				Document doc = XMLUtil.parseXML(fi);
				if (doc != null) {
					// The document's first child is taken as the root element; the upgrade works
					// on that element in place.
					Element e = (Element)doc.getFirstChild();
					DataUpgradeModel upgradeModel = Configuration.getInstance().getDataUpgradeModel();
					boolean needUpgrade = upgradeModel != null && upgradeModel.checkForUpdate(e);
					if (needUpgrade) {
						upgradeModel.doUpdate(e, file.getAbsolutePath());
					}
					return XMLUtil.getFirstElementByTagName(e, "DataBrowsingManager");
				}
			} catch (Exception e) {
				String message = "Failed to get data browser from file " + (file == null ? "null" : file.getName());
				log.error(message, e);
			} finally {
				try {
					if (fi != null) {
						fi.close();
					}
				} catch (Exception e) {
					log.error("Failed to close stream for " + file, e);
				}
			}
			return null;
		}
		
		public static String getScannerRoot(String lbmId) {
			String file = SiteManagment.getInstance().getLogBrowserManagerFile(lbmId);
			Element elem = getBrowserElem(new File(file));
			if (elem != null) {
				// Per the DOM standard getAttribute returns an empty string, not null, when the
				// attribute is absent; null here means the file could not be read.
				return elem.getAttribute("scannerRoot");
			}
			return null;
		}
		
		public static String getLogDirectory(Element elem) {
			if (elem != null) {
				// The directory attribute of the first NameExpression under the first DataSource
				// element, or null when either element is missing.
				Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
				if (dsElem != null) {
					Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
					if (neElem != null) {
						return XMLUtil.getAttribute(neElem, "dir", null);
					}
				}
			}
			return null;
		}
		
		/**
		 * Removes log index and starts indexer to rebuild it.
		 */
		public static void reindexLog(UserContext userContext, String logId) {
			// Every step is audited as the system user. A failed index removal is audited and
			// stops the method. After removal the index is rebuilt only for a member of type Log
			// with indexing on; a failed member lookup also stops the method.
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "index", "SEARCH_ENGINE", "Started recreating index of log " + logId));
			IndexAdapter indexer;
			indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			boolean removed = indexer.removeIndex(new IndexedObject(logId));
			if (removed == false) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "index", "SEARCH_ENGINE", "Failed to remove index of log " + logId + " during recreate"));
			} else {
				try {
					ModuleMember mm = SiteManagment.getInstance().getModuleMember(logId);
					if (!mm.getType().equals("Log") || !mm.isUseIndexing()) {
						return;
					}
				} catch (Exception e) {
					return;
				}
				// The data generator runs synchronously for this single log id with the given user
				// context; the finish event is written only after it returns.
				LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(false, false, true);
				LogsDataGenerator dataGenerator = new LogsDataGenerator(query);
				dataGenerator.setUserContext(userContext);
				dataGenerator.init();
				String [] lbmIds = new String [1];
				lbmIds[0] = logId;
				dataGenerator.setLbmIds(lbmIds);
				dataGenerator.run();
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "index", "SEARCH_ENGINE", "Finished recreating index of log " + logId));
			}
		}
		
		/**
		 * Should reindex
		 */
		public static boolean shouldReindex(LogAdminHelperQuery query) throws Exception {
			// Decides whether an edited log needs its index rebuilt by comparing it with its saved
			// version. Merge logs and logs without a saved version never do. The saved copy is
			// disposed in the finally block on every path.
			LogBrowsingManager lbm = query.getLbm();
			LogBrowsingManager oldLbm = null;
			try {
				if (lbm.getType() != null && lbm.getType().equals("MergeLog")) {
					return false;
				}
				oldLbm = (lbm.getId() != null && lbm.getId().length() != 0) ? SiteManagment.getInstance().getLogBrowserManager(lbm.getId(), false, false, false) : null;
				if (oldLbm == null) {
					return false;
				}
				// The size limit defaults to 2 GiB (2,147,483,648 bytes). An index larger than the
				// limit is never rebuilt, a limit of 0 disables rebuilding, and a negative limit
				// skips the size check.
				long removeIndexMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.removeIndexMaxSize", 2L * 1024 * 1024 * 1024);
				if (removeIndexMaxSize > 0) {
					IndexInformation info = DefaultIndexingHelper.getIndexInformation(lbm.getId());
					if (info != null) {
						long size = info.getIndexSize();
						if (size > removeIndexMaxSize) {
							return false;
						}
					}
				} else if (removeIndexMaxSize == 0) {
					return false;
				}
				// Each check runs only when the query enables it, in this order: mask, sort by
				// last update, indexed columns, unparsed records, header. The first change found
				// returns true.
				if (query.isHandleRecordMask()) {
					boolean maskChanged = isMaskChanged(lbm, oldLbm);
					if (maskChanged) {
						return true;
					}
				}
				if (query.isHandleSortByLastUpdate()) {
					boolean sortByLastUpdateChanged = isSortByLastUpdateChanged(lbm, oldLbm);
					if (sortByLastUpdateChanged) {
						return true;
					}
				}
				if (query.isHandleIndexedColumnsChanged()) {
					boolean indexedColumnsChanged = query.isIndexedColumnsChanged();
					if (indexedColumnsChanged) {
						return true;
					}
				}
				if (query.isHandleIgnoreUnparsedRecords()) {
					boolean ignoreUnparsedRecordsChanged = isIgnoreUnparsedRecordsChanged(lbm, oldLbm);
					if (ignoreUnparsedRecordsChanged) {
						return true;
					}
				}
				if (!query.isHandleHeader()) {
					return false;
				} else {
					boolean headerChanged = isHeaderChanged(lbm, oldLbm);
					if (headerChanged) {
						return true;
					}
				}
			} finally {
				if (oldLbm != null) {
					oldLbm.dispose();
				}
			}
			return false;
		}
		
		/**
		 * Checks if the log structure has been changed.
		 */
		public static boolean isMaskChanged(LogBrowsingManager lbm, LogBrowsingManager oldLbm) {
			// A change in column count, or a different type string at any position, counts as a
			// mask change. For example, [date, string] against [date, number] is changed at index
			// 1.
			boolean maskChanged = false;
			
			RecordMask mask = lbm.getRecordMask();
			RecordMask oldMask = oldLbm.getRecordMask();
			
			if (mask.getCulomnsNumber() == oldMask.getCulomnsNumber()) {
				String type = null;
				String oldType = null;
				
				for (int i = 0; i < mask.getCulomnsNumber(); i ++) {
					type = mask.getMaskColumn(i).getType();
					oldType = oldMask.getMaskColumn(i).getType();
					
					if ( ! type.equals(oldType)) {
						maskChanged = true;
						break;
					}
				}
			} else {
				maskChanged = true;
			}
			
			return maskChanged;
		}
		
		/**
		 * Checks if the SortByLastUpdate setting changed.
		 */
		private static boolean isSortByLastUpdateChanged(LogBrowsingManager lbm, LogBrowsingManager oldLbm) {
			// The source type of the new version decides the comparison. Database sources never
			// report a change, and XML element sources use the XML helper's setting.
			if (lbm.getLinearDataBuilder() != null && lbm.getLinearDataBuilder().getDataSource() != null) {
				DataSource ds = lbm.getLinearDataBuilder().getDataSource();
				if (ds instanceof MultiLogDataSource) {
					ds = ((MultiLogDataSource)ds).getOnlineDataSource();
				}
				if (ds instanceof OnlineDBDataSource) {
					return false;
				}
				if (ds instanceof XMLElementDataSource) {
					return XMLLogAdminHelper.isSortByLastUpdate(lbm) != XMLLogAdminHelper.isSortByLastUpdate(oldLbm);
				} 
				else {
					return isSortByLastUpdate(lbm) != isSortByLastUpdate(oldLbm);
				}
			}
			return false;
		}
		
		/**
		 * Checks if the IgnoreUnparsedRecords setting changed.
		 */
		private static boolean isIgnoreUnparsedRecordsChanged(LogBrowsingManager lbm, LogBrowsingManager oldLbm) {
			return isIgnoreUnparsedRecords(lbm) != isIgnoreUnparsedRecords(oldLbm);
		}
		
		 /**
		 * Checks if the file header pattern changed.
		 */
		private static boolean isHeaderChanged(LogBrowsingManager lbm, LogBrowsingManager oldLbm) {
			 boolean headerChanged = false;
			 LinearDataSource linearDS, oldLinearDS;
			 // A missing manager or linear data builder on either side counts as no change.
			 if (lbm == null || lbm.getLinearDataBuilder() == null || oldLbm == null || oldLbm.getLinearDataBuilder() == null) {
				 return false;
			 }
			 linearDS =  lbm.getLinearDataBuilder().getLinearDataSource();
			 oldLinearDS =  oldLbm.getLinearDataBuilder().getLinearDataSource();
			 FileDSHeaderBuilder dsHeaderBuilder = null;
			 if (linearDS instanceof MultiFilesDataSource) {
				  dsHeaderBuilder = getHeaderBuilder(lbm);
			 } else if (linearDS instanceof XMLElementDataSource) {
				 dsHeaderBuilder = XMLLogAdminHelper.getHeaderBuilder(lbm);
			 }
			 String headerPattern = null;
			 // The header is turned into comparable text: file-time headers become
			 // "[FILE_TIME_HEADER]", a header with a builder becomes its pattern text, and no
			 // header becomes null.
			 if (dsHeaderBuilder != null) {
				 if (!dsHeaderBuilder.isUseFileTime()) {
					if(dsHeaderBuilder.getBuilder() != null) {
						headerPattern = getLogRecordBuilderPattern(dsHeaderBuilder.getBuilder());
					}
				 } else {
					 headerPattern = "[FILE_TIME_HEADER]";
				 }
			 }
			 FileDSHeaderBuilder oldDsHeaderBuilder = null;
			 if (oldLinearDS instanceof MultiFilesDataSource) {
				 oldDsHeaderBuilder = getHeaderBuilder(oldLbm);
			 } else if (oldLinearDS instanceof XMLElementDataSource) {
				 oldDsHeaderBuilder = XMLLogAdminHelper.getHeaderBuilder(oldLbm);
			 }
			 String oldHeaderPattern = null;
			 if (oldDsHeaderBuilder != null) {
				 if (!oldDsHeaderBuilder.isUseFileTime()) {
					if(oldDsHeaderBuilder.getBuilder() != null) {
						oldHeaderPattern = getLogRecordBuilderPattern(oldDsHeaderBuilder.getBuilder());
					}
				 } else {
					 oldHeaderPattern = "[FILE_TIME_HEADER]";
				 }
			 }
			 // Two nulls mean unchanged; one null, or two different texts, mean changed.
			 if (headerPattern != oldHeaderPattern && (headerPattern == null || !headerPattern.equals(oldHeaderPattern))) {
				 return true;
			 }
			 return headerChanged;
		}
		
		 public static Element getDataSourceElement(Element browserElement) {
			// Follows DataBuilder, RecordsBuilder, RecordBuilder and DataSource, taking the first
			// matching element at each level, and returns null when any level is missing.
			Element dataBuilderElement = XMLUtil.getFirstElementByTagName(browserElement, "DataBuilder");
			Element recordsBuilderElement;
			Element recordBuilderElement;
			Element dataSourceElement;
			
			if (dataBuilderElement != null) {
				recordsBuilderElement = XMLUtil.getFirstElementByTagName(dataBuilderElement, "RecordsBuilder");
				if (recordsBuilderElement != null) {
					recordBuilderElement = XMLUtil.getFirstElementByTagName(recordsBuilderElement, "RecordBuilder");
					if (recordBuilderElement != null) {
						dataSourceElement = XMLUtil.getFirstElementByTagName(recordBuilderElement, "DataSource");
						if (dataSourceElement != null) {
							return dataSourceElement;
						}
					}
				}
			}
			
			return null;
		}
		
		public static boolean useHeaderBuilder(LogBrowsingManager lbm) {
			// True only when the online source is a files source with a header builder set.
			DataSource lds = lbm.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getOnlineDataSource();
			}
			if (lds instanceof MultiFilesDataSource) {
				MultiFilesDataSource mfds = (MultiFilesDataSource)lds;
				FileDSHeaderBuilder headerBuilder = mfds.getHeaderBuilder();
				return headerBuilder != null;
			}
			return false;
		}//end method
		
		/**
		 * update the display date zalmerio pattern keeping only the pattern (needed for java patterns)
		 * @param zalmerioPattern zalmerio pattern containing display date pattern
		 * @return updated zalmerio pattern
		 */
		public static String updateZalmerioFormatWithDisplayDatePattern(String zalmerioPattern) {
			//check if the borrowed pattern (needed for java patterns) contains display date pattern. If it contains then remove the date display from the zalmerio pattern f_date_NUM(from date;display date)
			return zalmerioPattern.replaceFirst("(\\{date[^,]*,)([^;]*;)([^,\\}]+)", "$1$3");
		}
		
		/**
		 * get the data pattern from full zalmerio pattern (for example f_date_NUM(%Y%m%d T %H%i%S;)returns %Y%m%d T %H%i%S)
		 * @param zalmerioPattern zalmerio pattern which must start with date 
		 * @return data pattern string
		 */
		public static String getDatePatternFromZalmerioPattern(String zalmerioPattern) {
			//check if the borrowed pattern (needed for java patterns) contains data pattern. For example: f_date_NUM(%Y%m%d T %H%i%S;), returns %Y%m%d T %H%i%S
			Pattern p = Pattern.compile("\\{date[^,]*,([^;]*);[^,\\}]+");
			// The date group must have a comma, then the date pattern, a semicolon and at least
			// one more character. "{date:Time,yyyy-MM-dd;dd/MM}" gives "yyyy-MM-dd", while a
			// pattern without the semicolon part gives null.
			Matcher m = p.matcher(zalmerioPattern);
			if (m.find()) {
				return m.group(1);
			}
			return null;
		}
		
		/**
		 * generates log id
		 * 
		 * @param name - name of log
		 * @return
		 */
		public static String generateLogId(String name){
			// Pauses about a millisecond before reading the clock, so back-to-back calls tend to
			// get different timestamps; an interrupt is ignored.
			try{
				Thread.sleep(1);
			}catch(Exception e){}
			
			String result = String.valueOf((System.currentTimeMillis()));
			if(name != null && name.trim().length() > 0){
				//replace spaces and unwanted symbols with _
				name = name.replaceAll("\\W+", "_");
				if(name.length() > maxNameLength){
					name = name.substring(0, maxNameLength);
				}
				result = name + "_" + result;
			}//end if
			
			return result;
		}//end method
		
		/**
		 * test if log is storage
		 * 
		 * @param lbm
		 * @return
		 */
		public static boolean isStorageLbm(LogBrowsingManager lbm){
			// Identifies storage logs by the "_STORAGE" suffix of their id; a null manager or id
			// gives false.
			String lbmId = lbm != null ? lbm.getId() : null;
			return lbmId != null && lbmId.endsWith("_STORAGE");
		}//end method

		public static String getStoreDataSourceLastCommitId(LogBrowsingManager lbm) {
			// For a combined source the store part is taken; a source that is itself a store
			// source is used directly.
			DataSource lds = lbm.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource)lds).getStoreDataSource();
			}
			// Runs only when the store part is itself a multi-log source; its store part is then
			// used.
			if (lds instanceof MultiLogDataSource multiLds) {
				lds = multiLds.getStoreDataSource();
			}
			// The id of the last commit seen by the store's reader, in decimal text, or null when
			// there is no store source, data manager or commit.
			if (lds instanceof StoreDataSource) {
				LogDataManager logDataManager = ((StoreDataSource) lds).getLogDataManager();
				if (logDataManager != null) {
					DataCommit lastCommit = logDataManager.getReader().getDataCommit();
					if (lastCommit != null) {
						return String.valueOf(lastCommit.getCommitId());
					}
				}
			}
			return null;
		}
		
		/**
		 * Collects the column indexes of store transformers, in parser order. They are read from
		 * top-level transformers, from those directly inside a multi transformer, and from the
		 * first store transformer of a multi transformer nested one level deeper. Repeated indexes
		 * are kept.
		 */
		public static int[] getExpressionDataTransformersColumns(LogBrowsingManager manager) {
			List<Integer> list = new ArrayList<>();
			LinearDataBuilder linearDataBuilder = manager.getDefaultLinearDataBuilder();
			LinearRecordBuilder linearRecordBuilder;
			if (linearDataBuilder instanceof DefaultLinearDataBuilder) {
				linearRecordBuilder = ((DefaultLinearDataBuilder)linearDataBuilder).getLinearRecordsBuilder().getLinearRecordBuilder();
				if (linearRecordBuilder instanceof LogRecordBuilder builder) {
					MultiPatternsParser parsers = builder.getPatternsParser();
					if (parsers != null) {
						int count = parsers.getPatternsParsersCount();
						for (int i = 0; i < count; i++) {
							DataPatternTransformer transformer = parsers.getPatternsParserAt(i).getTransformer();
							if (transformer instanceof StoreDataTransformer storeDataTransformer) {
								int[] indexes =	storeDataTransformer.getStoreColumnsIndexes();
								for (int index : indexes) {
									list.add(Integer.valueOf(index));
								}
							} else if (transformer instanceof MultiDataTransformer multiT) {
								DataPatternTransformer[] transformers = multiT.getTransformers();
								if (transformers != null) {
									for (int j = 0; j < transformers.length; j++) {
										if (transformers[j] instanceof StoreDataTransformer || transformers[j] instanceof MultiDataTransformer) {
											StoreDataTransformer storeTransformer = null;
											if (transformers[j] instanceof StoreDataTransformer) {
												storeTransformer = (StoreDataTransformer)transformers[j];
											} else if (transformers[j] instanceof MultiDataTransformer) {
												DataPatternTransformer[] innerTransformers = ((MultiDataTransformer)transformers[j]).getTransformers();
												if (innerTransformers != null && innerTransformers.length > 0) {
													for (int k = 0; k < innerTransformers.length; k++) {
														if (innerTransformers[k] instanceof StoreDataTransformer) {
															storeTransformer = (StoreDataTransformer)innerTransformers[k];
															break;
														}
													}
												}
												if (storeTransformer == null) {
													continue;
												}
											}
											if (storeTransformer != null) {
												int[] indexes =	storeTransformer.getStoreColumnsIndexes();
												for (int index : indexes) {
													list.add(Integer.valueOf(index));
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Null, not an empty array, is returned when no store columns were found.
			int[] cols = null;
			if (list.size() > 0) {
				cols = new int[list.size()];
				for (int i = 0; i < list.size(); i++) {
					cols[i] = list.get(i).intValue();
				}
			}
			return cols;
		}
}//end class
