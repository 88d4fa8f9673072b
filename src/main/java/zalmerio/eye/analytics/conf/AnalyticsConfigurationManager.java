/*
 * Loads analyzer settings from disk into a lazily built singleton: each subdirectory of the
 * analyzers directory yields one AnalyzerConfiguration keyed by its directory name, and
 * analyzersMappings.xml yields a list of AnalyzerMapping entries. The two lookup methods first ask
 * fileWatcher whether the analytics directory changed and, if so, rerun init to reload both. To
 * find what can run on a log, each mapping's fields are matched against the log's RecordMask
 * columns by getAnalyzerFieldsMapping and isFieldExists. Every mapping whose required fields all
 * match becomes an AnalyzerConfigurationQuery.
 */
package zalmerio.eye.analytics.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class AnalyticsConfigurationManager
{
	protected Logger log = Logger.getLogger(AnalyticsConfigurationManager.class);
	
	public static final String ANALYTICS_ROOT_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "conf/analytics/";
	public static final String ANALYZERS_ROOT_DIRECTORY = ANALYTICS_ROOT_DIRECTORY + "analyzers/";
	public static final String ANALYZER_CONF_FILE_NAME = "analyzer.xml";
	public static final String ANALYZERS_MAPPINGS_PATH = ANALYTICS_ROOT_DIRECTORY + "analyzersMappings.xml";
	
	public static final String ANALYZER_TAG = "Analyzer";
	public static final String ANALYZERS_MAPPINGS_TAG = "AnalyzersMappings";
	public static final String ANALYZER_MAPPING_TAG = "AnalyzerMapping";
	
	/**
	 * Created once by getInstance; the constructor is private, so getInstance is the only way to
	 * obtain the manager.
	 */
	private static AnalyticsConfigurationManager instance = null;
	
	/**
	 * Keyed by analyzer directory name; get returns null for a key with no loaded configuration.
	 */
	private HashMap analyzerConfigurations = new HashMap();
	
	/**
	 * AnalyzerMapping entries in the order their elements appear in the mappings file.
	 */
	private List analyzerMappings = new ArrayList();
	
	private FileWatcher fileWatcher = new FileWatcher(ANALYTICS_ROOT_DIRECTORY);
	
	private AnalyticsConfigurationManager()
	{
		init();
	}
	
	protected void init()
	{
		loadAnalyzersConfigurations();
		loadAnalyzersMappings();
	}
	
	/**
	 * Synchronized so that two first callers cannot each build an instance; the first call
	 * performs all file loading through the constructor's init.
	 */
	public synchronized static AnalyticsConfigurationManager getInstance()
	{
		if(instance == null)
		{
			instance = new AnalyticsConfigurationManager();
		}
		return instance;
	}
	
	/**
	 * A missing root directory, or a null result from list(), loads nothing. Non-directory entries
	 * are skipped, and a null configuration is not stored.
	 */
	public void loadAnalyzersConfigurations()
	{
		File analyzersRootDirectory = new File(ANALYZERS_ROOT_DIRECTORY);
		if(analyzersRootDirectory.exists())
		{
			String[] files = analyzersRootDirectory.list();
			File f = null;
			AnalyzerConfiguration configuration = null;
			String analyzerRootDirectory = null;
			
			if(files != null)
			{
				for(int i=0; i<files.length; i++)
				{
					analyzerRootDirectory = ANALYZERS_ROOT_DIRECTORY + files[i];
					f = new File(analyzerRootDirectory);
					
					if (f.isDirectory())
					{
						configuration = loadAnalyzersConfiguration(f);
						if(configuration != null)
							analyzerConfigurations.put(configuration.getAnalyzerKey(), configuration);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when analyzer.xml is absent, cannot be parsed into a document, or has no
	 * Analyzer element. Exceptions are logged rather than thrown, and the logged key is empty
	 * unless the failure came after the key was set.
	 */
	public AnalyzerConfiguration loadAnalyzersConfiguration(File analyzerRootDirectory)
	{
		AnalyzerConfiguration configuration = null;
		String analyzerConfFilePath = analyzerRootDirectory.getPath() + "/" + ANALYZER_CONF_FILE_NAME;
		File analyzerConfFile = new File(analyzerConfFilePath);
		if (analyzerConfFile.getAbsoluteFile().exists())
		{
			try
			{
				Document doc = XMLUtil.parseXML(analyzerConfFilePath);
				if (doc != null)
				{
					NodeList nl = doc.getElementsByTagName(ANALYZER_TAG);
					if (nl != null && nl.getLength() > 0)
					{
						Element analyzerElement = (Element)nl.item(0);
						Object obj = null;
						// With a classKey attribute, the object Configurator builds is cast to
						// AnalyzerConfiguration; without one, a plain AnalyzerConfiguration is
						// used.
						if(analyzerElement.hasAttribute("classKey"))
							obj = Configurator.createInstance(analyzerElement);
						
						if (obj != null)
							configuration = (AnalyzerConfiguration)obj;
						else //don't have class , create default
							configuration = new AnalyzerConfiguration();
						
						// The key always comes from the directory name, e.g. directory "paths"
						// gives key "paths", not from anything in the XML.
						configuration.setAnalyzerKey(analyzerRootDirectory.getName());
						configuration.setConfiguration(analyzerElement);
					}
				}
			}
			catch(Exception e)
			{
				String analyzerKey = (configuration != null)? configuration.getAnalyzerKey() : "";
				log.error("Failed to load configuration of analyzer " + analyzerKey, e);
			}
		}
		
		return configuration;
	}
	
	/**
	 * Returns null for an unknown key.
	 */
	public AnalyzerConfiguration getAnalyzerConfiguration(AnalyzerConfigurationQuery query)
	{
		if (fileWatcher.isFileChanged(true))
			init();
		
		String analyzerKey = query.getAnalyzerKey();
		
		return (AnalyzerConfiguration)analyzerConfigurations.get(analyzerKey);
	}
	
	/**
	 * The current list is cleared and filled again, so a reload replaces the earlier entries.
	 */
	public void loadAnalyzersMappings()
	{
		analyzerMappings.clear();
		try 
		{
			Document doc = XMLUtil.parseXML(ANALYZERS_MAPPINGS_PATH);
			if (doc != null)
			{
				NodeList nl = doc.getElementsByTagName(ANALYZERS_MAPPINGS_TAG);
				if (nl != null && nl.getLength() > 0)
				{
					Element analyzersMappingsElement = (Element)nl.item(0);
					List analyzerMappingElements = XMLUtil.getChildsElementsByTagName(analyzersMappingsElement, ANALYZER_MAPPING_TAG);
					if (analyzerMappingElements != null && analyzerMappingElements.size() > 0)
					{
						Element analyzerMappingElement = null;
						AnalyzerMapping analyzerMapping = null;
						
						for (int i=0; i<analyzerMappingElements.size(); i++)
						{
							analyzerMappingElement = (Element)analyzerMappingElements.get(i);
							analyzerMapping = new AnalyzerMapping();
							analyzerMapping.setConfiguration(analyzerMappingElement);
							analyzerMappings.add(analyzerMapping);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to load analyzers mappings", e);
		}
	}
	
	/**
	 * Null logIds gives an empty list. A log that fails is logged and skipped so that the
	 * remaining logs are still processed, and a mapping satisfied by two logs adds two queries.
	 * Each id is cast to String.
	 */
	public List getAnalyzerConfigurationQueries(List logIds)
	{
		if (fileWatcher.isFileChanged(true))
			init();
		
		List analyzerConfigurationQueries = new ArrayList();
		
		if(logIds != null)
		{
			String logId = null;
			LogBrowsingManager lbm = null;

			for(int i=0; i<logIds.size(); i++)
			{
				logId = (String)logIds.get(i);
				
				try
				{
					lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
					updateAnalyzerConfigurationQueries(analyzerConfigurationQueries, lbm);
				}
				catch(Exception e)
				{
					log.error("Failed to get analyzer keys for log " + logId, e);
				}
				finally
				{
					// The finally block runs dispose even when building queries threw.
					if(lbm != null)
						lbm.dispose();
				}
				
			}
		}
		
		return analyzerConfigurationQueries;
	}
	
	/**
	 * Appends one query per mapping whose fields the log's RecordMask satisfies, carrying the
	 * analyzer key, the field mapping and the mask's date column index.
	 */
	protected void updateAnalyzerConfigurationQueries(List analyzerConfigurationQueries, LogBrowsingManager lbm)
	{
		RecordMask recordMask = lbm.getRecordMask();
		AnalyzerMapping analyzerMapping = null;
		List analyzerFileds = null;
		AnalyzerFieldsMapping fieldsMapping = null;
		AnalyzerConfigurationQuery query = null;
		 
		
		for(int i=0; i<analyzerMappings.size(); i++)
		{
			analyzerMapping = (AnalyzerMapping)analyzerMappings.get(i);
			analyzerFileds = analyzerMapping.getAnalyzerFields();
			fieldsMapping = getAnalyzerFieldsMapping(analyzerFileds, recordMask);
			
			if (fieldsMapping.isAnalyzerMappingSatisfied())
			{
				query = new AnalyzerConfigurationQuery();
				query.setAnalyzerKey(analyzerMapping.getAnalyzerKey());
				query.setAnalyzerFieldsMapping(fieldsMapping);
				query.setDateColumnIndex(recordMask.getDateColumnIndex());
				
				analyzerConfigurationQueries.add(query);
			}
			else if (log.isDebugEnabled())
			{
				StringBuffer buffer = new StringBuffer();
				AnalyzerField missingRequiredField = null;
				
				for(int j=0; j<fieldsMapping.getMissingRequiredFields().size(); j++)
				{
					missingRequiredField = (AnalyzerField)fieldsMapping.getMissingRequiredFields().get(j);
					if (j > 0)
						buffer.append(", ");
					
					buffer.append(missingRequiredField.getKey());
				}
				
				log.debug("log " + lbm.getId() + " is missing the following required fields, and therefor cannot run the " + analyzerMapping.getAnalyzerKey() + " analysis: " + buffer.toString());
			}
		}
	}
	
	/**
	 * Works on a sorted copy so the mapping's own list keeps its order. Ratio fields match only
	 * fields already recorded in fieldsMapping, so the sort order decides what they can see. The
	 * result is satisfied only when no field was marked missing, so an empty list is satisfied.
	 */
	protected AnalyzerFieldsMapping getAnalyzerFieldsMapping(List analyzerFields, RecordMask recordMask)
	{
		AnalyzerFieldsMapping fieldsMapping = new AnalyzerFieldsMapping();
		AnalyzerField analyzerField = null;
		boolean missingField = false;
		
		analyzerFields = new ArrayList(analyzerFields);
		
		Collections.sort(analyzerFields, AnalyzerField.analyzerFieldComp);
		
		for(int i=0; i<analyzerFields.size(); i++)
		{
			analyzerField = (AnalyzerField)analyzerFields.get(i);
			analyzerField = (AnalyzerField)analyzerField.clone(); // clone object for save field dimensions mapping
			
			AnalyzerFieldsMapping dimensionFieldsMapping = null;
			
			AnalyzerField[] fieldDimensions = analyzerField.getFieldDimensions();
			boolean hasFieldDimensions = (fieldDimensions != null) && (fieldDimensions.length > 0);
			
			// Dimensions are matched recursively into their own mapping; if they are unsatisfied,
			// the field counts as missing even when it is not required, and its columns are not
			// checked.
			if (hasFieldDimensions)
			{
				List fields = new ArrayList();
				for(int j=0; j<fieldDimensions.length; j++)
				{
					fields.add(fieldDimensions[j]);
				}
				
				dimensionFieldsMapping = getAnalyzerFieldsMapping(fields, recordMask);
				
				if (!dimensionFieldsMapping.isAnalyzerMappingSatisfied())
				{
					missingField = true;
					fieldsMapping.addMissingRequiredFields(analyzerField);
					continue;
				}
			}
			
			// A ratio field is never marked missing here; isFieldExists's result is ignored.
			if (analyzerField instanceof RatioAnalyzerField)
			{
				isFieldExists(fieldsMapping, analyzerField, null, recordMask, dimensionFieldsMapping);
			}
			else
			{
				List fieldColumns = analyzerField.getColumns();
				Column column = null;
				boolean tmp = false;
				boolean fieldExists = false;
				
				// There is no break: every column is tried, so each matching mask column is
				// recorded.
				for(int j=0; j<fieldColumns.size(); j++)
				{
					column = (Column)fieldColumns.get(j);
					tmp = isFieldExists(fieldsMapping, analyzerField, column, recordMask, dimensionFieldsMapping);
					if(tmp)
						fieldExists = true;
				}
				
				if(!fieldExists && analyzerField.isRequired())
				{
					missingField = true;
					fieldsMapping.addMissingRequiredFields(analyzerField);
				}
			}
		}
		
		if (!missingField)
			fieldsMapping.setAnalyzerMappingSatisfied(true);
		
		return fieldsMapping;
	}
	
	protected boolean isFieldExists(AnalyzerFieldsMapping fieldsMapping, AnalyzerField analyzerField, Column column, RecordMask recordMask)
	{
		return isFieldExists(fieldsMapping, analyzerField, column, recordMask, null);
	}
	
	/**
	 * A null fieldsMapping only tests whether the field exists. Column is read only in the last
	 * branch, so it may be null for date or ratio fields.
	 */
	protected boolean isFieldExists(AnalyzerFieldsMapping fieldsMapping, AnalyzerField analyzerField, Column column, RecordMask recordMask, 
			AnalyzerFieldsMapping dimensionFieldsMapping)
	{
		boolean fieldExists = false;
		// The date field exists only when the mask has a date column, which is marked by a value
		// other than -1.
		if (analyzerField.getKey().equals("date"))
		{
			int dateIndex = recordMask.getDateColumnIndex();
			if (dateIndex != -1)
			{
				fieldExists = true;
				if (fieldsMapping != null)
					fieldsMapping.addAnalyzerFieldMapping(analyzerField, dateIndex, "date", fieldsMapping, dimensionFieldsMapping);
			}
		}
		else if (analyzerField instanceof RatioAnalyzerField)
		{
			// The ratio field is recorded with index -1 only when both its nominator and
			// denominator ids already map to non-empty lists; fieldExists stays false in this
			// branch.
			if (fieldsMapping != null)
			{
				HashMap map = fieldsMapping.getAnalyzerFieldsMapping();
				
				if ((map != null) && (!map.isEmpty()))
				{
					RatioAnalyzerField ratioField = (RatioAnalyzerField)analyzerField;
					String nominatorFieldId = ratioField.getNominatorFieldId();
					String denominatorFieldId = ratioField.getDenominatorFieldId();
					
					List nominatorFieldsList = (List)map.get(nominatorFieldId);
					List denominatorFieldsList = (List)map.get(denominatorFieldId);
					
					if ((nominatorFieldsList != null) && (!nominatorFieldsList.isEmpty()) && (denominatorFieldsList != null) && (!denominatorFieldsList.isEmpty()))
					{
						fieldsMapping.addAnalyzerFieldMapping(analyzerField, -1, analyzerField.getKey(), fieldsMapping, dimensionFieldsMapping);
					}
				}
			}
		}
		else
		{
			// Every mask column is compared; e.g. a "name" column with value "URL" that is not
			// case sensitive matches a mask column "Url" at index 1, and the mapping keeps the
			// original name "Url".
			boolean caseSensitive = column.isCaseSensitive();
			
			String columnValue = caseSensitive ? column.getValue() : column.getValue().toLowerCase();
			MaskColumn[] maskColumns = recordMask.getMaskColumns();
			MaskColumn maskColumn = null;
			
			for(int i=0; i<maskColumns.length; i++)
			{
				maskColumn = maskColumns[i];
				String maskColumnName = caseSensitive ? maskColumn.getName() : maskColumn.getName().toLowerCase();
				
				if (column.getKey().equals("type") && columnValue.equals(maskColumn.getType()))
				{
					fieldExists = true;
					if (fieldsMapping != null)
						fieldsMapping.addAnalyzerFieldMapping(analyzerField, i, maskColumn.getName(), fieldsMapping, dimensionFieldsMapping);
				}
				else if (column.getKey().equals("name") && columnValue.equals(maskColumnName))
				{
					fieldExists = true;
					if (fieldsMapping != null)
						fieldsMapping.addAnalyzerFieldMapping(analyzerField, i, maskColumn.getName(), fieldsMapping, dimensionFieldsMapping);
				}
			}
		}
		
		return fieldExists;
	}
	
	/**
	 * Returns true as soon as one mapping is satisfied for this log, and false when there are no
	 * mappings or none is satisfied.
	 */
	public boolean canRunAnalytics(LogBrowsingManager lbm)
	{
		boolean canRunAnalytics = false;
		
		RecordMask recordMask = lbm.getRecordMask();
		AnalyzerMapping analyzerMapping = null;
		List analyzerFileds = null;
		AnalyzerFieldsMapping fieldsMapping = null;
		 
		
		for(int i=0; i<analyzerMappings.size(); i++)
		{
			analyzerMapping = (AnalyzerMapping)analyzerMappings.get(i);
			analyzerFileds = analyzerMapping.getAnalyzerFields();
			fieldsMapping = getAnalyzerFieldsMapping(analyzerFileds, recordMask);
			
			if (fieldsMapping.isAnalyzerMappingSatisfied())
			{
				canRunAnalytics = true;
				break;
			}
		}
		
		return canRunAnalytics;
	}
}
